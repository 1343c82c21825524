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
        Args a = new Args(operands, opParams, mem);
        TensorDescriptor ofmap = a.mant("output");
        boolean outUnsigned = Args.unsigned(ofmap);
        int outExp = a.par("outExp");
        int loop = Args.dim(a.mant("input"), 0);
        a.putMem("IFMAP0_BASE", "input0");
        a.putMem("IFMAP1_BASE", "input1");
        a.putPar("IN_EXP", "InExp");
        a.putMem("ALPHA_BASE", "alpha");
        a.putMem("ALPHA_EXP_BASE", "alphaExp");
        a.putMem("BETA_BASE", "beta");
        a.putMem("BETA_EXP_BASE", "betaExp");
        a.put("LOOP_SIZE_H", Args.high15(loop));
        a.put("LOOP_SIZE_L", Args.low15(loop));
        a.put("QUANT_MODE_TYPE", outUnsigned ? 3 : 0);
        // Multiplier modes of the two 16-bit halves: high (8) and low (7).
        a.put("MUL0_MODE_TYPE", 8);
        a.put("MUL1_MODE_TYPE", 7);
        a.putPar("RELU_THR", "reluThr");
        a.putMem("OFMAP_BASE", "output");
        a.put("OUT_EXP", outExp);
        a.put("VQUANT_SHIFT", outExp - (outUnsigned ? 1 : 0));
        setExpectedCycles(defaultOverhead + loop);
        return a.table();
    }
}
