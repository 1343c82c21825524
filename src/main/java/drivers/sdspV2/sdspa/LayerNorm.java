package drivers.sdspV2.sdspa;

import dsp.common.Calc;
import dsp.common.TensorDescriptor;

/**
 * Argument tables of the layer-norm routines: LNMu (mean), LNVar (variance) and LNNorm
 * (subtract and scale). Mean and variance sum C values per output with the accumulator's silent
 * block; C and the element count arrive as params "C" and "loopSize".
 */
final class LayerNorm {

    private LayerNorm() {
    }

    /** LNMu: outputs output0 (right, base) and output1 (left, base + 1). */
    static int mu(Args args, TensorDescriptor ifmap) {
        int c = Math.max(args.param("C"), 1);
        int loop = args.param("loopSize");
        double mulValue = 1.0 / c;
        int mulExp = (int) Math.ceil(Calc.log2(mulValue));
        // 0 when 1/C is a power of two, otherwise -1.
        int deltaExp = -(int) (Math.ceil(Calc.log2(mulValue)) - Math.floor(Calc.log2(mulValue)));
        boolean unsigned = Args.unsigned(ifmap);
        args.putMem("IFMAP_BASE", "input");
        args.putMem("OFMAP_L_BASE", "output1");
        args.putMem("OFMAP_R_BASE", "output0");
        // 1/C in signed 16-bit fixed point, e.g. C = 3 gives 21845.
        args.put("MUL_VALUE", Args.fxp(mulValue, Math.pow(2, mulExp), 16, false));
        args.put("LOOP_SIZE_H", Args.high15(loop));
        args.put("LOOP_SIZE_L", Args.low15(loop));
        args.put("VMUL_L_MODE_TYPE", unsigned ? 9 : 7);
        args.put("VMUL_R_MODE_TYPE", unsigned ? 10 : 8);
        args.put("VACCU_SIL_BLOCK", c);
        args.put("VACCU_SHIFT", 16 - (log2Ceil(c) + deltaExp));
        scmu(args, c);
        args.put("OFMAP_SIZE", loop / c);
        return loop;
    }

    /** LNVar: two copies of the input stream, mu from memory and four outputs at base + 0..3. */
    static int var(Args args, TensorDescriptor ifmap) {
        int c = Math.max(args.param("C"), 1);
        int loop = args.param("loopSize");
        // sqrt(1/C) applied twice scales by 1/C; it is held as unsigned 8-bit fixed point.
        double mulValue = Math.sqrt(1.0 / c);
        int mulExp = (int) Math.ceil(Calc.log2(mulValue));
        int deltaExp = -(int) (2 * Math.ceil(Calc.log2(mulValue)) - Math.floor(Calc.log2(1.0 / c)));
        args.putMem("IFMAP_BASE", "ifmap");
        args.putMem("IFMAP_COPY_BASE", "ifmap_copy");
        args.putMem("MU_BASE", "mu");
        args.put("IFMAP_MT", Args.mode(ifmap));
        args.put("IFMAP_PROMOTE_SHIFT", Args.inShift(ifmap));
        args.put("MUL_VALUE", Args.fxp(mulValue, Math.pow(2, mulExp), 8, true));
        args.put("LOOP_SIZE_H", Args.high15(loop));
        args.put("LOOP_SIZE_L", Args.low15(loop));
        args.put("VACCU_SIL_BLOCK", c);
        args.put("VACCU_SHIFT", 16 - (log2Ceil(c) + deltaExp));
        args.put("MU_DIS", c - 1);
        args.putMem("OFMAP_LL_BASE", "ofmapLL");
        args.putMem("OFMAP_LR_BASE", "ofmapLR");
        args.putMem("OFMAP_RL_BASE", "ofmapRL");
        args.putMem("OFMAP_RR_BASE", "ofmapRR");
        scmu(args, c);
        args.put("OFMAP_SIZE", loop / c);
        return loop;
    }

    /** LNNorm: (x - mu) * normFactor, streamed DFM to DFM, two steps per element. */
    static int norm(Args args, TensorDescriptor ifmap) {
        int loop = args.param("loopSize");
        args.put("LOOP_SIZE", loop * 2);
        args.put("IFMAP_PREDICATE", loop);
        args.putMem("IFMAP_BASE", "input");
        args.putMem("OFMAP_BASE", "ofmap");
        args.putMem("MU_BASE", "mu");
        args.putMem("NORM_FACTOR_BASE", "normFactorBase");
        args.putMem("NORM_FACTOR_EXP_BASE", "normFactorExpBase");
        // 16-bit multiplies, high then low half, and a 16-bit quantizer.
        args.put("MUL0_MODE_TYPE", 12);
        args.put("MUL1_MODE_TYPE", 11);
        args.put("QUANT_MODE_TYPE", 1);
        args.putParam("OUT_EXP", "expOut");
        args.put("IFMAP_EXP", args.param("expIn") + 2);
        args.putParam("X_DIM_SIZE", "muDimSize");
        args.put("IFMAP_MODE_TYPE", Args.mode(ifmap));
        args.put("PROMOTE_SHIFT", Args.inShift(ifmap));
        return loop * 2;
    }

    private static int log2Ceil(int c) {
        return (int) Math.ceil(Calc.log2(c));
    }

    /** Scalar unit: disable the first C-1 of every C steps; C = 1 enables every step. */
    private static void scmu(Args args, int c) {
        args.put("SCMU_DIS_FIRST_MODE", c == 1 ? 0 : 1);
        args.put("SCMU_NUM_OF_EN", c == 1 ? 65535 : 1);
        args.put("SCMU_NUM_OF_DIS", c - 1);
    }
}
