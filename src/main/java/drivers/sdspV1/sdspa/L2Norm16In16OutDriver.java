package drivers.sdspV1.sdspa;

import static drivers.sdspV1.sdspa.DriverArgs.*;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * L2 norm of a streamed 16-bit input over "sil" vectors per sum, normalized through the LUT (DSPA
 * "lut", output exponent "lutExpOut") into a streamed 16-bit output.
 */
public class L2Norm16In16OutDriver extends RoutineDriver {

    private static final String[] ARGS = {"IFMAP_BASE", "LUT_BASE", "OFMAP_BASE", "LOOP_SIZE", "OFMAP_SIZE", "SIL",
            "LUT_EXP_OUT", "IFMAP_MODE_TYPE", "OFMAP_MODE_TYPE"};

    public L2Norm16In16OutDriver() {
        super("L2Norm16In16Out", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands, Map<String, Integer> opParams, Map<String, Integer> mem) {
        TensorDescriptor in = mant(operands, getInPortName(0));
        TensorDescriptor out = mant(operands, getOutPortName(0));
        setExpectedCycles(cycles(size(in)));
        return args(getRoutine().getName(), ARGS, mem(mem, getInPortName(0)), mem(mem, "lut"), mem(mem, getOutPortName(0)),
                size(in), size(out), param(opParams, "sil"), param(opParams, "lutExpOut"), mode(in), mode(out));
    }
}
