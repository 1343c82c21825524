package drivers.sdspV1.sdspa;

import static drivers.sdspV1.sdspa.DriverArgs.*;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.BinaryOpTdb;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.AcmlBase;

/**
 * The values a BinaryOpEtd driver recomputes from the box: bases from mem, DFM flags from the
 * params set just before the call, increments, predicates, mode types and shifts from the tensors
 * and the BinaryOpTdb params, following BinaryOpEtd's own rules. The fill methods write one table.
 */
final class BinaryOperands {

    /** Names of the 16-bit Add/Sub tables (also used by their vector-exponent variants). */
    static final String[] ADD_SUB_16 = {"SHIFT_IN_B", "DELTA_SHIFT", "LOOP_SIZE", "IFMAPA_INC", "IFMAPB_INC", "IFMAP_MOD",
            "OFMAP_INC", "OFMAP_MOD", "IFMAP0_BASE", "IFMAP1_BASE", "OFMAP_BASE", "IFMAP_A_PREDICAT_VALUE",
            "IFMAP_B_PREDICAT_VALUE", "MODE_ML", "RELU_THR", "SHIFT_IN_A", "VACCU_SIZE_OUT"};
    static final String[] MAX_16 = {"SHIFT_IN_B", "DELTA_SHIFT", "LOOP_SIZE", "IFMAPA_INC", "IFMAPB_INC", "IFMAP_MOD",
            "OFMAP_INC", "OFMAP_MOD", "IFMAP0_BASE", "IFMAP1_BASE", "OFMAP_BASE", "IFMAP_A_PREDICAT_VALUE",
            "IFMAP_B_PREDICAT_VALUE", "RELU_THR", "SHIFT_IN_A", "VACCU_SIZE_OUT"};
    static final String[] MIN_16 = {"IFMAP0_BASE", "IFMAP1_BASE", "OFMAP_BASE", "IFMAPA_INC", "IFMAPB_INC", "OFMAP_INC",
            "IFMAP_MOD", "OFMAP_MOD", "LOOP_SIZE", "IFMAP_A_PREDICAT_VALUE", "IFMAP_B_PREDICAT_VALUE", "SHIFT_IN_A",
            "SHIFT_IN_B", "DELTA_SHIFT", "RELU_THR", "VACCU_SIZE_OUT"};
    static final String[] MUL_16 = {"IFMAPA_BASE", "IFMAPB_BASE", "OFMAP_BASE", "IFMAPA_INC", "IFMAPA_MOD", "IFMAPB_INC",
            "IFMAPB_MOD", "OFMAP_INC", "OFMAP_MOD", "LOOP_SIZE", "RELU_THR", "VQUANT_SHIFT"};
    static final String[] EXP_B = {"IFMAPB_EXP_BASE", "IFMAPB_EXP_MODE_TYPE"};
    static final String[] VEC_EXP = {"VEC_EXP_BASE", "VEC_EXP_MODE_TYPE"};

    final int loop;
    private final int vectorExponentIndicator;
    private final TensorDescriptor out;
    private final TensorDescriptor exp;
    private final TensorDescriptor ifmapA;
    private final TensorDescriptor ifmapB;
    private final int baseExp;
    private final int baseOut;
    private final int baseOut1;
    private final int baseLut;
    private final int incOut;
    private final boolean dfmOut;
    private final int rawShift;
    private final int modeMl;
    private final int deltaShift;
    private final int reluThr;
    // A/B slots; swapped when the exponent input must sit on the B slot
    private int baseA, baseB, incA, incB, predA, predB, shiftA, shiftB, modeA, modeB;

    BinaryOperands(RoutineDriver driver, Map<String, EtensorDescriptor> operands, Map<String, Integer> params, Map<String, Integer> mem) {
        ifmapA = mant(operands, driver.getInputPortName(0));
        ifmapB = mant(operands, driver.getInputPortName(1));
        out = mant(operands, driver.getOutputPortName(0));
        // The exponent vector belongs to input 0 for indicator 1 and to input 1 otherwise.
        vectorExponentIndicator = param(params, BinaryOpTdb.vectorExponentIndicator);
        exp = exp(operands, driver.getInputPortName(vectorExponentIndicator == 1 ? 0 : 1));
        dfmOut = flag(params, driver.getIsDfmOutPortName(0));
        loop = size(out);
        baseA = mem(mem, driver.getInputPortName(0));
        baseB = mem(mem, driver.getInputPortName(1));
        baseExp = mem(mem, driver.getInputPortName(2));
        baseOut = mem(mem, driver.getOutputPortName(0));
        baseOut1 = mem(mem, driver.getOutputPortName(1));
        baseLut = mem(mem, driver.getLutPortName(0));
        incA = inc(ifmapA, flag(params, driver.getIsDfmInPortName(0)));
        incB = inc(ifmapB, flag(params, driver.getIsDfmInPortName(1)));
        incOut = dfmOut ? 0 : 1;
        // A single-element input is read once per pass (predicate 1), the others every iteration.
        predA = size(ifmapA) == 1 ? 1 : loop;
        predB = size(ifmapB) == 1 ? 1 : loop;
        shiftA = inShift(ifmapA, param(params, BinaryOpTdb.input0Shift));
        shiftB = inShift(ifmapB, param(params, BinaryOpTdb.input1Shift));
        modeA = mode(ifmapA);
        modeB = mode(ifmapB);
        // A negative output shift switches to ML mode and absorbs one step; an unsigned output
        // adds one more shift.
        rawShift = param(params, BinaryOpTdb.outputShift);
        modeMl = rawShift < 0 ? 1 : 0;
        deltaShift = (rawShift < 0 ? rawShift + 1 : rawShift) + (unsigned(out) ? 1 : 0);
        reluThr = param(params, "reluThr", defaultRelu(out));
    }

    /** Puts the first input on the B slot for indicator 1 ("the exponent input must be on the B slot"). */
    BinaryOperands expOnB() {
        if (vectorExponentIndicator == 1) {
            int swap;
            swap = baseA; baseA = baseB; baseB = swap;
            swap = incA; incA = incB; incB = swap;
            swap = predA; predA = predB; predB = swap;
            swap = shiftA; shiftA = shiftB; shiftB = swap;
            swap = modeA; modeA = modeB; modeB = swap;
        }
        return this;
    }

    /** 16-bit Add/Sub (withMl) or Max/Min tables, plus the B exponent when the table has it. */
    Map<String, Tuple2<Integer, Integer>> vecs16(AcmlBase table, boolean withMl, boolean withExp) {
        int vaccuSizeOut = out != null && out.getBits() > 16 ? 1 : 0;
        args(table, MAX_16, shiftB, withMl ? deltaShift : rawShift + (unsigned(out) ? 1 : 0), loop, incA, incB, 0,
                incOut, 0, baseA, baseB, baseOut, predA, predB, reluThr, shiftA, vaccuSizeOut);
        if (withMl)
            table.set("MODE_ML", modeMl);
        return withExp ? args(table, EXP_B, baseExp, mode(exp)) : table.getArgsMap();
    }

    /** 16-bit Mul: signed by signed and an unsigned output each add one quantization shift. */
    Map<String, Tuple2<Integer, Integer>> mul16(AcmlBase table, boolean withExp) {
        int vquant = rawShift + (!unsigned(ifmapA) && !unsigned(ifmapB) ? 1 : 0) + (unsigned(out) ? 1 : 0);
        args(table, MUL_16, baseA, baseB, baseOut, incA, 0, incB, 0, incOut, 0, loop, reluThr, vquant);
        return withExp ? args(table, VEC_EXP, baseExp, mode(exp)) : table.getArgsMap();
    }

    /** 16-bit Div through the LUT: the output shift goes to the accumulator, unsigned adds a quant shift. */
    Map<String, Tuple2<Integer, Integer>> div16(AcmlBase table) {
        return args(table, new String[]{"LUT_BASE", "IFMAPA_BASE", "IFMAPB_BASE", "OFMAP_BASE", "IFMAPA_INC", "IFMAPA_MOD",
                        "IFMAPB_INC", "IFMAPB_MOD", "OFMAP_INC", "OFMAP_MOD", "LOOP_SIZE", "VQUANT_SHIFT", "VACCU_SHIFT", "RELU_THR"},
                baseLut, baseA, baseB, baseOut, incA, 0, incB, 0, incOut, 0, loop, unsigned(out) ? 1 : 0, rawShift, reluThr);
    }

    /** 8-bit Add with a scalar exponent (the 8-bit Sub table, "only Vads with Vsub" differs). */
    Map<String, Tuple2<Integer, Integer>> add8(String routine) {
        return args(routine, new String[]{"IFMAP_ch0_BASE_PTR", "IFMAP_ch1_BASE_PTR", "IFMAPA_INC_PTR", "IFMAPB_INC_PTR",
                        "IFMAP_MOD_PTR", "SHIFT_IN_A_PTR", "SHIFT_IN_B_PTR", "DELTA_SHIFT_IN_ML_POS", "DELTA_SHIFT_IN_ML_NEG",
                        "LOOP_SIZE_PTR", "IN_A_MODE_TYPE_PTR", "IN_B_MODE_TYPE_PTR", "OUT_MODE_TYPE_PTR", "MODE_ML_PTR",
                        "OFMAP_BASE_PTR", "OFMAP_INC_PTR", "OFMAP_MOD_PTR", "IFMAP_A_PREDICAT_VALUE", "IFMAP_B_PREDICAT_VALUE", "RELU_THR"},
                baseA, baseB, incA, incB, 0, shiftA, shiftB, pos(deltaShift), neg(deltaShift), loop, modeA, modeB,
                mode(out), modeMl, baseOut, incOut, 0, predA, predB, reluThr);
    }

    /** 8-bit Add with the exponent vector on the B slot. */
    Map<String, Tuple2<Integer, Integer>> add8VecExp(String routine) {
        return args(routine, new String[]{"IFMAPA_BASE", "IFMAPB_BASE", "IFMAPB_EXP_BASE", "OFMAP_BASE", "IFMAPA_INC",
                        "IFMAPA_MOD", "IFMAPB_INC", "IFMAPB_MOD", "OFMAP_INC", "OFMAP_MOD", "LOOP_SIZE", "IFMAPA_MODE_TYPE",
                        "IFMAPB_MODE_TYPE", "IFMAPB_EXP_MODE_TYPE", "IFMAPA_SHIFT", "IFMAPB_SHIFT", "OFMAP_MODE_TYPE",
                        "OFMAP_POS_SHIFT", "OFMAP_NEG_SHIFT", "RELU_THR", "VADD_ML_MODE"},
                baseA, baseB, baseExp, baseOut, incA, 0, incB, 0, incOut, 0, loop, modeA, modeB, mode(exp), shiftA, shiftB,
                mode(out), pos(deltaShift), neg(deltaShift), reluThr, modeMl);
    }

    /**
     * 16-bit inputs into a 32-bit output: every iteration writes the two output halves (output0,
     * output1), so the loop is half the output size. Output strides follow the 8-in-16 routine's,
     * with the repeats counted in these halved iterations.
     */
    Map<String, Tuple2<Integer, Integer>> mul16In32(String routine) {
        int half = loop / 2;
        int inc1D = 2, rpt1D = half, inc2D = 0, rpt2D = 0;
        if (ifmapA != null && ifmapA.getSimdIdx() > 0 && out != null) {
            inc1D = 1;
            rpt1D = Math.max(1, out.getDimInc(out.getSimdIdx()));
            inc2D = rpt1D * 2;
            rpt2D = half / rpt1D;
        }
        int outStep = dfmOut ? 0 : 1;
        return args(routine, new String[]{"IFMAPA_BASE", "IFMAPB_BASE", "VEC_EXP_BASE", "OFMAP0_BASE", "OFMAP1_BASE",
                        "IFMAPA_INC", "IFMAPA_MOD", "IFMAPB_INC", "IFMAPB_MOD", "OFMAP_INC_1D", "OFMAP_RPT_1D", "OFMAP_INC_2D",
                        "OFMAP_RPT_2D", "LOOP_SIZE", "VEC_EXP_MODE_TYPE", "IFMAPB_MODE_TYPE", "IFMAPB_SHIFT", "VMUL0_MODE_TYPE",
                        "VMUL1_MODE_TYPE"},
                baseA, baseB, baseExp, baseOut, baseOut1, incA, 0, incB, 0, inc1D * outStep, rpt1D, inc2D * outStep, rpt2D,
                half, mode(exp), modeB, shiftB, unsigned(ifmapA) ? 9 : 7, unsigned(ifmapA) ? 10 : 8);
    }
}
