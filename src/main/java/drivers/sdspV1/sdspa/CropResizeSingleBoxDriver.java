/*
 * Fills the CropResize_SingleBox argument table: five buffer bases from the address map, then the
 * item counts, loop size and mode types that DriverArgs.resize appends.
 */
package drivers.sdspV1.sdspa;

import static drivers.sdspV1.sdspa.DriverArgs.*;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.CropResizeTdb;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Bilinear crop-resize of one box from four input buffers (DSPA "inVec_A".."inVec_D", from ports
 * input0..input3) into "outVec".
 */
public class CropResizeSingleBoxDriver extends RoutineDriver {

    public CropResizeSingleBoxDriver() {
        super("CropResize_SingleBox", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands, Map<String, Integer> opParams, Map<String, Integer> mem) {
        // Only input0's tensor is read, so its mode type alone sets IFMAP_MODE_TYPE.
        TensorDescriptor in = mant(operands, CropResizeTdb.input0Port);
        TensorDescriptor out = mant(operands, CropResizeTdb.outputPort);
        // A 64-element output gives LOOP_SIZE 64 and overhead + 64 cycles; a missing output gives
        // 0 and the bare overhead.
        setExpectedCycles(cycles(size(out)));
        return DriverArgs.resize(getRoutine().getName(),
                new String[]{"IN_VEC_A_BASE", "IN_VEC_B_BASE", "IN_VEC_C_BASE", "IN_VEC_D_BASE", "OUT_VEC_BASE"},
                new int[]{mem(mem, "inVec_A"), mem(mem, "inVec_B"), mem(mem, "inVec_C"), mem(mem, "inVec_D"), mem(mem, "outVec")},
                in, out, opParams);
    }
}
