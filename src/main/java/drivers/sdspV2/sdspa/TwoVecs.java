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

    private final Args a;
    private final TensorDescriptor inA, inB, out, expVec;
    private final int baseA, baseB, baseExp, baseOut;
    private final int incA, incB, incOut, loop, indicator;

    private TwoVecs(RoutineDriver d, Args a) {
        this.a = a;
        inA = a.mant(d.getInputPortName(0));
        inB = a.mant(d.getInputPortName(1));
        out = a.mant(d.getOutputPortName(0));
        indicator = a.par(BinaryOpTdb.vectorExponentIndicator);
        // Indicator 1 takes the exponent vector from input 0, any other value from input 1.
        expVec = indicator == 1 ? a.exp(d.getInputPortName(0)) : a.exp(d.getInputPortName(1));
        baseA = a.mem(d.getInputPortName(0));
        baseB = a.mem(d.getInputPortName(1));
        baseExp = a.mem(d.getInputPortName(2));
        baseOut = a.mem(d.getOutputPortName(0));
        // A streamed input is read from a fixed DFM window (inc 0); a one-element input is
        // broadcast (inc 0); otherwise dimension 0's stride is walked.
        incA = inInc(a.flag(d.getIsDfmInPortName(0)), inA);
        incB = inInc(a.flag(d.getIsDfmInPortName(1)), inB);
        incOut = a.flag(d.getIsDfmOutPortName(0)) ? 0 : 1;
        loop = Args.total(out);
    }

    private static int inInc(boolean dfm, TensorDescriptor t) {
        return dfm || Args.total(t) == 1 ? 0 : Args.inc(t, 0);
    }

    /** True when input 0 is the exponent owner, so A and B trade slots (exponent goes on B). */
    private boolean swap(boolean vecExp) {
        return vecExp && indicator == 1;
    }

    /** Add, Sub, Min, Max (ARITHMETIC_TYPE 7, 8, 13, 12) on equal-width inputs. */
    static int arithmetic(RoutineDriver d, Args a, boolean vecExp) {
        return new TwoVecs(d, a).arithmetic(vecExp);
    }

    private int arithmetic(boolean vecExp) {
        int type = a.par("arithmeticType");
        int shiftOut = a.par(BinaryOpTdb.outputShift);
        // 16-bit A with 8-bit B and output: the output shift is negated first.
        if (Args.bits(inA) == 16 && Args.bits(inB) == 8 && Args.bits(out) == 8)
            shiftOut = -shiftOut;
        int mlMode = 0;
        // A negative shift moves one step toward zero; only Add also sets the ML mode flag.
        if (shiftOut < 0) {
            shiftOut += 1;
            mlMode = type == 7 ? 1 : 0;
        }
        if (type == 7 && Args.unsigned(out))
            shiftOut += 1;
        boolean swap = swap(vecExp);
        TensorDescriptor first = swap ? inB : inA, second = swap ? inA : inB;
        int shiftA = a.par(swap ? BinaryOpTdb.input1Shift : BinaryOpTdb.input0Shift);
        int shiftB = a.par(swap ? BinaryOpTdb.input0Shift : BinaryOpTdb.input1Shift);
        a.put("IFMAPA_BASE", swap ? baseB : baseA);
        a.put("IFMAPB_BASE", swap ? baseA : baseB);
        if (vecExp)
            a.put("IFMAPB_EXP_BASE", baseExp);
        a.put("OFMAP_BASE", baseOut);
        a.put("IFMAPA_INC", swap ? incB : incA);
        a.put("IFMAPB_INC", swap ? incA : incB);
        a.put("OFMAP_INC", incOut);
        a.put("LOOP_SIZE", loop);
        a.put("IFMAPA_MODE_TYPE", Args.mode(first));
        a.put("IFMAPB_MODE_TYPE", Args.mode(second));
        if (vecExp)
            a.put("IFMAPB_EXP_MODE_TYPE", Args.mode(expVec));
        a.put("IFMAPA_SHIFT", Args.inShift(first) + shiftA);
        a.put("IFMAPB_SHIFT", Args.inShift(second) + shiftB);
        a.put("OFMAP_MODE_TYPE", Args.mode(out));
        a.put("OFMAP_POS_SHIFT", Args.pos(shiftOut));
        a.put("OFMAP_NEG_SHIFT", Args.neg(shiftOut));
        a.put("RELU_THR", a.par("reluThr"));
        a.put("ARITHMETIC_TYPE", type);
        a.put("ML_MODE", mlMode);
        if (vecExp) {
            // Swapped operands reverse a subtraction, so the output sign is inverted for Sub.
            boolean inverse = swap && type == 8;
            a.put("INVERSE_OUT_SIGN_POS", inverse ? 0 : 127);
            a.put("INVERSE_OUT_SIGN_NEG", inverse ? 128 : 0);
        }
        return loop;
    }

    /** Mul with equal input and output widths (8 or 16 bits). */
    static int mul(RoutineDriver d, Args a, boolean vecExp) {
        return new TwoVecs(d, a).mul(vecExp);
    }

    private int mul(boolean vecExp) {
        boolean uA = Args.unsigned(inA), uB = Args.unsigned(inB);
        // Mixed signedness is mode 1 with the unsigned operand on the B slot; both unsigned is 2.
        int vmuluMode = uA && uB ? 2 : uA || uB ? 1 : 0;
        boolean swap = uA && !uB;
        int shiftOut = a.par(BinaryOpTdb.outputShift) + (!uA && !uB ? 1 : 0);
        a.put("IFMAPA_BASE", swap ? baseB : baseA);
        a.put("IFMAPB_BASE", swap ? baseA : baseB);
        if (vecExp)
            a.put("VEC_EXP_BASE", baseExp);
        a.put("OFMAP_BASE", baseOut);
        a.put("IFMAPA_INC", swap ? incB : incA);
        a.put("IFMAPB_INC", swap ? incA : incB);
        a.put("OFMAP_INC", incOut);
        a.put("LOOP_SIZE", loop);
        a.put("IFMAPA_MODE_TYPE", Args.mode(swap ? inB : inA));
        a.put("IFMAPB_MODE_TYPE", Args.mode(swap ? inA : inB));
        if (vecExp)
            a.put("VEC_EXP_MODE_TYPE", Args.mode(expVec));
        a.put("OFMAP_MODE_TYPE", Args.mode(out));
        a.put("VMULU_MODE_TYPE", vmuluMode);
        a.put("OFMAP_POS_SHIFT", Args.pos(shiftOut));
        a.put("OFMAP_NEG_SHIFT", Args.neg(shiftOut));
        a.put("LOGIC_SHIFT_VALUE", vmuluMode == 2 ? 1 : 0);
        a.put("RELU_THR", a.par("reluThr"));
        a.put("VQUANT_SHIFT", Args.unsigned(out) ? 1 : 0);
        a.put("BITS", Args.bits(out));
        return loop;
    }

    /** Equal; the box's raw output exponent arrives as "outputShift". */
    static int equal(RoutineDriver d, Args a, boolean vecExp) {
        return new TwoVecs(d, a).equal(vecExp);
    }

    private int equal(boolean vecExp) {
        boolean swap = swap(vecExp);
        TensorDescriptor first = swap ? inB : inA, second = swap ? inA : inB;
        int shiftA = a.par(swap ? BinaryOpTdb.input1Shift : BinaryOpTdb.input0Shift);
        int shiftB = a.par(swap ? BinaryOpTdb.input0Shift : BinaryOpTdb.input1Shift);
        a.put("IFMAPA_BASE", swap ? baseB : baseA);
        a.put("IFMAPB_BASE", swap ? baseA : baseB);
        if (vecExp)
            a.put("IFMAPB_EXP_BASE", baseExp);
        a.put("OFMAP_BASE", baseOut);
        a.put("IFMAPA_INC", swap ? incB : incA);
        a.put("IFMAPB_INC", swap ? incA : incB);
        a.put("IFMAPA_MOD", 0);
        a.put("IFMAPB_MOD", 0);
        a.put("IFMAPA_SHIFT", Args.inShift(first) + shiftA);
        a.put("IFMAPB_SHIFT", Args.inShift(second) + shiftB);
        a.put("LOOP_SIZE", loop);
        a.put("IFMAPA_MODE_TYPE", Args.mode(first));
        a.put("IFMAPB_MODE_TYPE", Args.mode(second));
        if (vecExp)
            a.put("IFMAPB_EXP_MODE_TYPE", Args.mode(expVec));
        a.put("OFMAP_INC", incOut);
        a.put("OFMAP_MOD", 0);
        a.put("OUTPUT_SHIFT", a.par("outputShift"));
        return loop;
    }

    /** Div through the reciprocal LUT (three LUT addresses); run twice per box by the Etd. */
    static int div(RoutineDriver d, Args a, boolean vecExp) {
        return new TwoVecs(d, a).div(d, vecExp);
    }

    private int div(RoutineDriver d, boolean vecExp) {
        a.put("IFMAPA_BASE", baseA);
        if (vecExp)
            a.put("IFMAPA_EXP_BASE", baseExp);
        a.put("IFMAPB_BASE", baseB);
        for (int i = 0; i < 3; i++)
            a.putMem("LUT" + i + "_BASE", d.getLutPortName(i));
        a.put("OFMAP_BASE", baseOut);
        a.put("IFMAPA_INC", incA);
        a.put("IFMAPA_MOD", 0);
        a.put("IFMAPB_INC", incB);
        a.put("IFMAPB_MOD", 0);
        a.put("OFMAP_INC", incOut);
        a.put("OFMAP_MOD", 0);
        a.put("LOOP_SIZE", loop);
        a.put("OFMAP_MODE_TYPE", Args.mode(out));
        a.put("IFMAPB_MODE_TYPE", Args.mode(inB));
        if (vecExp)
            a.put("IFMAPA_EXP_MODE_TYPE", Args.mode(expVec));
        a.put("IFMAPB_SHIFT", Args.inShift(inB));
        a.put("RELU_THR", a.par("reluThr"));
        // The multiply mode follows input A's signedness only.
        a.put("VMUL0_MODE_TYPE", Args.unsigned(inA) ? 9 : 7);
        if (!vecExp) {
            int shiftOut = a.par("outputShift");
            a.put("SCALAR_SHIFT_POS", Args.pos(shiftOut));
            a.put("SCALAR_SHIFT_NEG", Args.neg(shiftOut));
        }
        a.put("VQUANT_SHIFT", Args.unsigned(out) ? 1 : 0);
        return loop;
    }
}
