/*
 * Configures the SDSPA routine ResizeNearestN from the mantissas of the crop-resize box's input0
 * and output ports, with the routine name and two base addresses.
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
 * Nearest-neighbour resize of one input buffer (DSPA "input0") into "outPort".
 */
public class ResizeNNDriver extends RoutineDriver {

    public ResizeNNDriver() {
        super("ResizeNearestN", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands, Map<String, Integer> opParams, Map<String, Integer> mem) {
        TensorDescriptor in = mant(operands, CropResizeTdb.input0Port);
        TensorDescriptor out = mant(operands, CropResizeTdb.outputPort);
        // Cycles follow the output's element count rather than the input's, so an upscale costs
        // more than the size of its source.
        setExpectedCycles(cycles(size(out)));
        // Only IFMAP_BASE and OFMAP_BASE are named here, in that order. The two descriptors and
        // opParams go along to DriverArgs.resize as well.
        return DriverArgs.resize(getRoutine().getName(), new String[]{"IFMAP_BASE", "OFMAP_BASE"}, new int[]{mem(mem, "input0"), mem(mem, "outPort")},
                in, out, opParams);
    }
}
