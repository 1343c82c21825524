package drivers.sdspV1.sdspa;

import static drivers.sdspV1.sdspa.DriverArgs.*;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Square root of a variance through the LUT, written as a mantissa and an exponent vector. The port
 * names are the TightAndSqrt box's, so they serve for both the addresses and the tensors.
 */
public class FloatRootDriver extends RoutineDriver {

    public static final String variancePort = "input0";
    public static final String outMant = "outMant";
    public static final String outExp = "outExp";
    public static final String lutPort = "lut";

    private static final String[] ARGS = {"LOOP_SIZE", "VARIANCE_BASE", "LUT_BASE", "OFMAP_MANT_BASE", "OFMAP_EXP_BASE",
            "VARIANCE_MODE_TYPE", "LUT_MODE_TYPE", "OFMAP_MODE_TYPE", "NLU_OUT_EXP", "OUT_EXP"};

    public FloatRootDriver() {
        super("FloatRoot", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands, Map<String, Integer> opParams, Map<String, Integer> mem) {
        TensorDescriptor variance = mant(operands, variancePort);
        int loop = size(variance);
        setExpectedCycles(cycles(loop));
        // "expNF" is the exponent of the LUT (NLU) output and "expS" the one of the root.
        return args(getRoutine().getName(), ARGS, loop, mem(mem, variancePort), mem(mem, lutPort), mem(mem, outMant),
                mem(mem, outExp), mode(variance), mode(mant(operands, lutPort)), mode(mant(operands, outMant)),
                param(opParams, "expNF"), param(opParams, "expS"));
    }
}
