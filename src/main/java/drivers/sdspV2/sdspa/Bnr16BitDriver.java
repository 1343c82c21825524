package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * 16-bit batch normalization (Bnr16BitEtd): even and odd channels stream in through two DFM
 * windows, alpha (the gamma port) and beta with their exponents are read from DSPA memory.
 */
public class Bnr16BitDriver extends RoutineDriver {

    public Bnr16BitDriver() {
        super("BatchNorm", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        TensorDescriptor ofmap = args.mant("output");
        boolean outUnsigned = Args.unsigned(ofmap);
        int outExp = args.param("outExp");
        int loop = Args.dim(args.mant("input"), 0);
        args.putMem("IFMAP0_BASE", "input0");
        args.putMem("IFMAP1_BASE", "input1");
        args.putParam("IN_EXP", "InExp");
        args.putMem("ALPHA_BASE", "alpha");
        args.putMem("ALPHA_EXP_BASE", "alphaExp");
        args.putMem("BETA_BASE", "beta");
        args.putMem("BETA_EXP_BASE", "betaExp");
        args.put("LOOP_SIZE_H", Args.high15(loop));
        args.put("LOOP_SIZE_L", Args.low15(loop));
        args.put("QUANT_MODE_TYPE", outUnsigned ? 3 : 0);
        // Multiplier modes of the two 16-bit halves: high (8) and low (7).
        args.put("MUL0_MODE_TYPE", 8);
        args.put("MUL1_MODE_TYPE", 7);
        args.putParam("RELU_THR", "reluThr");
        args.putMem("OFMAP_BASE", "output");
        args.put("OUT_EXP", outExp);
        args.put("VQUANT_SHIFT", outExp - (outUnsigned ? 1 : 0));
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
