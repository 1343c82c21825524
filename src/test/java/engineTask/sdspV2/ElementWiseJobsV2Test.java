/*
 * Runs element-wise sdspV2 boxes through runV2 on the LYNX chip and checks the configuration each
 * one produces. The boxes are Relu, Cast, Shift, PromoteShift, Vquant, LUT activations, YMultX,
 * batch norms and binary ops. Each test builds a box with a helper that fills its ports and
 * params, then reads the selected routine's parameters with routine() and each engine's copy lists
 * with engLists(). It compares DFM window addresses from dfm() and tensor addresses from
 * copyAddrV2() against those values. LYNX is selected before every test and Boxes.reset runs after
 * every test.
 */
package engineTask.sdspV2;

import static controlResources.common.EngCapabilities.CopyType.DFM_SNK;
import static controlResources.common.EngCapabilities.CopyType.DFM_SRC;
import static engineTask.Boxes.copyAddrV2;
import static engineTask.Boxes.dfm;
import static engineTask.Boxes.engLists;
import static engineTask.Boxes.last;
import static engineTask.Boxes.registered;
import static engineTask.Boxes.routine;
import static engineTask.Boxes.runV2;
import static engineTask.Boxes.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.BatchNormOptTdb;
import dsp.etdmodel.boxes.BatchNormTdb;
import dsp.etdmodel.boxes.BinaryOpTdb;
import dsp.etdmodel.boxes.CastTdb;
import dsp.etdmodel.boxes.NonLinActFuncTdb;
import dsp.etdmodel.boxes.PromoteShiftTdb;
import dsp.etdmodel.boxes.ReluTdb;
import dsp.etdmodel.boxes.ShiftTdb;
import dsp.etdmodel.boxes.Vquant2to1Tdb;
import dsp.etdmodel.boxes.YMultXTdb;

import engineTask.Boxes;

import hwDescManager.common.HwDescSystems;

import java.util.List;

import lynxWorkInProcess.WorkInProcess;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import routine.acml.AcmlSdsp;

/** Element-wise jobs of sdspV2 on LYNX (Relu, Cast, BinaryOp, shifts, quantisation, LUT activations, batch norms). */
class ElementWiseJobsV2Test {

    /**
     * L2 ports reach the routine through DFM windows fed by copy engines, as the asserts below
     * show.
     */
    private static final MemBankNames L2 = MemBankNames.L2;
    /**
     * L1 ports are the SDSP A bank, and the routine is usually handed the raw address so no copy
     * is needed. Abs8bits is the exception: its L1 input is still copied on engine 1.
     */
    private static final MemBankNames L1 = MemBankNames.L1_SDSPA;

    @BeforeEach
    void lynx() {
        // Chip selection precedes every box construction, so each test body runs against the LYNX
        // hardware description.
        Boxes.chip(HwDescSystems.LYNX);
    }

    @AfterEach
    void reset() {
        // Runs after every test, including the ones that add to EtdBox's optional memory list or
        // change the hybrid flag.
        Boxes.reset();
    }

    /** A dense port whose exponent is not in memory. */
    private static EtensorDescriptor port(MemBankNames bank, int base, int bits, boolean unsigned, int... dims) {
        // The mantissa tensor takes the given bank, base, width, signedness and dims, so port(L2,
        // 0x100, 8, false, 32, 4) is a signed 8-bit [32,4] tensor at 0x100. The second tensor is a
        // one-element 8-bit placeholder in bank NONE.
        return new EtensorDescriptor(Boxes.tensor(bank, base, bits, unsigned, dims),
                Boxes.tensor(MemBankNames.NONE, 0, 8, false, 1));
    }

    /** The full AGU address of side "SRC" or "SNK": the sum of its three base registers. */
    private static int addr(ConfigList list, String side) {
        // Register i contributes HIGH shifted left 16 plus LOW. For example, HIGH 1 and LOW 0x20
        // give 0x10020, and the three contributions are added together.
        int sum = 0;
        for (int i = 0; i < 3; i++) {
            String reg = side + "_ND_AGU_BASE_" + i;
            // The sum is compared with copyAddrV2, so a base split across several registers still
            // matches one expected address.
            sum += (value(list, reg + "_HIGH") << 16) + value(list, reg + "_LOW");
        }
        return sum;
    }

    // ---------------------------------------------------------------- Relu

    private static ReluTdb relu(String func, boolean unsignedIn, int thr) {
        // Input at L2 0x100 and output at L2 0x400, both 8-bit [32,4]. The output is always
        // signed, and only the input signedness varies.
        ReluTdb box = new ReluTdb("relu");
        box.setInPort("input0", port(L2, 0x100, 8, unsignedIn, 32, 4));
        box.setOutPortData("output0", port(L2, 0x400, 8, false, 32, 4));
        box.setParamData(ReluTdb.funcName, func);
        box.setParamData(ReluTdb.reluThHigh, thr);
        return box;
    }

    @Test
    void reluStreamsInputThroughDfmAndOut() {
        // With a signed input and output, no data manipulation list is expected on either engine.
        EtdConfigSet set = runV2(relu("Relu", false, 100));
        ConfigList r = routine(set, "Relu");
        assertEquals(dfm(1, DFM_SRC), value(r, "INPUT_BASE"));
        assertEquals(dfm(0, DFM_SNK), value(r, "OUTPUT_BASE"));
        // 128 = 32 * 4, the element count of the [32,4] tensor processed as one flat loop.
        assertEquals(128, value(r, "LOOP_SIZE"));
        assertEquals(100, value(r, "RELU_THR"));
        // engine 1: the [32,4] tensor into its DFM source window, then 128 elements flat
        List<ConfigList> in = engLists(set, 1);
        assertEquals(copyAddrV2(L2, 0x100), addr(in.get(0), "SRC"));
        assertEquals(32, value(in.get(0), "SRC_ND_AGU_RPT_1"));
        assertEquals(32, value(in.get(0), "ZPAD_MULT_AXIS_1"));
        assertEquals(4, value(in.get(0), "SRC_ND_AGU_RPT_2"));
        assertEquals(dfm(1, DFM_SRC), value(in.get(1), "SNK_ND_AGU_BASE_0_LOW"));
        assertEquals(128, value(in.get(1), "SNK_ND_AGU_RPT_1"));
        // engine 0: from its DFM sink window out to the tensor
        List<ConfigList> out = engLists(set, 0);
        assertEquals(copyAddrV2(L2, 0x400), addr(out.get(0), "SNK"));
        assertEquals(dfm(0, DFM_SNK), value(out.get(1), "SRC_ND_AGU_BASE_0_LOW"));
        // Receives the routine names produced by the runs above.
        registered("Relu");
    }

    @Test
    void preluRunsOnSignedDataElseRelu() {
        // A signed Prelu keeps its own routine and threshold 50, and no Relu routine is created on
        // SDSP A.
        assertEquals(50, value(routine(runV2(relu("Prelu", false, 50)), "Prelu"), "RELU_THR"));
        assertFalse(AcmlSdsp.getSdspA().isExist("Relu"));
        registered("Prelu");

        // unsigned input: Relu with the full 0xFFFF bound, the input converted on its engine
        ReluTdb box = relu("Prelu", true, 50);
        EtdConfigSet set = runV2(box);
        assertEquals(0xFFFF, value(routine(set, "Relu"), "RELU_THR"));
        List<ConfigList> in = engLists(set, 1);
        assertEquals(3, in.size());
        ConfigList manip = in.get(2);
        // A data shift of -1 on the input engine, paired with the config bit below.
        assertEquals(-1, value(manip, "CORE_0_D_MANIP_DATA_SHFT"));
        // Shift binds tighter than OR, so the expected value is the mantissa's mode type OR 8.
        assertEquals(((EtensorDescriptor) box.getPortData("input0")).getMant().getModeType() | 1 << 3,
                value(manip, "CORE_0_D_MANIP_CFG"));          // with the logic-shift bit
        // The output engine keeps its two plain lists when only the input is unsigned.
        assertEquals(2, engLists(set, 0).size());

        // signed input, unsigned output: the manipulation moves to the output engine
        box = relu("Relu", false, 50);
        box.setOutPortData("output0", port(L2, 0x400, 8, true, 32, 4));
        set = runV2(box);
        assertEquals(2, engLists(set, 1).size());
        assertEquals(-1, value(engLists(set, 0).get(2), "CORE_0_D_MANIP_DATA_SHFT"));
    }

    // ---------------------------------------------------------------- Cast

    private static CastTdb cast(EtensorDescriptor in, EtensorDescriptor out, int simdOutPhySize, int deltaExp) {
        // simdOutIdx is fixed at 0. The caller chooses the physical SIMD output size and the
        // exponent delta.
        CastTdb box = new CastTdb("cast");
        box.setInPort("input0", in);
        box.setOutPortData("output0", out);
        box.setParamData("simdOutIdx", 0);
        box.setParamData("simdOutPhySize", simdOutPhySize);
        box.setParamData("deltaExp", deltaExp);
        return box;
    }

    @Test
    void castOfEqualWidthsClipsAndShifts() {
        // An 8-bit to 8-bit cast yields one command. Here the input is on engine 0 and the output
        // on engine 1, the reverse of Relu.
        EtdConfigSet set = runV2(cast(port(L2, 0x200, 8, true, 16, 2), port(L2, 0x600, 8, false, 16, 2), 16, -2));
        assertEquals(1, set.getCommands().size());
        ConfigList cnc = routine(set, "CastNClipping");
        assertEquals(dfm(0, DFM_SRC), value(cnc, "INPUT_BASE"));
        assertEquals(dfm(1, DFM_SNK), value(cnc, "OUTPUT_BASE"));
        // 32 = 16 * 2 elements.
        assertEquals(32, value(cnc, "LOOP_SIZE"));
        assertEquals(0, value(cnc, "OFMAP_POS_SHIFT"));
        // deltaExp -2 is split by sign: the positive shift gets 0 and the negative shift gets its
        // magnitude 2.
        assertEquals(2, value(cnc, "OFMAP_NEG_SHIFT"));
        assertEquals(1, value(cnc, "IS_OFMAP_UNSIGNED")); // unsigned input
        // No bound is given for a cast, so the threshold is 0x7fff.
        assertEquals(0x7fff, value(cnc, "RELU_THR"));
        assertEquals(copyAddrV2(L2, 0x200), addr(engLists(set, 0).get(0), "SRC"));
        assertEquals(dfm(0, DFM_SRC), value(engLists(set, 0).get(1), "SNK_ND_AGU_BASE_0_LOW"));
        assertEquals(copyAddrV2(L2, 0x600), addr(engLists(set, 1).get(0), "SNK"));
        registered("CastNClipping");
    }

    @Test
    void castModeFollowsTheBitWidths() {
        // 8 -> 16 bits: even and odd SIMD positions (3 and 2 of 5) through output engines 1 and 2
        EtdConfigSet set = runV2(cast(port(L2, 0x200, 8, false, 5, 2), port(L2, 0x600, 16, false, 5, 2), 5, 1));
        // Promote widens 8 to 16 bits and writes two outputs, one through DFM sink window 1 and
        // one through sink window 2.
        ConfigList promote = routine(set, "Promote");
        assertEquals(dfm(0, DFM_SRC), value(promote, "INPUT_BASE"));
        assertEquals(dfm(1, DFM_SNK), value(promote, "OUTPUT0_BASE"));
        assertEquals(dfm(2, DFM_SNK), value(promote, "OUTPUT1_BASE"));
        // 10 = 5 * 2 input elements.
        assertEquals(10, value(promote, "LOOP_SIZE"));
        assertEquals(16 - 1, value(promote, "SHIFT_CONST")); // signed input, less deltaExp 1
        // 4 = 2 odd SIMD positions (1 and 3) times the second dim of 2.
        assertEquals(2 * 2, value(promote, "OUTPUT1_PREDICATE_VAL"));
        ConfigList even = engLists(set, 1).get(0), odd = engLists(set, 2).get(0);
        assertEquals(copyAddrV2(L2, 0x600), addr(even, "SNK"));
        // Odd positions start one element further, at 0x601, and step 2 along axis 0.
        assertEquals(copyAddrV2(L2, 0x601), addr(odd, "SNK"));
        assertEquals(2, value(odd, "SNK_MULT_AXIS_0"));
        // The even side repeats 3 times (positions 0, 2, 4) and the odd side 2 times (positions 1,
        // 3).
        assertEquals(3, value(even, "SNK_ND_AGU_RPT_1"));
        assertEquals(2, value(odd, "SNK_ND_AGU_RPT_1"));
        registered("Promote");

        // 16 -> 8 bits with an odd SIMD dim of 5: two input halves, then the last slice rewritten masked
        set = runV2(cast(port(L2, 0x200, 16, false, 5, 2), port(L2, 0x600, 8, false, 5, 2), 5, -2));
        assertEquals(2, set.getCommands().size());
        ConfigList vq = routine(set, "Vquant_2Vec_to_1Vec");
        assertEquals(dfm(0, DFM_SRC), value(vq, "IFMAP0_PTR"));
        // The second half of the input arrives through source window 2. Engine 2 reads it from
        // 0x201, one element past the first half.
        assertEquals(dfm(2, DFM_SRC), value(vq, "IFMAP1_PTR"));
        assertEquals(dfm(1, DFM_SNK), value(vq, "OFMAP_PTR"));
        // 6 = ceil(5 / 2) = 3 pairs per row times 2 rows, and the predicate 4 = 2 full second-half
        // elements times 2 rows.
        assertEquals(2 * 3, value(vq, "LOOP_SIZE_PTR"));
        assertEquals(2 * 2, value(vq, "INPUT1_PREDICAT_VAL"));
        // deltaExp -2 appears as a negative shift of 2.
        assertEquals(2, value(vq, "VQUANT_SHIFT_DELTA_ML_NEG"));
        assertEquals(copyAddrV2(L2, 0x201), addr(engLists(set, 2).get(0), "SRC"));
        // CpDfm loops twice, once per row of the last slice.
        assertEquals(2, value(routine(set, "CpDfm"), "LOOP_SIZE"));
        List<ConfigList> padIn = engLists(set, 0);
        // Engine 0's third list reads the output at 0x604, the fifth SIMD position that holds the
        // unpaired element.
        assertEquals(copyAddrV2(L2, 0x604), addr(padIn.get(2), "SRC"));
        // the mask 0x0000FFFF (16 padding bytes) is written complemented, after the unmasked one
        ConfigList mask = padIn.get(padIn.size() - 1);
        assertEquals(0xFFFF, last(mask, "CORE_0_D_MANIP_BYTE_MASK_HIGH"));
        assertEquals(0, last(mask, "CORE_0_D_MANIP_BYTE_MASK_LOW"));
        registered("Vquant_2Vec_to_1Vec", "CpDfm");
    }

    // ---------------------------------------------------------------- Shift, PromoteShift, Vquant2to1

    @Test
    void shiftSplitsTheExtraShift() {
        // All three ports are 16-bit [16,2] in L1, so the routine receives raw addresses and needs
        // no copies.
        ShiftTdb box = new ShiftTdb("shift");
        box.setInPort(ShiftTdb.inPort, port(L1, 0x20, 16, false, 16, 2));
        box.setInPort(ShiftTdb.shiftPort, port(L1, 0x80, 16, false, 16, 2));
        box.setOutPortData(ShiftTdb.outPort, port(L1, 0xC0, 16, false, 16, 2));
        box.setParamData("extraShift", -3);

        ConfigList shift = routine(runV2(box), "Shift1Path");
        assertEquals(0x20, value(shift, "IFMAP_PTR"));
        assertEquals(0x80, value(shift, "SHIFT_PTR"));
        assertEquals(0xC0, value(shift, "OFMAP_PTR"));
        // 32 = 16 * 2 elements.
        assertEquals(32, value(shift, "LOOP_SIZE_PTR"));
        // extraShift -3 is split by sign into a positive shift of 0 and a negative shift of 3.
        assertEquals(0, value(shift, "EXTRA_SHIFT_POS"));
        assertEquals(3, value(shift, "EXTRA_SHIFT_NEG"));
        registered("Shift1Path");
    }

    /**
     * The input is unsigned 8-bit [16,4] in the chosen bank. The output is 16-bit [32,4] in L1,
     * its first dim twice the input's.
     */
    private static PromoteShiftTdb promoteShift(MemBankNames inBank, boolean shiftFlag) {
        PromoteShiftTdb box = new PromoteShiftTdb("promote");
        box.setInPort(PromoteShiftTdb.inPort, port(inBank, 0x100, 8, true, 16, 4));
        box.setOutPortData(PromoteShiftTdb.outPort, port(L1, 0x200, 16, false, 32, 4));
        box.setParamData(PromoteShiftTdb.doubleDimIdx, 1);
        box.setParamData(PromoteShiftTdb.shiftFlag, shiftFlag);
        box.setParamData(PromoteShiftTdb.deltaExp, 2);
        return box;
    }

    @Test
    void promoteShiftInterleavesTheDoubledDim() {
        EtdConfigSet set = runV2(promoteShift(L2, false));
        ConfigList ps = routine(set, "PromoteShift");
        // An L2 input is fed through DFM source window 1, so the routine's input increment is 0.
        assertEquals(dfm(1, DFM_SRC), value(ps, "IFMAP_BASE"));
        assertEquals(0, value(ps, "IFMAP_INC"));
        assertEquals(0x200, value(ps, "OFMAP0_BASE"));
        // The two interleaved output halves start at 0x200 and 0x201, each stepping 2 along dim 1
        // and 32 along dim 2, with repeats 16 and 4.
        assertEquals(0x201, value(ps, "OFMAP1_BASE"));
        assertEquals(2, value(ps, "OFMAP_INC_D1"));
        assertEquals(32, value(ps, "OFMAP_INC_D2"));
        assertEquals(16, value(ps, "OFMAP_RPT_D1"));
        assertEquals(4, value(ps, "OFMAP_RPT_D2"));
        // 64 = 16 * 4 input elements.
        assertEquals(64, value(ps, "LOOP_SIZE_PTR"));
        // 13 = 16 - 1 - deltaExp 2.
        assertEquals(16 - 1 - 2, value(ps, "SHIFT_CONST")); // unsigned input
        // the dense [16,4] input is read as one run of 64 into engine 1's DFM window
        List<ConfigList> in = engLists(set, 1);
        assertEquals(copyAddrV2(L2, 0x100), addr(in.get(0), "SRC"));
        assertEquals(64, value(in.get(0), "SRC_ND_AGU_RPT_1"));
        assertEquals(dfm(1, DFM_SRC), value(in.get(1), "SNK_ND_AGU_BASE_0_LOW"));
        registered("PromoteShift");

        // an L1 input is read in place, and shiftFlag fills the word from the input width
        set = runV2(promoteShift(L1, true));
        ps = routine(set, "PromoteShift");
        assertEquals(0x100, value(ps, "IFMAP_BASE"));
        assertEquals(1, value(ps, "IFMAP_INC"));
        assertEquals(16 - 8 - 2, value(ps, "SHIFT_CONST"));
        // Only one list exists, since nothing is copied.
        assertEquals(1, Boxes.lists(set).size());
    }

    private static Vquant2to1Tdb vquant(MemBankNames outBank) {
        // A 16-bit L1 [16,4] input is halved into an unsigned 8-bit [8,4] output. deltaExp is 2,
        // and the relu bound 0 is passed.
        Vquant2to1Tdb box = new Vquant2to1Tdb("vq");
        box.setInPort(Vquant2to1Tdb.inPort, port(L1, 0x100, 16, false, 16, 4));
        box.setOutPortData(Vquant2to1Tdb.outPort, port(outBank, 0x700, 8, true, 8, 4));
        box.setParamData("deltaExp", 2);
        box.setParamData(Vquant2to1Tdb.reluThHighName, 0);
        return box;
    }

    @Test
    void vquant2to1MergesTheHalvedDim() {
        // the output's FLN buffer region gives the global base reference
        EtdBox.getOptMemOptList().add(Boxes.tensor(L2, 0x600, 8, false, 0x400));
        // Boxes.twice runs the build through runV2, and the resulting set is what is checked.
        EtdConfigSet set = Boxes.twice(vquant(L2), Boxes::runV2);
        ConfigList vq = routine(set, "Vquant_2Vec_to_1Vec");
        // Input pairs sit at 0x100 and 0x101 and step 2 along dim 1 and 16 along dim 2, with
        // repeats 8 and 4, giving the 32 output elements checked below.
        assertEquals(0x100, value(vq, "IFMAP0_PTR"));
        assertEquals(0x101, value(vq, "IFMAP1_PTR"));
        assertEquals(2, value(vq, "IFMAP_INC_D1"));
        assertEquals(16, value(vq, "IFMAP_INC_D2"));
        assertEquals(8, value(vq, "IFMAP_RPT_D1"));
        assertEquals(4, value(vq, "IFMAP_RPT_D2"));
        assertEquals(32, value(vq, "LOOP_SIZE_PTR"));
        assertEquals(dfm(0, DFM_SNK), value(vq, "OFMAP_PTR"));
        assertEquals(1, value(vq, "IS_OFMAP_DFM"));
        assertEquals(3, value(vq, "VMANIPU_MODE_PTR")); // 8-bit unsigned output
        // 3 = deltaExp 2 + 1.
        assertEquals(2 + 1, value(vq, "VQUANT_SHIFT_DELTA_ML_POS"));
        // The bound of 0 gives 0x7fff here.
        assertEquals(0x7fff, value(vq, "RELU_THR"));
        List<ConfigList> out = engLists(set, 0);
        // Base register 2 holds the region start 0x600 shifted left by 2, which is 0x1800. The
        // three registers together still add up to copyAddrV2(L2, 0x700).
        assertEquals(0x600 << 2, value(out.get(0), "SNK_ND_AGU_BASE_2_LOW"));
        assertEquals(copyAddrV2(L2, 0x700), addr(out.get(0), "SNK"));
        assertEquals(dfm(0, DFM_SNK), value(out.get(1), "SRC_ND_AGU_BASE_0_LOW"));
        // Engine 0's second list reads 32 values from sink window 0.
        assertEquals(32, value(out.get(1), "SRC_ND_AGU_RPT_1"));
        registered("Vquant_2Vec_to_1Vec");

        // an L1 output is written in place, with no copy
        set = runV2(vquant(L1));
        vq = routine(set, "Vquant_2Vec_to_1Vec");
        assertEquals(0x700, value(vq, "OFMAP_PTR"));
        assertEquals(0, value(vq, "IS_OFMAP_DFM"));
        assertEquals(1, Boxes.lists(set).size());
    }

    // ---------------------------------------------------------------- NonLinActFunc, YMultX

    private static NonLinActFuncTdb nonLin(String type, EtensorDescriptor in, EtensorDescriptor out) {
        // The LUT is 64 16-bit values at L1 0x40. Exponents are input 3, input LUT 5, output 4 and
        // output LUT 2, and the output is marked unsigned.
        NonLinActFuncTdb box = new NonLinActFuncTdb("nl");
        box.setInPort("input0", in);
        box.setInPort(NonLinActFuncTdb.lutPort, port(L1, 0x40, 16, false, 64));
        box.setOutPortData("output0", out);
        box.setParamData(NonLinActFuncTdb.nonLinType, type);
        box.setParamData("inputExp", 3);
        box.setParamData("inLutExp", 5);
        box.setParamData("outputExp", 4);
        box.setParamData("outLutExp", 2);
        box.setParamData("isOfmapUnsigned", true);
        return box;
    }

    @Test
    void sigmoidOf8BitsStreamsThroughTheFourLutPorts() {
        EtdConfigSet set = runV2(nonLin("Sigmoid", port(L2, 0x200, 8, false, 32, 2), port(L2, 0x300, 8, true, 32, 2)));
        ConfigList nl = routine(set, "NonlinInOut8");
        assertEquals(dfm(1, DFM_SRC), value(nl, "INPUT_BASE"));
        assertEquals(dfm(0, DFM_SNK), value(nl, "OUTPUT_BASE"));
        // 64 = 32 * 2 elements.
        assertEquals(64, value(nl, "LOOP_SIZE"));
        assertEquals(0x40, value(nl, "LUT_BASE"));
        // The four LUT bases step by 5 from 0x40: 0x40, 0x45, 0x4A, 0x4F.
        assertEquals(0x40 + 5, value(nl, "LUT1_BASE"));
        assertEquals(0x40 + 10, value(nl, "LUT2_BASE"));
        assertEquals(0x40 + 15, value(nl, "LUT3_BASE"));
        // -2 = inputExp 3 - inLutExp 5.
        assertEquals(3 - 5, value(nl, "INPUT_DEXP"));
        // -1 = -(4 - 2 - 1).
        assertEquals(-(4 - 2 - 1), value(nl, "OUTPUT_DEXP")); // unsigned output
        assertEquals(0x7FFF, value(nl, "RELU_THR"));
        List<ConfigList> in = engLists(set, 1), out = engLists(set, 0);
        assertEquals(copyAddrV2(L2, 0x200), addr(in.get(0), "SRC"));
        assertEquals(64, value(in.get(0), "SRC_ND_AGU_RPT_1"));
        assertEquals(dfm(1, DFM_SRC), value(in.get(1), "SNK_ND_AGU_BASE_0_LOW"));
        assertEquals(copyAddrV2(L2, 0x300), addr(out.get(0), "SNK"));
        assertEquals(dfm(0, DFM_SNK), value(out.get(1), "SRC_ND_AGU_BASE_0_LOW"));
        registered("NonlinInOut8");
    }

    @Test
    void nonLinTypeAndWidthChooseTheRoutine() {
        // 16 bits: read and written in place
        EtdConfigSet set = runV2(nonLin("Tanh", port(L1, 0x200, 16, false, 64), port(L1, 0x300, 16, false, 64)));
        ConfigList nl = routine(set, "NonlinInOut16");
        assertEquals(0x200, value(nl, "IN_VEC_BASE"));
        assertEquals(0x300, value(nl, "OUT_VEC_BASE"));
        assertEquals(1, value(nl, "INPUT_INC"));
        assertEquals(1, value(nl, "OUTPUT_INC"));
        assertEquals(0x40 + 15, value(nl, "LUT3_BASE"));
        // Both negative shifts are 2: inLutExp 5 - inputExp 3 and outputExp 4 - outLutExp 2.
        assertEquals(2, value(nl, "DELTA_SHIFT_IN_ML_NEG"));
        assertEquals(2, value(nl, "DELTA_SHIFT_OUT_ML_NEG"));
        assertEquals(1, Boxes.lists(set).size());

        // Exp has no 8-bit routine
        EtensorDescriptor in8 = port(L1, 0x200, 8, false, 64);
        EtensorDescriptor out8 = port(L1, 0x300, 8, true, 64);
        // Exp with 8-bit ports still selects NonlinInOut16 and keeps a loop of 64.
        assertEquals(64, value(routine(runV2(nonLin("Exp", in8, out8)), "NonlinInOut16"), "LOOP_SIZE"));

        // Abs of 8 bits: its own routine, no LUT, shifts from the signedness
        set = runV2(nonLin("Abs", in8, out8));
        ConfigList abs = routine(set, "Abs8bits");
        assertEquals(dfm(1, DFM_SRC), value(abs, "INPUT_BASE"));
        assertEquals(dfm(0, DFM_SNK), value(abs, "OUTPUT_BASE"));
        assertEquals(64, value(abs, "LOOP_SIZE"));
        assertEquals(16, value(abs, "VACCU_SHIFT"));
        assertEquals(1, value(abs, "VQUANT_SHIFT"));
        // The L1 input is still copied on engine 1, from copyAddrV2(L1, 0x200).
        assertEquals(copyAddrV2(L1, 0x200), addr(engLists(set, 1).get(0), "SRC"));
        registered("NonlinInOut16", "Abs8bits");
    }

    @Test
    void yMultXFlipsTheOutputCopyOverChannels() {
        YMultXTdb box = new YMultXTdb("ymx");
        // X has a 16-bit mantissa at L1 0x10 and an 8-bit exponent at 0x20, four values each. The
        // routine receives both raw addresses.
        box.setInPort(YMultXTdb.inputXPort, new EtensorDescriptor(Boxes.tensor(L1, 0x10, 16, false, 4),
                Boxes.tensor(L1, 0x20, 8, false, 4)));
        box.setInPort(YMultXTdb.inputYPort, port(L1, 0x100, 16, false, 8, 4));
        box.setOutPortData(YMultXTdb.outputPort, port(L2, 0x400, 16, true, 8, 4));
        // Channels are on dim 1 and SIMD on dim 0, so CHANNELS_IN_SIMD is 0.
        box.setParamData(YMultXTdb.chIdxParam, 1);
        box.setParamData(YMultXTdb.simdIdxParam, 0);

        EtdConfigSet set = runV2(box);
        ConfigList ymx = routine(set, "YMultX");
        assertEquals(0x100, value(ymx, "INPUT_Y_BASE"));
        assertEquals(0x10, value(ymx, "INPUT_X_BASE"));
        assertEquals(0x20, value(ymx, "INPUT_X_EXP_BASE"));
        assertEquals(dfm(0, DFM_SNK), value(ymx, "OUTPUT_BASE"));
        // 32 = 8 * 4 elements of Y.
        assertEquals(32, value(ymx, "LOOP_SIZE"));
        assertEquals(1, value(ymx, "OUTPUT_UNSIGNED"));
        assertEquals(0x7fff, value(ymx, "RELU_THR"));
        assertEquals(0, value(ymx, "CHANNELS_IN_SIMD"));
        // channel dim 1: the sink walks the 4 channels (stride 8) innermost, then the 8 pixels
        List<ConfigList> out = engLists(set, 0);
        assertEquals(copyAddrV2(L2, 0x400), addr(out.get(0), "SNK"));
        // The sink repeats 4 times at stride 8 and then 8 times at stride 1, so the routine's
        // channel-inner order becomes pixel-inner in L2.
        assertEquals(4, value(out.get(0), "SNK_ND_AGU_RPT_1"));
        assertEquals(8, value(out.get(0), "SNK_MULT_AXIS_0"));
        assertEquals(8, value(out.get(0), "SNK_ND_AGU_RPT_2"));
        assertEquals(1, value(out.get(0), "SNK_MULT_AXIS_1"));
        assertEquals(dfm(0, DFM_SNK), value(out.get(1), "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(32, value(out.get(1), "SRC_ND_AGU_RPT_1"));
        registered("YMultX");
    }

    // ---------------------------------------------------------------- batch norms

    @Test
    void batchNormOptBroadcastsPerChannelOperands() {
        BatchNormOptTdb box = new BatchNormOptTdb("bno");
        // Every operand except ststMlShift is in L2 and gets its own copy engine. ststMlShift in
        // L1 is passed raw as 0x80.
        box.setInPort("input", port(L2, 0x1000, 16, false, 16, 4));
        box.setInPort("gamma", port(L2, 0x2000, 16, false, 1, 4));
        box.setInPort("beta", port(L2, 0x2100, 16, false, 1, 4));
        box.setInPort("betaShift", port(L2, 0x2200, 16, false, 1, 4));
        box.setInPort("mulShift", port(L2, 0x2300, 16, false, 1, 4));
        box.setInPort("ststMlShift", port(L1, 0x80, 16, false, 1, 4));
        box.setOutPortData("output", port(L2, 0x3000, 16, false, 16, 4));

        EtdConfigSet set = runV2(box);
        ConfigList bn = routine(set, "BatchNormOpt");
        assertEquals(dfm(0, DFM_SRC), value(bn, "IFMAP_BASE"));
        assertEquals(dfm(1, DFM_SRC), value(bn, "GAMMA_BASE"));
        assertEquals(dfm(2, DFM_SRC), value(bn, "BETA_BASE"));
        assertEquals(dfm(3, DFM_SRC), value(bn, "MUL_AND_BETA_SHIFT_BASE"));
        assertEquals(0x80, value(bn, "STST_ML_SHIFT_BASE"));
        // Source windows 0 to 3 hold input, gamma, beta and the stacked shifts, and sink window 4
        // holds the output.
        assertEquals(dfm(4, DFM_SNK), value(bn, "OFMAP_BASE"));
        assertEquals(64, value(bn, "LOOP_SIZE"));
        // gamma [1,4] over input [16,4]: repeated 16 times, then stepped over the 4 channels
        ConfigList gamma = engLists(set, 1).get(0);
        assertEquals(copyAddrV2(L2, 0x2000), addr(gamma, "SRC"));
        // A stride of 0 with a repeat of 16 broadcasts each gamma value over the 16 rows. A stride
        // of 1 with a repeat of 4 then moves across the channels, 64 values in all.
        assertEquals(0, value(gamma, "ZPAD_MULT_AXIS_0"));
        assertEquals(16, value(gamma, "SRC_ND_AGU_RPT_1"));
        assertEquals(1, value(gamma, "ZPAD_MULT_AXIS_1"));
        assertEquals(4, value(gamma, "SRC_ND_AGU_RPT_2"));
        assertEquals(64, value(engLists(set, 1).get(1), "SNK_ND_AGU_RPT_1"));
        assertEquals(copyAddrV2(L2, 0x2100), addr(engLists(set, 2).get(0), "SRC"));
        // the stacked shifts: mulShift then betaShift (0x100 apart) innermost, 128 values in all
        List<ConfigList> shifts = engLists(set, 3);
        assertEquals(copyAddrV2(L2, 0x2300), addr(shifts.get(0), "SRC"));
        // An axis-0 step of -0x100 with a repeat of 2 reads mulShift at 0x2300 and then betaShift
        // at 0x2200. Repeats 16 and 4 follow, giving 2 * 16 * 4 = 128.
        assertEquals(0x2200 - 0x2300, value(shifts.get(0), "ZPAD_MULT_AXIS_0"));
        assertEquals(2, value(shifts.get(0), "SRC_ND_AGU_RPT_1"));
        assertEquals(16, value(shifts.get(0), "SRC_ND_AGU_RPT_2"));
        assertEquals(4, value(shifts.get(0), "SRC_ND_AGU_RPT_3"));
        assertEquals(128, value(shifts.get(1), "SNK_ND_AGU_RPT_1"));
        // The input is read on engine 0 from 0x1000, and the output is written on engine 4 to
        // 0x3000.
        assertEquals(copyAddrV2(L2, 0x1000), addr(engLists(set, 0).get(0), "SRC"));
        assertEquals(copyAddrV2(L2, 0x3000), addr(engLists(set, 4).get(0), "SNK"));
        registered("BatchNormOpt");
    }

    private static BatchNormTdb batchNorm(int channels) {
        BatchNormTdb box = new BatchNormTdb("bn");
        // The input is 16-bit [8, channels] in L2. Gamma and beta each carry an 8-value mantissa
        // and exponent in L1, and the output is unsigned.
        box.setInPort("input", port(L2, 0x100, 16, false, 8, channels));
        box.setInPort("gamma", new EtensorDescriptor(Boxes.tensor(L1, 0x20, 16, false, 8), Boxes.tensor(L1, 0x30, 8, false, 8)));
        box.setInPort("beta", new EtensorDescriptor(Boxes.tensor(L1, 0x40, 16, false, 8), Boxes.tensor(L1, 0x50, 8, false, 8)));
        box.setOutPortData("output", port(L2, 0x400, 16, true, 8, channels));
        box.setParamData("reluThr", 0);
        box.setParamData("ifmapExp", 3);
        box.setParamData("ofmapExp", 8);
        return box;
    }

    @Test
    void batchNorm16BitSplitsChannelsOverTwoEngines() {
        EtdConfigSet set = runV2(batchNorm(6));
        ConfigList bn = routine(set, "BatchNorm");
        assertEquals(dfm(1, DFM_SRC), value(bn, "IFMAP0_BASE"));
        assertEquals(dfm(2, DFM_SRC), value(bn, "IFMAP1_BASE"));
        assertEquals(dfm(0, DFM_SNK), value(bn, "OFMAP_BASE"));
        // The alpha, beta and exponent bases are the raw L1 addresses of the gamma and beta
        // tensors.
        assertEquals(0x20, value(bn, "ALPHA_BASE"));
        assertEquals(0x30, value(bn, "ALPHA_EXP_BASE"));
        assertEquals(0x40, value(bn, "BETA_BASE"));
        assertEquals(0x50, value(bn, "BETA_EXP_BASE"));
        assertEquals(8, value(bn, "LOOP_SIZE_L"));
        assertEquals(3, value(bn, "IN_EXP"));
        assertEquals(8, value(bn, "OUT_EXP"));
        assertEquals(0x7fff, value(bn, "RELU_THR")); // unsigned output, no bound given
        // 7 = ofmapExp 8 - 1.
        assertEquals(8 - 1, value(bn, "VQUANT_SHIFT"));
        // channels 0,2,4 to engine 1 and 1,3,5 (one row further) to engine 2, both with stride 2 rows
        ConfigList even = engLists(set, 1).get(0), odd = engLists(set, 2).get(0);
        assertEquals(copyAddrV2(L2, 0x100), addr(even, "SRC"));
        // The odd engine starts at 0x108 = 0x100 + 8, one row of 8 elements further on. Its stride
        // is 16, two rows, and it repeats 3 times.
        assertEquals(copyAddrV2(L2, 0x108), addr(odd, "SRC"));
        assertEquals(16, value(odd, "ZPAD_MULT_AXIS_1"));
        assertEquals(3, value(odd, "SRC_ND_AGU_RPT_2"));
        assertEquals(copyAddrV2(L2, 0x400), addr(engLists(set, 0).get(0), "SNK"));
        // 48 = 8 * 6 elements written back on engine 0.
        assertEquals(48, value(engLists(set, 0).get(0), "SNK_ND_AGU_RPT_1"));
        registered("BatchNorm");

        // a single channel has no odd partner: engine 2 reads channel 0 again
        set = runV2(batchNorm(1));
        // With one channel, engine 2 reads the same base 0x100 as engine 1.
        assertEquals(copyAddrV2(L2, 0x100), addr(engLists(set, 2).get(0), "SRC"));
    }

    // ---------------------------------------------------------------- BinaryOp

    private static BinaryOpTdb binaryOp(String op, EtensorDescriptor a, EtensorDescriptor b, EtensorDescriptor out,
            int vecExp) {
        // The LUT is 256 16-bit values at L1 0x40. Shifts are input0 1, input1 0 and output 2. The
        // log2 quantisation step is 3, the relu bound is the double 4.0 and maxExp is 4.
        BinaryOpTdb box = new BinaryOpTdb("binOp");
        box.setInPort("input0", a);
        box.setInPort("input1", b);
        box.setInPort(BinaryOpTdb.lutPort, port(L1, 0x40, 16, false, 256));
        box.setOutPortData("output0", out);
        box.setParamData(BinaryOpTdb.binaryOpType, op);
        box.setParamData(BinaryOpTdb.vectorExponentIndicator, vecExp);
        box.setParamData(BinaryOpTdb.simdBroadcastIndicator, 0);
        box.setParamData(BinaryOpTdb.input0Shift, 1);
        box.setParamData(BinaryOpTdb.input1Shift, 0);
        box.setParamData(BinaryOpTdb.outputShift, 2);
        box.setParamData("ofmapQinfoLog2Ml", 3);
        box.setParamData("reluThHigh", 4.0);
        box.setParamData("maxExp", 4);
        return box;
    }

    @Test
    void binaryAddOfTwo8BitVectorsStreamsBothInputs() {
        // Both 8-bit inputs are in L2 and go through source windows 0 and 1. The output goes
        // through sink window 3, so every increment is 0.
        EtdConfigSet set = runV2(binaryOp("Add", port(L2, 0x100, 8, false, 32, 2), port(L2, 0x200, 8, false, 32, 2),
                port(L2, 0x400, 8, false, 32, 2), 0));
        ConfigList add = routine(set, "ArithmeticTwoVecs8bitsWithParam");
        assertEquals(dfm(0, DFM_SRC), value(add, "IFMAPA_BASE"));
        assertEquals(dfm(1, DFM_SRC), value(add, "IFMAPB_BASE"));
        assertEquals(dfm(3, DFM_SNK), value(add, "OFMAP_BASE"));
        assertEquals(0, value(add, "IFMAPA_INC"));
        assertEquals(0, value(add, "OFMAP_INC"));
        // 64 = 32 * 2 elements.
        assertEquals(64, value(add, "LOOP_SIZE"));
        // Each input shift is 16 plus its own shift param: 1 for A and 0 for B.
        assertEquals(16 + 1, value(add, "IFMAPA_SHIFT"));
        assertEquals(16, value(add, "IFMAPB_SHIFT"));
        assertEquals(2, value(add, "OFMAP_POS_SHIFT"));
        // Add is type 7, against 8 for Sub and 12 for Max below.
        assertEquals(7, value(add, "ARITHMETIC_TYPE"));
        // bound 4.0 against 2^(3 + 2) on the 16-bit scale: 4 / 32 * 2^15
        assertEquals(4096, value(add, "RELU_THR"));
        assertEquals(copyAddrV2(L2, 0x100), addr(engLists(set, 0).get(0), "SRC"));
        assertEquals(copyAddrV2(L2, 0x200), addr(engLists(set, 1).get(0), "SRC"));
        // Engine 1 writes B into source window 1, and engine 3 writes the output back to 0x400.
        assertEquals(dfm(1, DFM_SRC), value(engLists(set, 1).get(1), "SNK_ND_AGU_BASE_0_LOW"));
        assertEquals(copyAddrV2(L2, 0x400), addr(engLists(set, 3).get(0), "SNK"));
        registered("ArithmeticTwoVecs8bitsWithParam");
    }

    @Test
    void binaryOpChoosesDriverByOpWidthAndExponent() {
        EtensorDescriptor a8 = port(L2, 0x100, 8, false, 64), b8 = port(L2, 0x200, 8, false, 64);
        EtensorDescriptor o8 = port(L2, 0x400, 8, false, 64);

        // Sub of 16 bits with input 1's exponent vector in L2: streamed on engine 2
        EtensorDescriptor bExp = new EtensorDescriptor(Boxes.tensor(L2, 0x200, 16, false, 64),
                Boxes.tensor(L2, 0x300, 8, false, 64));
        // vecExp 2 with 16-bit ports selects the vector-exponent routine. B's exponent at L2 0x300
        // is copied on engine 2 into source window 2.
        EtdConfigSet set = runV2(binaryOp("Sub", port(L2, 0x100, 16, false, 64), bExp, port(L2, 0x400, 16, false, 64), 2));
        ConfigList sub = routine(set, "ArithmeticTwoVecs16bitsVecExpWithParam");
        assertEquals(8, value(sub, "ARITHMETIC_TYPE"));
        assertEquals(dfm(2, DFM_SRC), value(sub, "IFMAPB_EXP_BASE"));
        assertEquals(copyAddrV2(L2, 0x300), addr(engLists(set, 2).get(0), "SRC"));

        assertEquals(12, value(routine(runV2(binaryOp("Max", a8, b8, o8, 0)), "ArithmeticTwoVecs8bitsWithParam"),
                "ARITHMETIC_TYPE"));

        // Mul bounds on the output's own 8-bit scale (4 / 8 * 2^7); signed by signed adds one shift
        ConfigList mul = routine(runV2(binaryOp("Mul", a8, b8, o8, 0)), "MulTwoVecsInAndOut8or16bits");
        // 64 = 4 / 2^3 * 2^7, since Mul scales by the quantisation step alone.
        assertEquals(64, value(mul, "RELU_THR"));
        assertEquals(2 + 1, value(mul, "OFMAP_POS_SHIFT"));
        // A Mul that mixes an 8-bit A with a 16-bit B and output is expected to throw a
        // RuntimeException.
        assertThrows(RuntimeException.class,
                () -> runV2(binaryOp("Mul", a8, port(L2, 0x200, 16, false, 64), port(L2, 0x400, 16, false, 64), 0)));

        // Equal: the raw output exponent, then an arithmetic shift of 7 - 3 on the output engine
        set = runV2(binaryOp("Equal", a8, b8, o8, 0));
        // OUTPUT_SHIFT is ofmapQinfoLog2Ml 3. The last list on engine 3 then shifts the data by 7
        // - 3 = 4.
        assertEquals(3, value(routine(set, "EqualTwoVecs8bits"), "OUTPUT_SHIFT"));
        List<ConfigList> out = engLists(set, 3);
        assertEquals(7 - 3, value(out.get(out.size() - 1), "CORE_0_D_MANIP_DATA_SHFT"));

        // 8-bit A with a 16-bit B read in place: the general add
        ConfigList add = routine(runV2(binaryOp("Add", a8, port(L1, 0x200, 16, false, 64),
                port(L1, 0x600, 16, false, 64), 0)), "AddTwoVecsNew");
        assertEquals(dfm(0, DFM_SRC), value(add, "IFMAP_ch0_BASE"));
        assertEquals(0x200, value(add, "IFMAP_ch1_BASE"));
        assertEquals(1, value(add, "IFMAPB_INC"));
        assertEquals(0x600, value(add, "OFMAP_BASE"));
        assertEquals(1, value(add, "OFMAP_INC"));

        // a one-element B in L2 is replayed from one address for all 64 output elements
        set = runV2(binaryOp("Add", a8, port(L2, 0x200, 8, false, 1), o8, 0));
        ConfigList scalar = engLists(set, 1).get(0);
        assertEquals(0, value(scalar, "ZPAD_MULT_AXIS_0"));
        assertEquals(64, value(scalar, "SRC_ND_AGU_RPT_1"));
        registered("ArithmeticTwoVecs16bitsVecExpWithParam", "ArithmeticTwoVecs8bitsWithParam",
                "MulTwoVecsInAndOut8or16bits", "EqualTwoVecs8bits", "AddTwoVecsNew");
    }

    @Test
    void binaryDivWritesEachHalfInItsOwnPass() {
        // A 16-bit Div produces two commands.
        EtdConfigSet set = runV2(binaryOp("Div", port(L2, 0x100, 16, false, 64), port(L2, 0x200, 16, false, 64),
                port(L2, 0x400, 16, false, 64), 0));
        assertEquals(2, set.getCommands().size());
        ConfigList div = routine(set, "DivTwoVecs8bits");
        assertEquals(0x40, value(div, "LUT0_BASE"));
        // The LUT bases are 0x40, 0x4A and 0x4F, so the 0x45 offset is skipped.
        assertEquals(0x40 + 10, value(div, "LUT1_BASE"));
        assertEquals(0x40 + 15, value(div, "LUT2_BASE"));
        assertEquals(2, value(div, "SCALAR_SHIFT_POS"));
        // 16384 = 4 / 8 * 2^15. The output shift 2 goes to SCALAR_SHIFT_POS.
        assertEquals(16384, value(div, "RELU_THR")); // 4 / 2^3 * 2^15
        // per pass on the output engine: copy, DFM read, cyclic shift, write mask
        List<ConfigList> out = engLists(set, 3);
        // 8 = two passes of 4 lists each. Pass one ends with write mask LOW 0xFFFF and HIGH 0.
        // Pass two has cyclic shift 16 in list 6 and ends with LOW 0 and HIGH 0xFFFF.
        assertEquals(8, out.size());
        assertEquals(0xFFFF, value(out.get(3), "SNK_WEM_LOW"));
        assertEquals(0, value(out.get(3), "SNK_WEM_HIGH"));
        assertEquals(16, value(out.get(6), "CORE_0_CYC_SHFT"));
        assertEquals(0, value(out.get(7), "SNK_WEM_LOW"));
        assertEquals(0xFFFF, value(out.get(7), "SNK_WEM_HIGH"));
        // Input engine 0 also applies the 16 cyclic shift in its list 5.
        assertEquals(16, value(engLists(set, 0).get(5), "CORE_0_CYC_SHFT"));
        registered("DivTwoVecs8bits");
    }

    // ---------------------------------------------------------------- hybrid LYNX

    @Test
    void hybridLynxRegistersTheTigerBinaries() {
        runV2(relu("Relu", false, 100));
        // The LYNX bin width of the first SDSP A function is recorded before the hybrid flag is
        // set.
        int lynxWidth = AcmlSdsp.getSdspA().getAcmlFuncList().get(0).getBinWidth();

        WorkInProcess.lynxHybridEngines = true;
        // AcmlSdsp.init is called after the flag is set, and the same Relu then reports a smaller
        // bin width.
        AcmlSdsp.init();
        assertEquals(100, value(routine(runV2(relu("Relu", false, 100)), "Relu"), "RELU_THR"));
        assertTrue(AcmlSdsp.getSdspA().getAcmlFuncList().get(0).getBinWidth() < lynxWidth);

        // the batch-norm add (16-bit A, 8-bit B and output) has a routine only in the TIGER set
        EtensorDescriptor bExp = new EtensorDescriptor(Boxes.tensor(L2, 0x200, 8, false, 16, 2),
                Boxes.tensor(L1, 0x300, 8, false, 16, 2));
        // A 16-bit L1 A [16,2], an 8-bit L2 B with its exponent at L1 0x300, and an 8-bit output
        // select AddSimd32With16VecExp.
        ConfigList add = routine(runV2(binaryOp("Add", port(L1, 0x100, 16, false, 16, 2), bExp,
                port(L2, 0x400, 8, false, 16, 2), 2)), "AddSimd32With16VecExp");
        assertEquals(0x100, value(add, "IFMAPA1_BASE"));
        // A's two halves are read in place from 0x100 (A1) and 0x101 (A0), with step 2 and repeat
        // 32 = 16 * 2.
        assertEquals(0x101, value(add, "IFMAPA0_BASE"));
        assertEquals(dfm(1, DFM_SRC), value(add, "IFMAPB_BASE"));
        assertEquals(0x300, value(add, "IFMAPB_EXP_BASE"));
        // B comes through source window 1, its exponent is the raw 0x300, and the output goes
        // through sink window 3.
        assertEquals(dfm(3, DFM_SNK), value(add, "OFMAP_BASE"));
        assertEquals(2, value(add, "IFMAPA_INC_1D"));
        assertEquals(32, value(add, "IFMAPA_RPT_1D"));
        assertEquals(1, value(add, "OFMAP_NEG_SHIFT")); // shift 2 negated, then one step toward zero
        assertEquals(1, value(add, "VADD_ML_MODE"));
        registered("Relu", "AddSimd32With16VecExp");
    }
}
