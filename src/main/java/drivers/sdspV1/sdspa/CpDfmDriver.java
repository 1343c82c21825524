package drivers.sdspV1.sdspa;

import static drivers.sdspV1.sdspa.DriverArgs.*;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import routine.sdspV1.api.sdspa.CpDfm;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Copies the last SIMD slice of the output through the DFM windows (read and written in place).
 * Only the full output reaches the driver, so the slice size is its size over dim "simdOutIdx".
 */
public class CpDfmDriver extends RoutineDriver {

    public CpDfmDriver() {
        super("CpDfm", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands, Map<String, Integer> opParams, Map<String, Integer> mem) {
        TensorDescriptor out = mant(operands, getOutPortName(0));
        int loop = size(out) / dim(out, param(opParams, "simdOutIdx"));
        setExpectedCycles(cycles(loop));
        return args(new CpDfm(), new String[]{"INPUT_BASE", "OUTPUT_BASE", "LOOP_SIZE"},
                mem(mem, getInPortName(0)), mem(mem, getOutPortName(0)), loop);
    }
}
