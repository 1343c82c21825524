package drivers.sdspV2.sdspa;

import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.BinaryOpTdb;

import utils.RoutineDriver;

/**
 * Argument tables of the element-wise two-vector routines called by BinaryOpEtd. The Etd passes
 * the A, B, exponent-vector and output addresses and the DFM flags; loop size, increments, mode
 * types and shifts are derived here from the operands and the box params, the way the Etd derives
 * them for the routines it still configures itself. Each table method returns the loop size.
 */
final class TwoVecs {

    private final Args args;
    private final TensorDescriptor inA, inB, out, expVec;
    private final int baseA, baseB, baseExp, baseOut;
    private final int incA, incB, incOut, loop, indicator;

    private TwoVecs(RoutineDriver driver, Args args) {
        this.args = args;
        inA = args.mant(driver.getInputPortName(0));
        inB = args.mant(driver.getInputPortName(1));
        out = args.mant(driver.getOutputPortName(0));
        indicator = args.param(BinaryOpTdb.vectorExponentIndicator);
        // Indicator 1 takes the exponent vector from input 0, any other value from input 1.
        expVec = args.exp(driver.getInputPortName(indicator == 1 ? 0 : 1));
        baseA = args.mem(driver.getInputPortName(0));
        baseB = args.mem(driver.getInputPortName(1));
        baseExp = args.mem(driver.getInputPortName(2));
        baseOut = args.mem(driver.getOutputPortName(0));
        // A streamed input is read from a fixed DFM window (inc 0); a one-element input is
        // broadcast (inc 0); otherwise dimension 0's stride is walked.
        incA = inInc(args.flag(driver.getIsDfmInPortName(0)), inA);
        incB = inInc(args.flag(driver.getIsDfmInPortName(1)), inB);
        incOut = args.flag(driver.getIsDfmOutPortName(0)) ? 0 : 1;
        loop = Args.total(out);
    }

    private static int inInc(boolean dfm, TensorDescriptor t) {
        return dfm || Args.total(t) == 1 ? 0 : Args.inc(t, 0);
    }

    /** True when input 0 is the exponent owner, so A and B trade slots (exponent goes on B). */
    private boolean swap(boolean vecExp) {
        return vecExp && indicator == 1;
    }

    private TensorDescriptor input(boolean input1) {
        return input1 ? inB : inA;
    }

    /** Input-stage shift of input 1 (or 0): the signedness shift plus the box's input shift. */
    private int inputShift(boolean input1) {
        return Args.inShift(input(input1))
                + args.param(input1 ? BinaryOpTdb.input1Shift : BinaryOpTdb.input0Shift);
    }

    /**
     * The A, B, exponent-vector (when expBaseArg is not null) and output bases, then the A and B
     * increments; swap puts input 1 on the A slot.
     */
    private void head(boolean swap, String expBaseArg) {
        args.put("IFMAPA_BASE", swap ? baseB : baseA);
        args.put("IFMAPB_BASE", swap ? baseA : baseB);
        if (expBaseArg != null)
            args.put(expBaseArg, baseExp);
        args.put("OFMAP_BASE", baseOut);
        args.put("IFMAPA_INC", swap ? incB : incA);
        args.put("IFMAPB_INC", swap ? incA : incB);
    }

    /** Add, Sub, Min, Max (ARITHMETIC_TYPE 7, 8, 13, 12) on equal-width inputs. */
    static int arithmetic(RoutineDriver driver, Args args, boolean vecExp) {
        return new TwoVecs(driver, args).arithmetic(vecExp);
    }

    private int arithmetic(boolean vecExp) {
        int type = args.param("arithmeticType");
        int shiftOut = args.param(BinaryOpTdb.outputShift);
        int mlMode = 0;
        // A negative shift moves one step toward zero; only Add also sets the ML mode flag.
        if (shiftOut < 0) {
            shiftOut += 1;
            mlMode = type == 7 ? 1 : 0;
        }
        if (type == 7 && Args.unsigned(out))
            shiftOut += 1;
        boolean swap = swap(vecExp);
        head(swap, vecExp ? "IFMAPB_EXP_BASE" : null);
        args.put("OFMAP_INC", incOut);
        args.put("LOOP_SIZE", loop);
        args.put("IFMAPA_MODE_TYPE", Args.mode(input(swap)));
        args.put("IFMAPB_MODE_TYPE", Args.mode(input(!swap)));
        if (vecExp)
            args.put("IFMAPB_EXP_MODE_TYPE", Args.mode(expVec));
        args.put("IFMAPA_SHIFT", inputShift(swap));
        args.put("IFMAPB_SHIFT", inputShift(!swap));
        args.put("OFMAP_MODE_TYPE", Args.mode(out));
        args.put("OFMAP_POS_SHIFT", Args.pos(shiftOut));
        args.put("OFMAP_NEG_SHIFT", Args.neg(shiftOut));
        args.put("RELU_THR", args.param("reluThr"));
        args.put("ARITHMETIC_TYPE", type);
        args.put("ML_MODE", mlMode);
        if (vecExp) {
            // Swapped operands reverse a subtraction, so the output sign is inverted for Sub.
            boolean inverse = swap && type == 8;
            args.put("INVERSE_OUT_SIGN_POS", inverse ? 0 : 127);
            args.put("INVERSE_OUT_SIGN_NEG", inverse ? 128 : 0);
        }
        return loop;
    }

    /** Mul with equal input and output widths (8 or 16 bits). */
    static int mul(RoutineDriver driver, Args args, boolean vecExp) {
        return new TwoVecs(driver, args).mul(vecExp);
    }

    private int mul(boolean vecExp) {
        boolean unsignedA = Args.unsigned(inA), unsignedB = Args.unsigned(inB);
        // Mixed signedness is mode 1 with the unsigned operand on the B slot; both unsigned is 2.
        int vmuluMode = unsignedA && unsignedB ? 2 : unsignedA || unsignedB ? 1 : 0;
        boolean swap = unsignedA && !unsignedB;
        int shiftOut = args.param(BinaryOpTdb.outputShift) + (!unsignedA && !unsignedB ? 1 : 0);
        head(swap, vecExp ? "VEC_EXP_BASE" : null);
        args.put("OFMAP_INC", incOut);
        args.put("LOOP_SIZE", loop);
        args.put("IFMAPA_MODE_TYPE", Args.mode(input(swap)));
        args.put("IFMAPB_MODE_TYPE", Args.mode(input(!swap)));
        if (vecExp)
            args.put("VEC_EXP_MODE_TYPE", Args.mode(expVec));
        args.put("OFMAP_MODE_TYPE", Args.mode(out));
        args.put("VMULU_MODE_TYPE", vmuluMode);
        args.put("OFMAP_POS_SHIFT", Args.pos(shiftOut));
        args.put("OFMAP_NEG_SHIFT", Args.neg(shiftOut));
        args.put("LOGIC_SHIFT_VALUE", vmuluMode == 2 ? 1 : 0);
        args.put("RELU_THR", args.param("reluThr"));
        args.put("VQUANT_SHIFT", Args.unsigned(out) ? 1 : 0);
        args.put("BITS", Args.bits(out));
        return loop;
    }

    /** Equal; the box's raw output exponent arrives as "outputShift". */
    static int equal(RoutineDriver driver, Args args, boolean vecExp) {
        return new TwoVecs(driver, args).equal(vecExp);
    }

    private int equal(boolean vecExp) {
        boolean swap = swap(vecExp);
        head(swap, vecExp ? "IFMAPB_EXP_BASE" : null);
        args.put("IFMAPA_MOD", 0);
        args.put("IFMAPB_MOD", 0);
        args.put("IFMAPA_SHIFT", inputShift(swap));
        args.put("IFMAPB_SHIFT", inputShift(!swap));
        args.put("LOOP_SIZE", loop);
        args.put("IFMAPA_MODE_TYPE", Args.mode(input(swap)));
        args.put("IFMAPB_MODE_TYPE", Args.mode(input(!swap)));
        if (vecExp)
            args.put("IFMAPB_EXP_MODE_TYPE", Args.mode(expVec));
        args.put("OFMAP_INC", incOut);
        args.put("OFMAP_MOD", 0);
        args.put("OUTPUT_SHIFT", args.param("outputShift"));
        return loop;
    }

    /** Div through the reciprocal LUT (three LUT addresses); run twice per box by the Etd. */
    static int div(RoutineDriver driver, Args args, boolean vecExp) {
        return new TwoVecs(driver, args).div(driver, vecExp);
    }

    private int div(RoutineDriver driver, boolean vecExp) {
        args.put("IFMAPA_BASE", baseA);
        if (vecExp)
            args.put("IFMAPA_EXP_BASE", baseExp);
        args.put("IFMAPB_BASE", baseB);
        for (int i = 0; i < 3; i++)
            args.putMem("LUT" + i + "_BASE", driver.getLutPortName(i));
        args.put("OFMAP_BASE", baseOut);
        args.put("IFMAPA_INC", incA);
        args.put("IFMAPA_MOD", 0);
        args.put("IFMAPB_INC", incB);
        args.put("IFMAPB_MOD", 0);
        args.put("OFMAP_INC", incOut);
        args.put("OFMAP_MOD", 0);
        args.put("LOOP_SIZE", loop);
        args.put("OFMAP_MODE_TYPE", Args.mode(out));
        args.put("IFMAPB_MODE_TYPE", Args.mode(inB));
        if (vecExp)
            args.put("IFMAPA_EXP_MODE_TYPE", Args.mode(expVec));
        args.put("IFMAPB_SHIFT", Args.inShift(inB));
        args.put("RELU_THR", args.param("reluThr"));
        // The multiply mode follows input A's signedness only.
        args.put("VMUL0_MODE_TYPE", Args.unsigned(inA) ? 9 : 7);
        if (!vecExp) {
            int shiftOut = args.param("outputShift");
            args.put("SCALAR_SHIFT_POS", Args.pos(shiftOut));
            args.put("SCALAR_SHIFT_NEG", Args.neg(shiftOut));
        }
        args.put("VQUANT_SHIFT", Args.unsigned(out) ? 1 : 0);
        return loop;
    }
}
