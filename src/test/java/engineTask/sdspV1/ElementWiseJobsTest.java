/*
 * Checks, on CARACAL and TIGER, how sdspV1 turns element-wise boxes into SDSP routine registers
 * and per-engine copy configs. Small factory methods (cast, binaryOp, nonLin) set the shared
 * parameters, so each test changes only ports and the value it studies, then runs runV1 and reads
 * the routine with routine and each engine's config lists with engLists. Streamed operands are
 * checked as dfm(slot, kind) pointers and engine bases as copyAddrV1 of the port address; some L1
 * operands are read by raw address. Several tests run variants of a box one after another, each
 * giving a fresh EtdConfigSet. Boxes.reset runs after each test to clear static helper state.
 */
package engineTask.sdspV1;

import static controlResources.common.EngCapabilities.CopyType.DFM_SNK;
import static controlResources.common.EngCapabilities.CopyType.DFM_SRC;
import static engineTask.Boxes.chip;
import static engineTask.Boxes.copyAddrV1;
import static engineTask.Boxes.dfm;
import static engineTask.Boxes.engLists;
import static engineTask.Boxes.port;
import static engineTask.Boxes.registered;
import static engineTask.Boxes.routine;
import static engineTask.Boxes.runV1;
import static engineTask.Boxes.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import dsp.etdmodel.boxes.FloatToFixTdb;
import dsp.etdmodel.boxes.NonLinActFuncTdb;
import dsp.etdmodel.boxes.PromoteShiftTdb;
import dsp.etdmodel.boxes.ReluTdb;
import dsp.etdmodel.boxes.ShiftTdb;
import dsp.etdmodel.boxes.Sub2VecsTdb;
import dsp.etdmodel.boxes.Vquant2to1Tdb;
import dsp.etdmodel.boxes.YMultXTdb;

import engineTask.Boxes;

import hwDescManager.common.HwDescSystems;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import routine.acml.AcmlSdsp;

/** Element-wise jobs of sdspV1 (Relu, Cast, BinaryOp, shifts, quantisation, LUT activations, batch norms). */
class ElementWiseJobsTest {

    /**
     * Short aliases for the two banks; L1 here is the SDSPA L1 bank.
     */
    private static final MemBankNames L2 = MemBankNames.L2;
    private static final MemBankNames L1 = MemBankNames.L1_SDSPA;

    /**
     * Runs after every test, so chip choice and run state do not leak between tests.
     */
    @AfterEach
    void reset() {
        Boxes.reset();
    }

    // ---------------------------------------------------------------- Relu

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void reluStreamsInputThroughSdspaAndOut(HwDescSystems chip) {
        chip(chip);
        ReluTdb box = new ReluTdb("relu");
        // 8-bit signed 32 × 4 input, so the routine loops over 128 elements.
        box.setInPort("input0", port(L2, 0x100, 8, false, 32, 4));
        box.setOutPortData("output0", port(L2, 0x400, 8, false, 32, 4));
        box.setParamData(ReluTdb.funcName, "Relu");
        box.setParamData(ReluTdb.reluThHigh, 100);

        EtdConfigSet set = runV1(box);
        ConfigList relu = routine(set, "Relu");
        // Input on DFM source 1 and output on sink 0, so engine 1 streams in and engine 0 drains
        // out.
        assertEquals(dfm(1, DFM_SRC), value(relu, "INPUT_BASE"));
        assertEquals(dfm(0, DFM_SNK), value(relu, "OUTPUT_BASE"));
        assertEquals(128, value(relu, "LOOP_SIZE"));
        assertEquals(100, value(relu, "RELU_THR"));
        // Engine copy bases are the ports' copy addresses, not the raw offsets.
        assertEquals(copyAddrV1(L2, 0x100), value(engLists(set, 1).get(0), "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(copyAddrV1(L2, 0x400), value(engLists(set, 0).get(0), "SNK_ND_AGU_BASE_0_LOW"));
        // One flow covers all 128 outputs.
        assertEquals(128, value(engLists(set, 0).get(0), "CPA_SRC_FLOW_SIZE"));
        registered("Relu");
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void preluRunsSignedOnlyElseFallsBackToRelu(HwDescSystems chip) {
        chip(chip);
        ReluTdb signed = new ReluTdb("prelu");
        // Signed input and output: the dedicated Prelu routine.
        signed.setInPort("input0", port(L2, 0x100, 8, false, 64));
        signed.setOutPortData("output0", port(L2, 0x200, 8, false, 64));
        signed.setParamData(ReluTdb.funcName, "Prelu");
        EtdConfigSet set = runV1(signed);
        assertEquals(0, value(routine(set, "Prelu"), "RELU_THR")); // signed output: no upper bound
        // The signed case must not bring in the Relu routine.
        assertFalse(AcmlSdsp.getSdspA().isExist("Relu"));
        registered("Prelu");

        // unsigned input: the Relu driver with the full 0xffff bound, and an unsigned-to-signed
        // manipulation on the input engine
        ReluTdb unsignedIn = new ReluTdb("prelu2");
        // The true flag marks this input as unsigned, which switches to the Relu driver.
        unsignedIn.setInPort("input0", port(L2, 0x100, 8, true, 64));
        unsignedIn.setOutPortData("output0", port(L2, 0x200, 8, false, 64));
        unsignedIn.setParamData(ReluTdb.funcName, "Prelu");
        set = runV1(unsignedIn);
        assertEquals(0xffff, value(routine(set, "Relu"), "RELU_THR"));
        List<ConfigList> in = engLists(set, 1);
        // Engine 1 now has two lists: the copy and the unsigned-to-signed manipulation.
        assertEquals(2, in.size());
        assertEquals(-1, value(in.get(1), "CORE_0_D_MANIP_DATA_SHFT"));
        // Only bit 0x4 of the manipulation config is checked; other bits may vary.
        assertEquals(0x4, value(in.get(1), "CORE_0_D_MANIP_CFG") & 0x4);
        // The output engine keeps a single copy list in this case.
        assertEquals(1, engLists(set, 0).size());

        // signed input, unsigned output: the manipulation moves to the output engine
        ReluTdb unsignedOut = new ReluTdb("prelu3");
        unsignedOut.setInPort("input0", port(L2, 0x100, 8, false, 64));
        unsignedOut.setOutPortData("output0", port(L2, 0x200, 8, true, 64));
        unsignedOut.setParamData(ReluTdb.funcName, "Prelu");
        set = runV1(unsignedOut);
        // With the unsigned side on the output, the input engine has one list and the manipulation
        // sits in engine 0's second list.
        assertEquals(1, engLists(set, 1).size());
        assertEquals(-1, value(engLists(set, 0).get(1), "CORE_0_D_MANIP_DATA_SHFT"));
    }

    // ---------------------------------------------------------------- Cast

    private static CastTdb cast(EtensorDescriptor in, EtensorDescriptor out, int simdOutPhySize) {
        // Builds a Cast box with the SIMD output dim at index 0 and the given physical SIMD size;
        // callers add deltaExp when they need it.
        CastTdb box = new CastTdb("cast");
        box.setInPort("input0", in);
        box.setOutPortData("output0", out);
        box.setParamData("simdOutIdx", 0);
        box.setParamData("simdOutPhySize", simdOutPhySize);
        return box;
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void castOfEqualWidthsQuantizesAndClips(HwDescSystems chip) {
        chip(chip);
        // Equal 8-bit widths, 16 × 2 = 32 elements.
        CastTdb box = cast(port(L2, 0x200, 8, false, 16, 2), port(L2, 0x600, 8, false, 16, 2), 16);
        // A negative deltaExp of -2 lands in the NEG shift, leaving POS at 0.
        box.setParamData("deltaExp", -2);

        EtdConfigSet set = runV1(box);
        // Equal widths need only one command.
        assertEquals(1, set.getCommands().size());
        ConfigList cnc = routine(set, "CastNClipping");
        assertEquals(dfm(0, DFM_SRC), value(cnc, "IFMAP_BASE"));
        assertEquals(dfm(1, DFM_SNK), value(cnc, "OFMAP_BASE"));
        assertEquals(32, value(cnc, "LOOP_SIZE"));
        assertEquals(0, value(cnc, "OFMAP_POS_SHIFT"));
        assertEquals(2, value(cnc, "OFMAP_NEG_SHIFT"));
        assertEquals(copyAddrV1(L2, 0x200), value(engLists(set, 0).get(0), "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(copyAddrV1(L2, 0x600), value(engLists(set, 1).get(0), "SNK_ND_AGU_BASE_0_LOW"));
        registered("CastNClipping");
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void castModeFollowsTheBitWidths(HwDescSystems chip) {
        chip(chip);
        // unsigned into a signed ofmap: the output counts as unsigned, converted on the output engine
        EtdConfigSet set = runV1(cast(port(L2, 0x200, 8, true, 32), port(L2, 0x600, 8, false, 32), 32));
        // The bound is 0x7fff because the output counts as unsigned.
        assertEquals(0x7fff, value(routine(set, "CastNClipping"), "RELU_THR"));
        // The input engine keeps one list; the output engine's second list carries the -1 shift.
        assertEquals(1, engLists(set, 0).size());
        assertEquals(-1, value(engLists(set, 1).get(1), "CORE_0_D_MANIP_DATA_SHFT"));

        // 8 -> 16 bits: promotion, even and odd SIMD positions through two output engines
        set = runV1(cast(port(L2, 0x200, 8, false, 16, 2), port(L2, 0x600, 16, false, 16, 2), 16));
        ConfigList promote = routine(set, "Promote");
        assertEquals(dfm(0, DFM_SRC), value(promote, "IFMAP_BASE"));
        assertEquals(dfm(1, DFM_SNK), value(promote, "OFMAP0_BASE"));
        assertEquals(dfm(2, DFM_SNK), value(promote, "OFMAP1_BASE"));
        // Promotion shift: 16 − 8 = 8 bits.
        assertEquals(16 - 8, value(promote, "SHIFT_CONST"));
        // Worked value: 2 × 8 = 16.
        assertEquals(2 * 8, value(promote, "OUTPUT1_PREDICATE_VAL"));
        // Even SIMD positions start at 0x600 on engine 1 and odd ones at 0x601 on engine 2.
        assertEquals(copyAddrV1(L2, 0x600), value(engLists(set, 1).get(0), "SNK_ND_AGU_BASE_0_LOW"));
        assertEquals(copyAddrV1(L2, 0x601), value(engLists(set, 2).get(0), "SNK_ND_AGU_BASE_0_LOW"));
        // odd half: 8 positions with stride 2 in each of the 2 rows, united into one walk
        assertEquals(2, value(engLists(set, 2).get(0), "SNK_ND_AGU_INC_1"));
        assertEquals(16, value(engLists(set, 2).get(0), "SNK_ND_AGU_RPT_1"));
        registered("Promote");

        // 16 -> 8 bits with an odd SIMD dim of 5: demotion from two input halves (3 and 2), then
        // the last SIMD slice is rewritten with the padded half masked
        set = runV1(cast(port(L2, 0x200, 16, false, 5, 2), port(L2, 0x600, 8, false, 5, 2), 5));
        // Demotion plus the padding rewrite make two commands.
        assertEquals(2, set.getCommands().size());
        ConfigList vq = routine(set, "Vquant_2Vec_to_1Vec");
        assertEquals(dfm(0, DFM_SRC), value(vq, "IFMAP0_PTR"));
        assertEquals(dfm(2, DFM_SRC), value(vq, "IFMAP1_PTR"));
        assertEquals(dfm(1, DFM_SNK), value(vq, "OFMAP_PTR"));
        // Even positions 0, 2, 4 give 3 per row, so the loop is 2 rows × 3 = 6; odd positions 1, 3
        // give the predicate 2 × 2 = 4.
        assertEquals(2 * 3, value(vq, "LOOP_SIZE_PTR"));
        assertEquals(2 * 2, value(vq, "INPUT1_PREDICAT_VAL"));
        // The odd half is read on engine 2 starting one element on, at 0x201.
        assertEquals(copyAddrV1(L2, 0x201), value(engLists(set, 2).get(0), "SRC_ND_AGU_BASE_0_LOW"));
        ConfigList pad = routine(set, "CpDfm");
        // The pad copy runs once per row, 2 rows.
        assertEquals(2, value(pad, "LOOP_SIZE"));
        List<ConfigList> padIn = engLists(set, 0);
        // The last SIMD slice, index 4, is read from 0x600 + 4 in engine 0's second list.
        assertEquals(copyAddrV1(L2, 0x604), value(padIn.get(1), "SRC_ND_AGU_BASE_0_LOW"));
        // the last mask written is 0x0000FFFF (16 padding bytes), complemented
        List<Integer> high = Boxes.values(set, "CORE_0_D_MANIP_BYTE_MASK_HIGH");
        List<Integer> low = Boxes.values(set, "CORE_0_D_MANIP_BYTE_MASK_LOW");
        assertEquals(0xFFFF, high.get(high.size() - 1));
        assertEquals(0, low.get(low.size() - 1));
        registered("Vquant_2Vec_to_1Vec");
        registered("CpDfm");
    }

    // ---------------------------------------------------------------- BinaryOp

    private static BinaryOpTdb binaryOp(String op, EtensorDescriptor a, EtensorDescriptor b, EtensorDescriptor out,
            int vecExp, int broadcast) {
        // Builds a BinaryOp with fixed shifts (input0 1, input1 0, output 2), ofmap log2 ML 3,
        // bound 4.0 and maxExp 4; callers choose op, ports, vector exponent and broadcast.
        BinaryOpTdb box = new BinaryOpTdb("binOp");
        box.setInPort("input0", a);
        box.setInPort("input1", b);
        box.setOutPortData("output0", out);
        box.setParamData(BinaryOpTdb.binaryOpType, op);
        box.setParamData(BinaryOpTdb.vectorExponentIndicator, vecExp);
        box.setParamData(BinaryOpTdb.simdBroadcastIndicator, broadcast);
        box.setParamData(BinaryOpTdb.input0Shift, 1);
        box.setParamData(BinaryOpTdb.input1Shift, 0);
        box.setParamData(BinaryOpTdb.outputShift, 2);
        box.setParamData("ofmapQinfoLog2Ml", 3);
        box.setParamData("reluThHigh", 4.0);
        box.setParamData("maxExp", 4);
        return box;
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void binaryAddOfTwo8BitVectorsStreamsBothInputs(HwDescSystems chip) {
        chip(chip);
        EtdConfigSet set = runV1(binaryOp("Add", port(L2, 0x100, 8, false, 32, 2), port(L2, 0x200, 8, false, 32, 2),
                port(L2, 0x400, 8, false, 32, 2), 0, 0));

        ConfigList add = routine(set, "AddTwoVecs8bits");
        assertEquals(dfm(0, DFM_SRC), value(add, "IFMAP_ch0_BASE_PTR"));
        assertEquals(dfm(1, DFM_SRC), value(add, "IFMAP_ch1_BASE_PTR"));
        assertEquals(dfm(2, DFM_SNK), value(add, "OFMAP_BASE_PTR"));
        // 32 × 2 = 64 elements.
        assertEquals(64, value(add, "LOOP_SIZE_PTR"));
        // Input shifts are 16 plus the box shift: 16 + 1 for A and 16 + 0 for B.
        assertEquals(16 + 1, value(add, "SHIFT_IN_A_PTR"));
        assertEquals(16, value(add, "SHIFT_IN_B_PTR"));
        // The delta shift is the outputShift parameter, 2.
        assertEquals(2, value(add, "DELTA_SHIFT_IN_ML_POS"));
        // No broadcast, so A's increment is 0.
        assertEquals(0, value(add, "IFMAPA_INC_PTR"));
        // bound 4.0 against 2^(3 + 2): round(4 / 32 * 2^15)
        assertEquals(4096, value(add, "RELU_THR"));
        assertEquals(copyAddrV1(L2, 0x100), value(engLists(set, 0).get(0), "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(copyAddrV1(L2, 0x200), value(engLists(set, 1).get(0), "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(copyAddrV1(L2, 0x400), value(engLists(set, 2).get(0), "SNK_ND_AGU_BASE_0_LOW"));
        registered("AddTwoVecs8bits");
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void binaryOpChoosesRoutineByOpWidthAndExponent(HwDescSystems chip) {
        chip(chip);
        EtensorDescriptor a16 = port(L2, 0x100, 16, false, 64);
        EtensorDescriptor b16 = port(L2, 0x200, 16, false, 64);
        EtensorDescriptor o16 = port(L2, 0x400, 16, false, 64);

        ConfigList sub = routine(runV1(binaryOp("Sub", a16, b16, o16, 0, 0)), "SubTwoVecs16bits");
        assertEquals(64, value(sub, "LOOP_SIZE"));
        // Worked value: 4.0 / 2^3 × 32768 = 16384.
        assertEquals(round(4.0 / 8), value(sub, "RELU_THR")); // 16-bit: bound against 2^3 only
        BinaryOpTdb subAtBound = binaryOp("Sub", a16, b16, o16, 0, 0);
        // 8.0 / 8 × 32768 = 32768 does not fit a signed 16-bit value, so 0x7fff is expected.
        subAtBound.setParamData("reluThHigh", 8.0); // a bound of exactly 2^3 saturates
        assertEquals(0x7fff, value(routine(runV1(subAtBound), "SubTwoVecs16bits"), "RELU_THR"));
        ConfigList mul = routine(runV1(binaryOp("Mul", a16, b16, o16, 0, 0)), "MulTwoVecs16bits");
        assertEquals(2 + 1, value(mul, "VQUANT_SHIFT")); // signed by signed adds one shift

        // 8-bit Max through its api class: the bound is scaled by maxExp
        ConfigList max = routine(runV1(binaryOp("Max", port(L2, 0x100, 8, false, 64), port(L2, 0x200, 8, false, 64),
                port(L2, 0x400, 8, false, 64), 0, 0)), "MaxTwoVecs");
        // maxExp 4 gives 2^4 = 16: 4.0 / 16 × 32768 = 8192.
        assertEquals(round(4.0 / 16), value(max, "RELU_THR"));
        assertEquals(2, value(max, "VQUANT_SHIFT"));

        // Div: two passes, the second cyclically shifted by 16, each writing one 16-bit half
        BinaryOpTdb div = binaryOp("Div", a16, b16, o16, 0, 0);
        // Div also needs a 256-entry LUT in L1, passed as a raw base.
        div.setInPort(BinaryOpTdb.lutPort, port(L1, 0x40, 16, false, 256));
        EtdConfigSet set = runV1(div);
        assertEquals(2, set.getCommands().size());
        assertEquals(0x40, value(routine(set, "DivTwoVecs16bits"), "LUT_BASE"));
        List<ConfigList> out = engLists(set, 2); // per pass: copy, cyclic shift, write mask
        // Two passes × three lists each = 6.
        assertEquals(6, out.size());
        // The first pass writes the high half (WEM_HIGH 0xFFFF, WEM_LOW 0); the second pass shifts
        // by 16 and writes the low half.
        assertEquals(0xFFFF, value(out.get(2), "SNK_WEM_HIGH"));
        assertEquals(0, value(out.get(2), "SNK_WEM_LOW"));
        assertEquals(16, value(out.get(4), "CORE_0_CYC_SHFT"));
        assertEquals(0, value(out.get(5), "SNK_WEM_HIGH"));
        assertEquals(0xFFFF, value(out.get(5), "SNK_WEM_LOW"));

        // vector exponent of input 1: its engine comes first (C=0, A=1, B=2, out=3); with a
        // broadcast of input 1, B is allocated before A
        EtensorDescriptor bExp = new EtensorDescriptor(b16.getMant(), Boxes.tensor(L2, 0x300, 8, false, 64));
        // Vector exponent indicator 2 and no broadcast.
        set = runV1(binaryOp("Add", a16, bExp, o16, 2, 0));
        ConfigList addExp = routine(set, "AddTwoVecs16bitsVecExp");
        // The exponent of input 1 takes DFM source 0, streamed by engine 0 from 0x300.
        assertEquals(dfm(0, DFM_SRC), value(addExp, "IFMAPB_EXP_BASE"));
        assertEquals(copyAddrV1(L2, 0x300), value(engLists(set, 0).get(0), "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(dfm(1, DFM_SRC), value(addExp, "IFMAP0_BASE"));
        assertEquals(dfm(2, DFM_SRC), value(addExp, "IFMAP1_BASE"));
        assertEquals(dfm(3, DFM_SNK), value(addExp, "OFMAP_BASE"));
        // Broadcast indicator 2 swaps the slots of A and B.
        addExp = routine(runV1(binaryOp("Add", a16, bExp, o16, 2, 2)), "AddTwoVecs16bitsVecExp");
        assertEquals(dfm(2, DFM_SRC), value(addExp, "IFMAP0_BASE"));
        assertEquals(dfm(1, DFM_SRC), value(addExp, "IFMAP1_BASE"));
        for (String name : List.of("SubTwoVecs16bits", "MulTwoVecs16bits", "MaxTwoVecs", "DivTwoVecs16bits",
                "AddTwoVecs16bitsVecExp")) {
            registered(name);
        }
    }

    /**
     * Turns a fraction into a 15-bit fixed-point value: 0.125 × 32768 = 4096; Math.round gives a
     * long, cast back to int.
     */
    private static int round(double fraction) {
        return (int) Math.round(fraction * (1 << 15));
    }

    // ---------------------------------------------------------------- Sub2Vec, Shift, PromoteShift, FloatToFix

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void sub2VecBroadcastsTheSingletonDimAndStreamsOut(HwDescSystems chip) {
        chip(chip);
        Sub2VecsTdb box = new Sub2VecsTdb("sub");
        // Input 0 is 8 × 4 in L1 at 0x40; input 1 is 1 × 4 at 0x100, broadcast along its size-1
        // dim.
        box.setInPort(Sub2VecsTdb.inPort0, port(L1, 0x40, 8, false, 8, 4));
        box.setInPort(Sub2VecsTdb.inPort1, port(L1, 0x100, 8, false, 1, 4));
        box.setOutPortData(Sub2VecsTdb.outPort, port(L2, 0x300, 8, false, 8, 4));
        box.setParamData(Sub2VecsTdb.shift0, 2);
        box.setParamData(Sub2VecsTdb.shift1, -1);

        EtdConfigSet set = runV1(box);
        ConfigList sub = routine(set, "SubTwoVecsNew");
        assertEquals(0x40, value(sub, "IFMAP_ch0_BASE_PTR"));
        assertEquals(0x100, value(sub, "IFMAP_ch1_BASE_PTR"));
        // A steps 1 in dim 0 and 8 in dim 1, its row length.
        assertEquals(1, value(sub, "IFMAPA_INC0_PTR"));
        assertEquals(8, value(sub, "IFMAPA_INC1_PTR"));
        assertEquals(0, value(sub, "IFMAPB_INC0_PTR")); // size 1 against 8: broadcast
        // B steps 1 per channel in dim 1.
        assertEquals(1, value(sub, "IFMAPB_INC1_PTR"));
        assertEquals(8, value(sub, "IFMAP_RPT0_PTR"));
        assertEquals(4, value(sub, "IFMAP_RPT1_PTR"));
        // Both shifts are negated: shift0 2 → -2 and shift1 -1 → 1.
        assertEquals(-2, value(sub, "SHIFT_A_PTR"));
        assertEquals(1, value(sub, "SHIFT_B_PTR"));
        // 8 × 4 = 32 elements.
        assertEquals(32, value(sub, "LOOP_SIZE_PTR"));
        assertEquals(dfm(0, DFM_SNK), value(sub, "OFMAP_BASE_PTR"));
        // The output is drained by engine 0, so the routine's output increment is 0.
        assertEquals(0, value(sub, "OFMAP_INC_PTR"));
        assertEquals(copyAddrV1(L2, 0x300), value(engLists(set, 0).get(0), "SNK_ND_AGU_BASE_0_LOW"));
        registered("SubTwoVecsNew");
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void shiftSplitsTheExtraShift(HwDescSystems chip) {
        chip(chip);
        ShiftTdb box = new ShiftTdb("shift");
        box.setInPort(ShiftTdb.inPort, port(L1, 0x20, 16, false, 16, 2));
        box.setInPort(ShiftTdb.shiftPort, port(L1, 0x80, 16, false, 16, 2));
        box.setOutPortData(ShiftTdb.outPort, port(L1, 0xC0, 16, false, 16, 2));
        // A negative extra shift of -3 lands in the NEG part, leaving POS at 0.
        box.setParamData("extraShift", -3);

        ConfigList shift = routine(runV1(box), "Shift1Path");
        assertEquals(0x20, value(shift, "IFMAP_PTR"));
        assertEquals(0x80, value(shift, "SHIFT_PTR"));
        assertEquals(0xC0, value(shift, "OFMAP_PTR"));
        // 16 × 2 = 32 elements.
        assertEquals(32, value(shift, "LOOP_SIZE_PTR"));
        assertEquals(0, value(shift, "EXTRA_SHIFT_POS"));
        assertEquals(3, value(shift, "EXTRA_SHIFT_NEG"));
        registered("Shift1Path");
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void promoteShiftInterleavesTheDoubledDim(HwDescSystems chip) {
        chip(chip);
        PromoteShiftTdb box = new PromoteShiftTdb("promote");
        // 8-bit unsigned 16 × 4 input promoted to a 16-bit 32 × 4 output in L1.
        box.setInPort(PromoteShiftTdb.inPort, port(L2, 0x100, 8, true, 16, 4));
        box.setOutPortData(PromoteShiftTdb.outPort, port(L1, 0x200, 16, false, 32, 4));
        box.setParamData(PromoteShiftTdb.doubleDimIdx, 1);
        box.setParamData(PromoteShiftTdb.shiftFlag, false);
        box.setParamData(PromoteShiftTdb.deltaExp, 2);

        EtdConfigSet set = runV1(box);
        ConfigList ps = routine(set, "PromoteShift");
        assertEquals(dfm(1, DFM_SRC), value(ps, "IFMAP_BASE"));
        assertEquals(0, value(ps, "IFMAP_INC"));
        // The output is written directly, as two interleaved halves at 0x200 and 0x201.
        assertEquals(0x200, value(ps, "OFMAP0_BASE"));
        assertEquals(0x201, value(ps, "OFMAP1_BASE"));
        // Each half steps 2 over 16 positions, then 32 per row over 4 rows.
        assertEquals(2, value(ps, "OFMAP_INC_D1"));
        assertEquals(32, value(ps, "OFMAP_INC_D2"));
        assertEquals(16, value(ps, "OFMAP_RPT_D1"));
        assertEquals(4, value(ps, "OFMAP_RPT_D2"));
        // 16 × 4 = 64 input elements.
        assertEquals(64, value(ps, "LOOP_SIZE_PTR"));
        assertEquals(16 - 1 - 2, value(ps, "SHIFT_CONST")); // unsigned input
        assertEquals(copyAddrV1(L2, 0x100), value(engLists(set, 1).get(0), "SRC_ND_AGU_BASE_0_LOW"));
        registered("PromoteShift");

        // The same box is run again with only shiftFlag changed.
        box.setParamData(PromoteShiftTdb.shiftFlag, true);
        // Worked value: 16 − 8 − 2 = 6.
        assertEquals(16 - 8 - 2, value(routine(runV1(box), "PromoteShift"), "SHIFT_CONST"));
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void floatToFixShiftsByVectorAndScalar(HwDescSystems chip) {
        chip(chip);
        FloatToFixTdb box = new FloatToFixTdb("f2f");
        box.setInPort("in", port(L1, 0x40, 16, false, 32));
        box.setInPort("shift", port(L1, 0x90, 16, false, 32));
        box.setOutPortData("out", port(L2, 0x500, 16, false, 32));
        // The scalar shift is extraShift, passed through unchanged.
        box.setParamData("extraShift", 5);

        EtdConfigSet set = runV1(box);
        ConfigList vs = routine(set, "VecAndScalarShift");
        // Both L1 inputs are read at raw bases; only the L2 output goes through sink 0.
        assertEquals(0x40, value(vs, "IFMAP_BASE"));
        assertEquals(0x90, value(vs, "VECTOR_SHIFT_BASE"));
        assertEquals(dfm(0, DFM_SNK), value(vs, "OFMAP_BASE"));
        // Input and shift vectors both have 32 elements.
        assertEquals(32, value(vs, "IFMAP_SIZE"));
        assertEquals(5, value(vs, "SCALAR_SHIFT_VALUE"));
        assertEquals(32, value(vs, "VECTOR_SHIFT_SIZE"));
        assertEquals(copyAddrV1(L2, 0x500), value(engLists(set, 0).get(0), "SNK_ND_AGU_BASE_0_LOW"));
        assertEquals(32, value(engLists(set, 0).get(0), "CPA_SRC_FLOW_SIZE"));
        registered("VecAndScalarShift");
    }

    // ---------------------------------------------------------------- Vquant2to1, NonLinActFunc, YMultX

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void vquant2to1MergesTheHalvedDim(HwDescSystems chip) {
        chip(chip);
        Vquant2to1Tdb box = new Vquant2to1Tdb("vq");
        // 16-bit 16 × 4 input in L1 merged into an 8-bit unsigned 8 × 4 output in L2.
        box.setInPort(Vquant2to1Tdb.inPort, port(L1, 0x100, 16, false, 16, 4));
        box.setOutPortData(Vquant2to1Tdb.outPort, port(L2, 0x700, 8, true, 8, 4));
        box.setParamData("deltaExp", 2);
        box.setParamData(Vquant2to1Tdb.reluThHighName, 0);
        // the output's FLN buffer region gives the global base reference
        EtdBox.getOptMemOptList().add(Boxes.tensor(L2, 0x600, 8, false, 0x400));

        EtdConfigSet set = runV1(box);
        ConfigList vq = routine(set, "Vquant_2Vec_to_1Vec");
        assertEquals(0x100, value(vq, "IFMAP0_PTR"));
        // Pairs are read from 0x100 and 0x101, stepping 2 over 8 pairs, then 16 per row over 4
        // rows.
        assertEquals(0x101, value(vq, "IFMAP1_PTR"));
        assertEquals(2, value(vq, "IFMAP_INC_D1"));
        assertEquals(16, value(vq, "IFMAP_INC_D2"));
        assertEquals(8, value(vq, "IFMAP_RPT_D1"));
        assertEquals(4, value(vq, "IFMAP_RPT_D2"));
        // 8 × 4 = 32 outputs.
        assertEquals(32, value(vq, "LOOP_SIZE_PTR"));
        assertEquals(dfm(0, DFM_SNK), value(vq, "OFMAP_PTR"));
        assertEquals(3, value(vq, "VMANIPU_MODE_PTR")); // 8-bit unsigned output
        // Worked value: deltaExp 2 + 1 = 3.
        assertEquals(2 + 1, value(vq, "VQUANT_SHIFT_DELTA_ML_POS"));
        // A bound of 0 becomes the full 0x7fff.
        assertEquals(0x7fff, value(vq, "RELU_THR"));
        ConfigList out = engLists(set, 0).get(0);
        // The sink base is split: the region start 0x600 goes to BASE_2 and the output address
        // relative to it goes to BASE_0.
        assertEquals(0x600, value(out, "SNK_ND_AGU_BASE_2_LOW"));
        assertEquals(copyAddrV1(L2, 0x700) - 0x600, value(out, "SNK_ND_AGU_BASE_0_LOW"));
        registered("Vquant_2Vec_to_1Vec");
    }

    private static NonLinActFuncTdb nonLin(String type, EtensorDescriptor in, EtensorDescriptor out) {
        // Builds a NonLinActFunc box with a 64-entry LUT in L1 at 0x40, exponents in 3, inLut 5,
        // out 4, outLut 2, element mask 0x00FF and an unsigned ofmap.
        NonLinActFuncTdb box = new NonLinActFuncTdb("nl");
        box.setInPort("input0", in);
        box.setInPort(NonLinActFuncTdb.lutPort, port(L1, 0x40, 16, false, 64));
        box.setOutPortData("output0", out);
        box.setParamData(NonLinActFuncTdb.nonLinType, type);
        box.setParamData("inputExp", 3);
        box.setParamData("inLutExp", 5);
        box.setParamData("outputExp", 4);
        box.setParamData("outLutExp", 2);
        box.setParamData("mask", 0x00FF);
        box.setParamData("isOfmapUnsigned", true);
        return box;
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void sigmoidOf16BitsStreamsTheL2InputThroughTheLut(HwDescSystems chip) {
        chip(chip);
        EtdConfigSet set = runV1(nonLin("Sigmoid", port(L2, 0x200, 16, false, 32, 2), port(L1, 0x300, 16, false, 32, 2)));

        ConfigList nl = routine(set, "NonlinInOut16");
        assertEquals(0x40, value(nl, "LUT_BASE"));
        // 32 × 2 = 64 elements.
        assertEquals(64, value(nl, "LOOP_SIZE"));
        assertEquals(dfm(1, DFM_SRC), value(nl, "IN_VEC_BASE"));
        assertEquals(0, value(nl, "INPUT_INC"));
        assertEquals(0x300, value(nl, "OUT_VEC_BASE")); // L1 output written directly
        assertEquals(1, value(nl, "OUTPUT_INC"));
        // Worked shifts: 5 − 3 = 2 on input and 4 − 2 = 2 on output.
        assertEquals(2, value(nl, "DELTA_SHIFT_IN_ML_NEG"));
        assertEquals(2, value(nl, "DELTA_SHIFT_OUT_ML_NEG"));
        List<ConfigList> in = engLists(set, 1);
        assertEquals(copyAddrV1(L2, 0x200), value(in.get(0), "SRC_ND_AGU_BASE_0_LOW"));
        // element mask 0x00FF -> low byte of every element (0x55555555), written complemented
        assertEquals(0xAAAA, value(in.get(1), "CORE_0_D_MANIP_BYTE_MASK_LOW"));
        // No sink copy: engine 0 has no lists.
        assertTrue(engLists(set, 0).isEmpty());
        registered("NonlinInOut16");
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void nonLinTypeAndWidthChooseTheRoutine(HwDescSystems chip) {
        chip(chip);
        EtensorDescriptor in8 = port(L1, 0x200, 8, false, 64);
        EtensorDescriptor out8 = port(L1, 0x300, 8, true, 64);

        ConfigList nl8 = routine(runV1(nonLin("Tanh", in8, out8)), "NonlinInOut8");
        // 8-bit input in L1 is still streamed.
        assertEquals(dfm(1, DFM_SRC), value(nl8, "INPUT_BASE")); // streamed whatever the bank
        // Worked values: 3 − 5 = -2, and -(4 − 2 − 1) = -1.
        assertEquals(3 - 5, value(nl8, "INPUT_DEXP"));
        assertEquals(-(4 - 2 - 1), value(nl8, "OUTPUT_DEXP"));
        assertEquals(0x7FFF, value(nl8, "RELU_THR"));

        ConfigList abs = routine(runV1(nonLin("Abs", in8, out8)), "Abs8bits");
        assertEquals(16, value(abs, "VACCU_SHIFT"));
        assertEquals(1, value(abs, "VQUANT_SHIFT"));

        // Exp has no 8-bit routine
        ConfigList exp = routine(runV1(nonLin("Exp", in8, out8)), "NonlinInOut16");
        // The 16-bit routine reads this L1 input at its raw base 0x200, unlike the 8-bit one.
        assertEquals(0x200, value(exp, "IN_VEC_BASE"));
        for (String name : List.of("NonlinInOut8", "Abs8bits", "NonlinInOut16")) {
            registered(name);
        }
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void yMultXStepsOverChannelsAndFlipsTheOutputCopy(HwDescSystems chip) {
        chip(chip);
        YMultXTdb box = new YMultXTdb("ymx");
        // X is a 4-element 16-bit mantissa at 0x10 with a 4-element 8-bit exponent at 0x20.
        box.setInPort(YMultXTdb.inputXPort, new EtensorDescriptor(Boxes.tensor(L1, 0x10, 16, false, 4),
                Boxes.tensor(L1, 0x20, 8, false, 4)));
        box.setInPort(YMultXTdb.inputYPort, port(L1, 0x100, 16, false, 8, 4));
        box.setOutPortData(YMultXTdb.outputPort, port(L2, 0x400, 16, true, 8, 4));
        // The channel dim is index 1 and the SIMD dim index 0.
        box.setParamData(YMultXTdb.chIdxParam, 1);
        box.setParamData(YMultXTdb.simdIdxParam, 0);

        EtdConfigSet set = runV1(box);
        ConfigList ymx = routine(set, "YMultX");
        assertEquals(0x100, value(ymx, "IFMAP_Y_BASE"));
        assertEquals(0x10, value(ymx, "IFMAP_X_BASE"));
        assertEquals(0x20, value(ymx, "IFMAP_X_EXP_BASE"));
        assertEquals(dfm(0, DFM_SNK), value(ymx, "OFMAP_BASE"));
        // 8 × 4 = 32 elements: 8 pixels by 4 channels.
        assertEquals(32, value(ymx, "LOOP_SIZE"));
        assertEquals(4, value(ymx, "NUM_OF_CHANNELS"));
        assertEquals(8, value(ymx, "NUM_OF_PIXELS"));
        assertEquals(0, value(ymx, "CHANNELS_IN_SIMD"));
        assertEquals(0x7fff, value(ymx, "RELU_THR")); // unsigned output
        // channel dim 1: the sink walks the channels innermost (4 with stride 8), then the pixels
        ConfigList out = engLists(set, 0).get(0);
        assertEquals(4, value(out, "SNK_ND_AGU_RPT_1"));
        assertEquals(8, value(out, "SNK_ND_AGU_INC_1"));
        assertEquals(8, value(out, "SNK_ND_AGU_RPT_2"));
        assertEquals(1, value(out, "SNK_ND_AGU_INC_2"));
        registered("YMultX");
    }

    // ---------------------------------------------------------------- batch norms

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void batchNormOptBroadcastsPerChannelOperands(HwDescSystems chip) {
        chip(chip);
        BatchNormOptTdb box = new BatchNormOptTdb("bno");
        // Input is 16 × 4; each per-channel operand is 1 × 4.
        box.setInPort("input", port(L2, 0x1000, 16, false, 16, 4));
        box.setInPort("gamma", port(L2, 0x2000, 16, false, 1, 4));
        box.setInPort("beta", port(L2, 0x2100, 16, false, 1, 4));
        box.setInPort("betaShift", port(L2, 0x2200, 16, false, 1, 4));
        box.setInPort("mulShift", port(L2, 0x2300, 16, false, 1, 4));
        box.setInPort("ststMlShift", port(L1, 0x80, 16, false, 1, 4));
        box.setOutPortData("output", port(L2, 0x3000, 16, false, 16, 4));

        EtdConfigSet set = runV1(box);
        ConfigList bn = routine(set, "BatchNormOpt");
        assertEquals(dfm(0, DFM_SRC), value(bn, "IFMAP_BASE"));
        assertEquals(dfm(1, DFM_SRC), value(bn, "GAMMA_BASE"));
        assertEquals(dfm(2, DFM_SRC), value(bn, "BETA_BASE"));
        // mulShift and betaShift share one source slot, 3.
        assertEquals(dfm(3, DFM_SRC), value(bn, "MUL_AND_BETA_SHIFT_BASE"));
        // ststMlShift lives in L1 and is read at its raw base.
        assertEquals(0x80, value(bn, "STST_ML_SHIFT_BASE"));
        assertEquals(dfm(0, DFM_SNK), value(bn, "OFMAP_BASE"));
        // 16 × 4 = 64 elements.
        assertEquals(64, value(bn, "LOOP_SIZE_L"));
        // gamma [1,4] over input [16,4]: repeated 16 times, then stepped over the 4 channels
        ConfigList gamma = engLists(set, 1).get(0);
        assertEquals(copyAddrV1(L2, 0x2000), value(gamma, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(0, value(gamma, "SRC_ND_AGU_INC_1"));
        assertEquals(16, value(gamma, "SRC_ND_AGU_RPT_1"));
        assertEquals(1, value(gamma, "SRC_ND_AGU_INC_2"));
        assertEquals(4, value(gamma, "SRC_ND_AGU_RPT_2"));
        // the stacked shifts: mulShift then betaShift (0x100 apart) innermost
        ConfigList shifts = engLists(set, 3).get(0);
        assertEquals(copyAddrV1(L2, 0x2300), value(shifts, "SRC_ND_AGU_BASE_0_LOW"));
        // The step goes from mulShift (0x2300) to betaShift (0x2200), so the increment is -0x100.
        assertEquals(0x2200 - 0x2300, value(shifts, "SRC_ND_AGU_INC_1"));
        assertEquals(2, value(shifts, "SRC_ND_AGU_RPT_1"));
        // The 2-value pair repeats 16 times, once per input element in dim 0.
        assertEquals(16, value(shifts, "SRC_ND_AGU_RPT_2"));
        List<ConfigList> inOut = engLists(set, 0);
        // Engine 0 carries both the input read and the output drain, in that order.
        assertEquals(copyAddrV1(L2, 0x1000), value(inOut.get(0), "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(copyAddrV1(L2, 0x3000), value(inOut.get(1), "SNK_ND_AGU_BASE_0_LOW"));
        registered("BatchNormOpt");
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void batchNorm16BitSplitsTheInputOverTwoEngines(HwDescSystems chip) {
        chip(chip);
        BatchNormTdb box = new BatchNormTdb("bn");
        box.setInPort("input", port(L2, 0x100, 16, false, 8, 6));
        // Gamma and beta each pair a 16-bit mantissa with an 8-bit exponent, all in L1 and read at
        // raw bases.
        box.setInPort("gamma", new EtensorDescriptor(Boxes.tensor(L1, 0x20, 16, false, 8), Boxes.tensor(L1, 0x30, 8, false, 8)));
        box.setInPort("beta", new EtensorDescriptor(Boxes.tensor(L1, 0x40, 16, false, 8), Boxes.tensor(L1, 0x50, 8, false, 8)));
        box.setOutPortData("output", port(L2, 0x400, 16, true, 8, 6));
        // A bound of 0 with an unsigned output gives 0x7fff.
        box.setParamData("reluThr", 0);
        box.setParamData("ifmapExp", 3);
        box.setParamData("ofmapExp", 8);

        EtdConfigSet set = runV1(box);
        ConfigList bn = routine(set, "BatchNorm");
        assertEquals(dfm(1, DFM_SRC), value(bn, "IFMAP0_BASE"));
        assertEquals(dfm(2, DFM_SRC), value(bn, "IFMAP1_BASE"));
        assertEquals(dfm(0, DFM_SNK), value(bn, "OFMAP_BASE"));
        assertEquals(0x20, value(bn, "ALPHA_BASE"));
        assertEquals(0x30, value(bn, "ALPHA_EXP_BASE"));
        assertEquals(0x40, value(bn, "BETA_BASE"));
        assertEquals(0x50, value(bn, "BETA_EXP_BASE"));
        // The loop size is 8, the length of dim 0.
        assertEquals(8, value(bn, "LOOP_SIZE_L"));
        // IN_EXP is ifmapExp unchanged.
        assertEquals(3, value(bn, "IN_EXP"));
        assertEquals(0x7fff, value(bn, "RELU_THR")); // unsigned output, no bound given
        assertEquals(3, value(bn, "QUANT_MODE_TYPE"));
        // Worked value: ofmapExp 8 − 1 = 7.
        assertEquals(8 - 1, value(bn, "VQUANT_SHIFT"));
        // dim 1 (6 rows of 8) split: even rows to engine 1, odd rows (one row further) to engine 2
        assertEquals(copyAddrV1(L2, 0x100), value(engLists(set, 1).get(0), "SRC_ND_AGU_BASE_0_LOW"));
        // The odd stream starts one row of 8 later, at 0x108.
        assertEquals(copyAddrV1(L2, 0x108), value(engLists(set, 2).get(0), "SRC_ND_AGU_BASE_0_LOW"));
        // Each stream steps two rows, 2 × 8 = 16, skipping the other engine's rows.
        assertEquals(16, value(engLists(set, 2).get(0), "SRC_ND_AGU_INC_2"));
        assertEquals(copyAddrV1(L2, 0x400), value(engLists(set, 0).get(0), "SNK_ND_AGU_BASE_0_LOW"));
        registered("BatchNorm");
    }
}
