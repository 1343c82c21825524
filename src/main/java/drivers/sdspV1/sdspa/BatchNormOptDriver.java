package drivers.sdspV1.sdspa;

import static drivers.sdspV1.sdspa.DriverArgs.*;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Optimized batch norm: input, gamma, beta and the stacked multiply/beta shifts are streamed (the
 * AGU broadcasts gamma and beta over the input, so their increments are 0), ststMlShift is read
 * from memory unless "isDfmStstMlShift" is set, and the output is streamed.
 */
public class BatchNormOptDriver extends RoutineDriver {

    private static final String[] ARGS = {"IFMAP_BASE", "GAMMA_BASE", "BETA_BASE", "MUL_AND_BETA_SHIFT_BASE",
            "STST_ML_SHIFT_BASE", "OFMAP_BASE", "STST_ML_SHIFT_INC", "LOOP_SIZE_H", "LOOP_SIZE_L", "IFMAP_MODE_TYPE",
            "GAMMA_MODE_TYPE", "BETA_MODE_TYPE", "SHIFT_MODE_TYPE", "OFMAP_MODE_TYPE", "RELU_THR"};

    public BatchNormOptDriver() {
        super("BatchNormOpt", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands, Map<String, Integer> opParams, Map<String, Integer> mem) {
        TensorDescriptor in = mant(operands, "input");
        TensorDescriptor out = mant(operands, "output");
        int loop = size(in);
        setExpectedCycles(cycles(loop));
        return args(getRoutine().getName(), ARGS, mem(mem, "input"), mem(mem, "gamma"), mem(mem, "beta"),
                mem(mem, "mulAndBetaShift"), mem(mem, "ststMlShift"), mem(mem, "output"),
                inc(mant(operands, "ststMlShift"), flag(opParams, "isDfmStstMlShift")), high(loop), low(loop), mode(in),
                mode(mant(operands, "gamma")), mode(mant(operands, "beta")), mode(mant(operands, "mulAndBetaShift")),
                mode(out), defaultRelu(out));
    }
}
