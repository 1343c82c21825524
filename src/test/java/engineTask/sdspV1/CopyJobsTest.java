/*
 * Tests copy-style boxes by building each one from tensor descriptors, running it through runV1 on
 * the chip picked by chip(c), and checking the engine registers and SDSP routine parameters it
 * produces. The boxes covered are CopyEng, ConcatFirstSimdElement, Attach, DeAttach,
 * DuplicateElement, StrideSlice1d, Gather1D and UniteDim. Each test selects the chip first, then
 * builds ports with port or Boxes.tensor, runs the box, and reads results with last, value and
 * routine. The helpers on and base merge one engine's config lists and rebuild full AGU bases from
 * their 16-bit halves. Boxes.reset runs after every invocation, so no state carries from one
 * chip's run to the next.
 */
package engineTask.sdspV1;

import static engineTask.Boxes.chip;
import static engineTask.Boxes.last;
import static engineTask.Boxes.routines;
import static engineTask.Boxes.runV1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EnginesTigerCaracal;
import controlResources.common.IEngines;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.AttachTdb;
import dsp.etdmodel.boxes.ConcatFirstSimdElementTdb;
import dsp.etdmodel.boxes.CopyEngTdb;
import dsp.etdmodel.boxes.DeAttachTdb;
import dsp.etdmodel.boxes.DuplicateElementTdb;
import dsp.etdmodel.boxes.Gather1DTdb;
import dsp.etdmodel.boxes.StrideSlice1dTdb;
import dsp.etdmodel.boxes.UniteDimTdb;
import dsp.etdmodel.params.GeneralParams;

import engineTask.Boxes;

import hwDescManager.common.HwDescSystems;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import routine.acml.AcmlSdsp;

/** Copy jobs of engineTask.sdspV1, each run on CARACAL and TIGER. */
class CopyJobsTest {

    private static final MemBankNames L2 = MemBankNames.L2;
    private static final MemBankNames L1A = MemBankNames.L1_SDSPA;
    /**
     * The assertions expect an L1A sink base to be this offset plus the tensor's own base, e.g.
     * 0x100000 + 0x40 = 0x100040.
     */
    private static final int L1A_START = 0x100000; // L1_SDSPA in the copy address space
    /**
     * Routine parameters are checked against these addresses: TransposeSlice and Gather write to
     * DFM_A0_SNK, DuplicateFirstElement reads from DFM_A0_SRC, and Gather reads its indexes from
     * DFM_A1_SRC.
     */
    private static final int DFM_A0_SRC = 0x6000, DFM_A0_SNK = 0x6080, DFM_A1_SRC = 0x6100; // engine DFM windows
    /**
     * A0 is the engine that mantissa copies, first copies and sink streams land on; A1 carries the
     * second copy or the index stream.
     */
    private static final IEngines A0 = EnginesTigerCaracal.SDMA_A0, A1 = EnginesTigerCaracal.SDMA_A1;

    @AfterEach
    void reset() {
        // Runs after each parameterized invocation, so whatever chip and routine state Boxes holds
        // is cleared before the other chip runs.
        Boxes.reset();
    }

    /** Mantissa plus an exponent in the VIRTUAL bank (not copied). */
    private static EtensorDescriptor port(MemBankNames bank, int base, int bits, int... dims) {
        // The exponent is always a single 8-bit element at VIRTUAL address 0, so only the mantissa
        // dims vary; port(L2, 0x100, 8, 16, 13) gives a 16x13 mantissa.
        return new EtensorDescriptor(Boxes.tensor(bank, base, bits, false, dims),
                Boxes.tensor(MemBankNames.VIRTUAL, 0, 8, false, 1));
    }

    /** All configs written to engine e, in order, as one list. */
    private static ConfigList on(EtdConfigSet set, IEngines e) {
        // A box may spread one engine's configs over several commands; merging them in order lets
        // last read the final value written to engine e.
        ConfigList all = new ConfigList(null, e);
        Boxes.lists(set).stream().filter(l -> l.getEngAlloc() == e).forEach(all::add);
        return all;
    }

    /** Full AGU base 0 of side "SRC" or "SNK", from its LOW and HIGH halves. */
    private static int base(ConfigList list, String side) {
        // Shift binds tighter than OR, so HIGH is moved up 16 bits before LOW is merged in;
        // 0x100040 comes back from HIGH 0x10 and LOW 0x40.
        return last(list, side + "_ND_AGU_BASE_0_LOW") | last(list, side + "_ND_AGU_BASE_0_HIGH") << 16;
    }

    private static CopyEngTdb copy(EtensorDescriptor in, EtensorDescriptor out) {
        // Builds the plain copy box that several tests reuse, with the input port and output port
        // data set and nothing else.
        CopyEngTdb box = new CopyEngTdb("copy");
        box.setInPort(CopyEngTdb.inPort, in);
        box.setOutPortData(CopyEngTdb.outPort, out);
        return box;
    }

    // ---------------------------------------------------------------- CopyEng

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void copyEngCopiesMantissaAndExponentOnOneEngine(HwDescSystems c) {
        // Selects the chip before any box is built or run, since runV1 reads the configuration for
        // that chip.
        chip(c);
        // 8x4 16-bit mantissa at L2 0x100 with a 1x4 8-bit exponent at 0x500; the output mirrors
        // it in L1A at 0x40 and 0x80.
        EtensorDescriptor in = new EtensorDescriptor(Boxes.tensor(L2, 0x100, 16, false, 8, 4),
                Boxes.tensor(L2, 0x500, 8, false, 1, 4));
        EtensorDescriptor out = new EtensorDescriptor(Boxes.tensor(L1A, 0x40, 16, false, 8, 4),
                Boxes.tensor(L1A, 0x80, 8, false, 1, 4));
        EtdConfigSet set = runV1(copy(in, out));

        assertEquals("COPYENG", set.getEtdName());
        // Mantissa and exponent each get their own command, read back below as lists 0 and 1.
        assertEquals(2, set.getCommands().size());
        ConfigList mant = Boxes.lists(set).get(0);
        ConfigList exp = Boxes.lists(set).get(1);
        assertEquals(A0, mant.getEngAlloc());
        // the dense 8x4 mantissa is one run of 32; the exponent drops its unit dim: a run of 4
        assertEquals(32, last(mant, "SRC_ND_AGU_RPT_1"));
        assertEquals(1, last(mant, "SRC_ND_AGU_INC_1"));
        // A zero second repeat shows the whole tensor was folded into dim 1.
        assertEquals(0, last(mant, "SRC_ND_AGU_RPT_2"));
        assertEquals(32, last(mant, "SNK_ND_AGU_RPT_1"));
        assertEquals(0x100, base(mant, "SRC"));
        // The L1A sink is addressed through the copy address space: 0x100000 + 0x40.
        assertEquals(L1A_START + 0x40, base(mant, "SNK"));
        assertEquals(4, last(exp, "SRC_ND_AGU_RPT_1"));
        assertEquals(0x500, base(exp, "SRC"));
        assertEquals(L1A_START + 0x80, base(exp, "SNK"));
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void copyEngSlicesATensorTooLongForOneAguPattern(HwDescSystems c) {
        chip(c);
        // dim 0 of 20000 exceeds the AGU repeat limit: two slices of 10000, one command each
        EtdConfigSet set = runV1(copy(port(L2, 0, 16, 20000, 2), port(L2, 0x20000, 16, 20000, 2)));

        assertEquals(2, set.getCommands().size());
        for (int s = 0; s < 2; s++) {
            // Each slice is its own command, and its first config list holds the AGU settings.
            ConfigList slice = set.getCommands().get(s).getEngCfgList().get(0);
            assertEquals(10000, last(slice, "SRC_ND_AGU_RPT_1"));
            assertEquals(2, last(slice, "SRC_ND_AGU_RPT_2"));
            // The dim-2 step stays the full row length of 20000 even though each slice covers only
            // 10000 elements, so rows keep their original pitch.
            assertEquals(20000, last(slice, "SRC_ND_AGU_INC_2"));
            assertEquals(s * 10000, base(slice, "SRC"));
            // Slice 1 writes at 0x20000 + 10000 = 0x22710, matching its source offset.
            assertEquals(0x20000 + s * 10000, base(slice, "SNK"));
        }
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void copyEngSplitsAnL2CopyOverFourEnginesAlongTheParallelDim(HwDescSystems c) {
        chip(c);
        CopyEngTdb box = copy(port(L2, 0x100, 8, 16, 13), port(L2, 0x900, 8, 16, 13));
        // Marks dim 1 (the 13 rows) as the dim split across engines, on both the source and the
        // sink side.
        box.setParamData("parallelEngSrcDims", List.of(1));
        box.setParamData("parallelEngSnkDims", List.of(1));
        EtdConfigSet set = runV1(box);

        // 13 rows do not divide: engines 0-2 take 3 rows (48 words), engine 3 the last 4 rows
        assertEquals(1, set.getCommands().size());
        for (int i = 0; i < 4; i++) {
            ConfigList eng = on(set, EtdBox.getEng(i));
            // Rows are 16 words, so 3 rows give 48 and the remaining 13 - 9 = 4 rows give 64.
            assertEquals(i < 3 ? 48 : 64, last(eng, "SRC_ND_AGU_RPT_1"));
            // Engine i starts i * 48 words in; engine 3 reads from 0x100 + 144 = 0x190 even though
            // it takes the longer share.
            assertEquals(0x100 + i * 48, base(eng, "SRC"));
            assertEquals(0x900 + i * 48, base(eng, "SNK"));
        }
    }

    // ---------------------------------------------------------------- TransposeSlice / ConcatFirstSimdElement

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void transposeSliceStreamsFirstLanesOfL1aVectorsToL2(HwDescSystems c) {
        chip(c);
        // Ten 16-bit vectors in L1A at 0x20, reduced to a 3-element output in L2.
        CopyEngTdb box = copy(port(L1A, 0x20, 16, 10, 3), port(L2, 0x700, 16, 3));
        // The interleaver flag on an L1A-to-L2 copy is what selects TransposeSlice instead of a
        // plain copy.
        box.setParamData("interleaverFlag", true);
        EtdConfigSet set = runV1(box);

        ConfigList r = Boxes.routine(set, "TransposeSlice");
        assertTrue(AcmlSdsp.getSdspA().isExist("TransposeSlice"));
        // 3 output vectors times 16 SIMD lanes = 48.
        assertEquals(3 * 16, Boxes.value(r, "LOOP_SIZE_PTR"));
        assertEquals(0x20, Boxes.value(r, "IN_VEC_ADDR_PTR"));
        assertEquals(DFM_A0_SNK, Boxes.value(r, "OUT_VEC_ADDR_PTR"));
        // Equals the SIMD width minus one: 16 - 1 here, and 32 - 1 for 8-bit data in the next
        // test.
        assertEquals(15, Boxes.value(r, "NUM_OF_DIS_OUT_PTR"));
        assertEquals(10, Boxes.value(r, "NUM_OF_ELEMENTS"));
        // 10 elements padded up to a multiple of the 16-lane SIMD.
        assertEquals(16, Boxes.value(r, "NUM_OF_ELEMENTS_PAD"));
        assertEquals(1, Boxes.value(r, "MODE_TYPE"));
        assertEquals(16, Boxes.value(r, "SIMD"));
        ConfigList snk = on(set, A0);
        assertEquals(0x700, base(snk, "SNK"));
        assertEquals(3, last(snk, "SNK_ND_AGU_RPT_1"));
        // Engine A0 drains the routine's DFM output as a flow of 3 elements into L2 at 0x700.
        assertEquals(3, last(snk, "CPA_SRC_FLOW_SIZE"));
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void concatFirstSimdElementRunsTransposeSlice(HwDescSystems c) {
        chip(c);
        ConcatFirstSimdElementTdb box = new ConcatFirstSimdElementTdb("concat");
        box.setInPort(ConcatFirstSimdElementTdb.inPort,
                new EtensorDescriptor(Boxes.tensor(L1A, 0x60, 8, true, 40, 2)));
        box.setOutPortData(ConcatFirstSimdElementTdb.outPort, port(L2, 0x300, 8, 2, 2));
        EtdConfigSet set = runV1(box);

        ConfigList r = Boxes.routine(set, "TransposeSlice");
        assertTrue(AcmlSdsp.getSdspA().isExist("TransposeSlice"));
        // 2x2 = 4 outputs times 32 lanes for 8-bit data.
        assertEquals(4 * 32, Boxes.value(r, "LOOP_SIZE_PTR"));
        assertEquals(0x60, Boxes.value(r, "IN_VEC_ADDR_PTR"));
        assertEquals(DFM_A0_SNK, Boxes.value(r, "OUT_VEC_ADDR_PTR"));
        assertEquals(31, Boxes.value(r, "NUM_OF_DIS_OUT_PTR"));
        assertEquals(40, Boxes.value(r, "NUM_OF_ELEMENTS"));
        // 40 elements padded up to the next multiple of 32.
        assertEquals(64, Boxes.value(r, "NUM_OF_ELEMENTS_PAD"));
        assertEquals(3, Boxes.value(r, "MODE_TYPE")); // unsigned 8-bit
        ConfigList snk = on(set, A0);
        assertEquals(0x300, base(snk, "SNK"));
        // The sink flow size equals the 2x2 = 4 output elements.
        assertEquals(4, last(snk, "CPA_SRC_FLOW_SIZE"));
    }

    // ---------------------------------------------------------------- Attach / DeAttach

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void attachWritesSecondAfterFirstWithOverlapLaneOnItsOwnEngine(HwDescSystems c) {
        chip(c);
        AttachTdb box = new AttachTdb("attach");
        // Rows are 4 elements: first has 5 rows and second has 3, so the 8-row output holds both.
        box.setInPort("first", port(L2, 0x000, 8, 4, 5));
        box.setInPort("second", port(L2, 0x100, 8, 4, 3));
        box.setOutPortData("output", port(L2, 0x400, 8, 4, 8));
        // Joins along dim 1, with an overlap of one row and the second input's mantissa shifted by
        // 2.
        box.setParamData(AttachTdb.dimIdx, 1);
        box.setParamData(AttachTdb.overlap, 1);
        box.setParamData(AttachTdb.secondMantShift, 2);
        box.setParamData(AttachTdb.afterPad1st, List.of(0, 0));
        box.setParamData(AttachTdb.afterPad2nd, List.of(0, 0));
        box.setParamData(GeneralParams.unsigned2Signed, false);
        EtdConfigSet set = runV1(box);

        // Both copies share one command, each on its own engine.
        assertEquals(1, set.getCommands().size());
        // copy 1: all of second from row 4 (the last row of first), only the top lane enabled
        ConfigList c1 = on(set, A0);
        assertEquals(0x100, base(c1, "SRC"));
        assertEquals(3, last(c1, "SRC_ND_AGU_RPT_2"));
        // 0x400 + 16 = 0x410, output row 4, where second starts because of the overlap of 1.
        assertEquals(0x400 + 4 * 4, base(c1, "SNK"));
        assertEquals(3, last(c1, "SNK_ND_AGU_RPT_2"));
        assertEquals(31, last(c1, "CORE_0_CYC_SHFT"));
        // The secondMantShift parameter of 2 reaches the data shift register unchanged.
        assertEquals(2, last(c1, "CORE_0_D_MANIP_DATA_SHFT"));
        assertEquals(0x8000, last(c1, "SNK_WEM_HIGH"));
        // Together the halves form the 32-bit mask 0x80000000, a single lane.
        assertEquals(0, last(c1, "SNK_WEM_LOW"));
        // copy 2: the 8 - 5 = 3 rows after first, every lane but the top one
        ConfigList c2 = on(set, A1);
        assertEquals(0x100, base(c2, "SRC"));
        // 0x400 + 20 = 0x414, the first row past first's 5 rows.
        assertEquals(0x400 + 5 * 4, base(c2, "SNK"));
        assertEquals(3, last(c2, "SNK_ND_AGU_RPT_2"));
        assertEquals(0x7FFF, last(c2, "SNK_WEM_HIGH"));
        // 0x7FFFFFFF is the exact complement of copy 1's mask, so each lane is written by exactly
        // one engine.
        assertEquals(0xFFFF, last(c2, "SNK_WEM_LOW"));
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void deAttachCopiesTheSliceTwiceWithComplementLaneMasks(HwDescSystems c) {
        chip(c);
        DeAttachTdb box = new DeAttachTdb("deattach");
        // 10x4 input sliced from offset (2, 1) with steps (1, 10) and lengths (6, 2), with one row
        // of after-pad on dim 1 and an overlap of 1.
        box.setInPort("input", port(L2, 0x100, 8, 10, 4));
        box.setOutPortData("output", port(L2, 0x800, 8, 5, 3));
        box.setParamData("sliceOffset", List.of(2, 1));
        box.setParamData("sliceInc", List.of(1, 10));
        box.setParamData("sliceLength", List.of(6, 2));
        box.setParamData(DeAttachTdb.addZpBefore, List.of(0, 0));
        box.setParamData(DeAttachTdb.addZpAfter, List.of(0, 1));
        box.setParamData(DeAttachTdb.overlap, 1);
        EtdConfigSet set = runV1(box);

        assertEquals(1, set.getCommands().size());
        ConfigList c1 = on(set, A0);
        assertEquals(0x100, base(c1, "SRC"));
        assertEquals(2, last(c1, "SRC_ND_AGU_OFST_1"));
        // The per-dim slice offsets pass straight into the AGU offsets.
        assertEquals(1, last(c1, "SRC_ND_AGU_OFST_2"));
        assertEquals(6 - 1, last(c1, "SRC_ND_AGU_RPT_1")); // the overlap spans 6 vectors for 5 outputs
        assertEquals(2, last(c1, "SRC_ND_AGU_RPT_2"));
        // The dim-1 slice step of 10 becomes the source increment.
        assertEquals(10, last(c1, "SRC_ND_AGU_INC_2"));
        // the after-pad of dim 1 trims the output to 3 - 1 = 2 rows
        assertEquals(0x800, base(c1, "SNK"));
        assertEquals(2, last(c1, "SNK_ND_AGU_RPT_2"));
        assertEquals(1, last(c1, "CORE_0_CYC_SHFT"));
        assertEquals(1, last(c1, "SNK_WEM_LOW"));
        // Copy 1's mask is 0x00000001; copy 2 below uses 0xFFFFFFFE, its complement.
        assertEquals(0, last(c1, "SNK_WEM_HIGH"));
        // copy 2 reads one element further along dim 0, into the other lanes
        ConfigList c2 = on(set, A1);
        // The offset rises from 2 to 3 because of the overlap shift.
        assertEquals(3, last(c2, "SRC_ND_AGU_OFST_1"));
        assertEquals(0xFFFE, last(c2, "SNK_WEM_LOW"));
        assertEquals(0xFFFF, last(c2, "SNK_WEM_HIGH"));
    }

    // ---------------------------------------------------------------- DuplicateElement

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void duplicateElementRunsForMantissaAndVectorExponent(HwDescSystems c) {
        chip(c);
        DuplicateElementTdb box = new DuplicateElementTdb("dup");
        // 4x8 16-bit mantissa with a 1x8 exponent, copied from L2 to L1A.
        box.setInPort(DuplicateElementTdb.inPort, new EtensorDescriptor(Boxes.tensor(L2, 0x200, 16, false, 4, 8),
                Boxes.tensor(L2, 0x600, 8, false, 1, 8)));
        box.setOutPortData(DuplicateElementTdb.outPort, new EtensorDescriptor(Boxes.tensor(L1A, 0x300, 16, false, 4, 8),
                Boxes.tensor(L1A, 0x700, 8, false, 1, 8)));
        box.setParamData(DuplicateElementTdb.vectorExponentIndicator, 2);
        box.setParamData(DuplicateElementTdb.simdBroadcastIndicator, 2);
        EtdConfigSet set = runV1(box);

        assertTrue(AcmlSdsp.getSdspA().isExist("DuplicateFirstElement"));
        // One command for the mantissa and one for the exponent, in that order, matching the rows
        // of expect.
        assertEquals(2, set.getCommands().size());
        List<ConfigList> r = routines(set, "DuplicateFirstElement");
        int[][] expect = {{32, 1, 0x300, 0x200}, {8, 0, 0x700, 0x600}}; // loop, mode, out, dfm source base
        for (int k = 0; k < 2; k++) {
            // Both runs read their input from the same DFM window.
            assertEquals(DFM_A0_SRC, Boxes.value(r.get(k), "IN_BASE"));
            // The loop covers every element: 4 * 8 = 32 for the mantissa and 8 for the exponent.
            assertEquals(expect[k][0], Boxes.value(r.get(k), "LOOP_SIZE"));
            assertEquals(expect[k][1], Boxes.value(r.get(k), "INOUT_MODE_TYPE"));
            assertEquals(expect[k][2], Boxes.value(r.get(k), "OUT_BASE"));
            // In each command, config list 1 is the engine streaming the source into DFM.
            ConfigList src = set.getCommands().get(k).getEngCfgList().get(1);
            assertEquals(expect[k][3], base(src, "SRC"));
            assertEquals(expect[k][0], last(src, "SRC_ND_AGU_RPT_1"));
        }
    }

    // ---------------------------------------------------------------- StridedSlice1D

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void stridedSliceCopiesEachLaneOnItsOwnEngineUnderALaneMask(HwDescSystems c) {
        chip(c);
        StrideSlice1dTdb box = new StrideSlice1dTdb("ss");
        // A 20-vector 16-bit input sliced from offset 3 in steps of 2 over 64 elements, giving 4
        // output vectors.
        box.setInPort(StrideSlice1dTdb.inPort, port(L2, 0x1000, 16, 20));
        box.setOutPortData(StrideSlice1dTdb.outPort, port(L2, 0x2000, 16, 4));
        box.setParamData("sliceOffset", List.of(3));
        box.setParamData("sliceInc", List.of(2));
        box.setParamData("sliceLength", List.of(64));
        EtdConfigSet set = runV1(box);

        // 16 lanes in 4 commands of 4 engines, each command queued once;
        // lane 7 (command 1, engine 3) takes elements 17, 49, 81, 113:
        // vector 1 on, every 2nd vector, from lane 1 of each (rotate 7 - 1 lanes of 2 bytes)
        assertEquals(4, set.getCommands().size());
        // Collects only engine 3's configs within command 1, which is lane 7.
        ConfigList lane7 = new ConfigList(null);
        set.getCommands().get(1).getEngCfgList().stream().filter(l -> l.getEngAlloc() == EtdBox.getEng(3))
                .forEach(lane7::add);
        assertEquals(0x1001, base(lane7, "SRC"));
        assertEquals(4, last(lane7, "SRC_ND_AGU_RPT_1"));
        // The axis-0 multiplier matches the slice step of 2.
        assertEquals(2, last(lane7, "ZPAD_MULT_AXIS_0"));
        // 12 bytes = (7 - 1) lanes * 2 bytes.
        assertEquals(12, last(lane7, "CORE_0_CYC_SHFT"));
        // Only bits 14 and 15 of the low half are set.
        assertEquals(0xC000, last(lane7, "SNK_WEM_LOW"));
        assertEquals(0x2000, base(lane7, "SNK"));
        assertEquals(4, last(lane7, "SNK_ND_AGU_RPT_1"));
    }

    // ---------------------------------------------------------------- Gather1D

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void gather8BitRunsGatherWithIndexesAndOutputThroughDfm(HwDescSystems c) {
        chip(c);
        // 8-bit data with 32-bit indexes over 20 elements.
        EtdConfigSet set = runV1(gather(8, 32, 20));

        ConfigList r = Boxes.routine(set, "Gather");
        assertTrue(AcmlSdsp.getSdspA().isExist("Gather"));
        assertEquals(0x40, Boxes.value(r, "IFMAP_BASE"));
        // 4 input vectors of 32 lanes, less one: 127.
        assertEquals(4 * 32 - 1, Boxes.value(r, "IFMAP_LENGTH"));
        assertEquals(DFM_A1_SRC, Boxes.value(r, "INDEXES_BASE"));
        assertEquals(DFM_A0_SNK, Boxes.value(r, "OFMAP_BASE"));
        assertEquals(20, Boxes.value(r, "LOOP_SIZE"));
        assertEquals(1, Boxes.value(r, "OUTPUT_PREDICATE")); // ceil(20 / 32)
        assertEquals(3, Boxes.value(r, "IN_INDEX_PREDICATE")); // ceil(20 / 8 indexes per vector)
        // Engine A1 streams the 3 index vectors from L2 0x300 into the indexes DFM window.
        assertEquals(0x300, base(on(set, A1), "SRC"));
        assertEquals(3, last(on(set, A1), "SRC_ND_AGU_RPT_1"));
        // Engine A0 writes the gathered output from DFM to L2 0x400.
        assertEquals(0x400, base(on(set, A0), "SNK"));
    }

    /**
     * bits sets both the input and output widths, so the same builder serves both Gather variants;
     * idxBits sets only the index width.
     */
    private static Gather1DTdb gather(int bits, int idxBits, int n) {
        Gather1DTdb box = new Gather1DTdb("gather");
        box.setInPort("inputSlice", port(L1A, 0x40, bits, 4));
        box.setInPort("indicesSlice", port(L2, 0x300, idxBits, 3));
        box.setOutPortData("output", port(L2, 0x400, bits, 1));
        box.setParamData("numOfElems", n);
        return box;
    }

    // ---------------------------------------------------------------- UniteDim

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void uniteDimIsStructuralAndConfiguresNothing(HwDescSystems c) {
        chip(c);
        UniteDimTdb box = new UniteDimTdb("unite");
        box.setInPort("in", port(L2, 0x100, 8, 4, 2));
        box.setOutPortData("out", port(L2, 0x100, 8, 8));
        // Tdb2Etd has no mapping for this box, so the test builds UniteDimEtd directly.
        assertFalse(Tdb2Etd.isExist(box));
        EtdConfigSet set = new UniteDimEtd(box).getConfiguration();
        // The 4x2 to 8 reshape at the same base needs no commands.
        assertTrue(set.getCommands().isEmpty());
        assertEquals("UniteDimEtd", set.getEtdName());
    }

    // ---------------------------------------------------------------- branches

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void onlyAnInterleavedCopyFromL1aToL2BecomesTransposeSlice(HwDescSystems c) {
        chip(c);
        CopyEngTdb l1aToL2 = copy(port(L1A, 0x20, 8, 4), port(L2, 0x100, 8, 4));
        // Without the interleaver flag the same L1A-to-L2 box maps to a plain copy.
        assertInstanceOf(CopyEngEtd.class, Tdb2Etd.calc(l1aToL2)); // not interleaved
        l1aToL2.setParamData("interleaverFlag", true);
        assertInstanceOf(TransposeSliceEtd.class, Tdb2Etd.calc(l1aToL2));

        // interleaved between other banks: a plain copy that programs the interleaver
        CopyEngTdb l2ToL1a = copy(port(L2, 0x100, 8, 4), port(L1A, 0x20, 8, 4));
        l2ToL1a.setParamData("interleaverFlag", true);
        l2ToL1a.setParamData("interleaverType", 3);
        l2ToL1a.setParamData("interleaverMaskIn", 0x00FF00FF);
        // Calls getConfiguration on the mapped box directly rather than through runV1.
        EtdBox<?> etd = (EtdBox<?>) Tdb2Etd.calc(l2ToL1a);
        assertInstanceOf(CopyEngEtd.class, etd);
        ConfigList cfg = on(etd.getConfiguration(), A0);
        assertEquals(3, last(cfg, "CORE_0_INTLV_CFG"));
        assertEquals(0x00FF, last(cfg, "CORE_0_INTLV_MASK_IN_LOW"));
        // The 32-bit mask in is split into 16-bit halves, each 0x00FF here.
        assertEquals(0x00FF, last(cfg, "CORE_0_INTLV_MASK_IN_HIGH"));
        // The L1A sink again carries the copy-space offset: 0x100000 + 0x20.
        assertEquals(L1A_START + 0x20, base(cfg, "SNK"));
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void gather16BitRunsTheGatherNewDriver(HwDescSystems c) {
        chip(c);
        // 16-bit data with 16-bit indexes selects GatherNew instead of Gather.
        EtdConfigSet set = runV1(gather(16, 16, 20));

        ConfigList r = Boxes.routine(set, "GatherNew");
        assertTrue(AcmlSdsp.getSdspA().isExist("GatherNew"));
        // Only one of the two Gather routines is configured.
        assertTrue(routines(set, "Gather").isEmpty());
        assertEquals(0x40, Boxes.value(r, "IFMAP_BASE"));
        // 4 vectors of 16 lanes, less one: 63.
        assertEquals(4 * 16 - 1, Boxes.value(r, "IFMAP_LENGTH"));
        assertEquals(DFM_A1_SRC, Boxes.value(r, "INDEXES_BASE"));
        assertEquals(DFM_A0_SNK, Boxes.value(r, "OFMAP_BASE"));
        assertEquals(20, Boxes.value(r, "LOOP_SIZE"));
        assertEquals(2, Boxes.value(r, "OUTPUT_PREDICATE")); // ceil(20 / 16)
        // 16 indexes per vector, so ceil(20 / 16) = 2.
        assertEquals(2, Boxes.value(r, "IN_INDEX_PREDICATE"));
    }
}
