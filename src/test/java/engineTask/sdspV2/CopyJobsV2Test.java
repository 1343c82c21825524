/*
 * Checks that LYNX copy-type boxes turn into the expected commands, SDMA registers and routine
 * fields. The boxes cover plain copies, transposes, attach and de-attach, strided slices, gathers,
 * element duplication, SCPU exploration copies and ISP format conversions. Most tests run a box
 * through Boxes.runV2 and read it back with reg, which returns the last value a command wrote to a
 * register on one engine. Many jobs pass data through DFM windows, where one engine fills a window
 * that a routine reads or copies out a window a routine wrote. Expected routine pointers therefore
 * equal Boxes.dfm addresses. The last tests check which Etd form the converter picks and how
 * hybrid LYNX registers routines.
 */
package engineTask.sdspV2;

import static engineTask.Boxes.dfm;
import static engineTask.Boxes.port;
import static engineTask.Boxes.routine;
import static engineTask.Boxes.runV2;
import static engineTask.Boxes.tensor;
import static engineTask.Boxes.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cfgModel.Command;
import cfgModel.Config;
import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities.CopyType;
import controlResources.common.EnginesCommon;
import controlResources.common.IEngines;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.AttachTdb;
import dsp.etdmodel.boxes.ConcatFirstSimdElementTdb;
import dsp.etdmodel.boxes.CopyEngTdb;
import dsp.etdmodel.boxes.DeAttachTdb;
import dsp.etdmodel.boxes.DuplicateElementTdb;
import dsp.etdmodel.boxes.ExplorationTdb;
import dsp.etdmodel.boxes.Gather1DTdb;
import dsp.etdmodel.boxes.IspFormatTdb;
import dsp.etdmodel.boxes.StrideSlice1dTdb;
import dsp.etdmodel.boxes.UniteDimTdb;
import dsp.etdmodel.params.GeneralParams;

import engineTask.Boxes;

import hwDescManager.common.HwDescSystems;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lynxWorkInProcess.WorkInProcess;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import routine.acml.AcmlFunc;
import routine.acml.AcmlSdsp;

import utils.RoutineDriver;

/** LYNX copy jobs: SDMA copies, transposes, (de)attach, slices, gathers, SCPU copies and ISP formats. */
class CopyJobsV2Test {
    private static final MemBankNames L2 = MemBankNames.L2, L1A = MemBankNames.L1_SDSPA;
    /**
     * Engines 0 to 2 of the box's engine slots; engine 3 is fetched inline where needed.
     */
    private static final IEngines A0 = EtdBox.getEng(0), A1 = EtdBox.getEng(1), A2 = EtdBox.getEng(2);
    /**
     * Expected cycles are checked as this overhead plus the number of elements moved, for example
     * OVERHEAD + 128 for a 32x4 copy.
     */
    private static final int OVERHEAD = RoutineDriver.defaultOverhead;

    @BeforeEach
    void lynx() {
        Boxes.chip(HwDescSystems.LYNX);
    }

    @AfterEach
    void reset() {
        Boxes.reset();
    }

    /** The value last written to reg on eng in the command (a later write overrides an earlier one). */
    private static int reg(Command c, IEngines eng, String reg) {
        // Walks every config list of the command that belongs to eng. The ternary keeps v unless
        // the address name matches, so the last matching write wins. assertNotNull fails with the
        // register and engine name when nothing wrote it, instead of a NullPointerException on
        // unboxing.
        Integer v = null;
        for (ConfigList l : c.getEngCfgList()) {
            if (l.getEngAlloc() == eng) {
                for (Config cfg : l.getCfgList()) {
                    v = reg.equals(cfg.addrStr) ? Integer.valueOf(cfg.value) : v;
                }
            }
        }
        assertNotNull(v, reg + " on " + eng);
        return v;
    }

    private static Command cmd(EtdConfigSet set, int i) {
        // Commands are indexed in the order the job queued them.
        return set.getCommands().get(i);
    }

    /** A mantissa with an exponent of one element per dim-1 row, both in bank. */
    private static EtensorDescriptor withExp(MemBankNames bank, int base, int expBase, int d0, int d1) {
        // The exponent tensor is 1 x d1, one 8-bit exponent per row. For example, withExp(L2, 100,
        // 900, 32, 4) places a 32x4 mantissa at 100 and 4 exponents at 900.
        return new EtensorDescriptor(tensor(bank, base, 8, false, d0, d1), tensor(bank, expBase, 8, false, 1, d1));
    }

    /**
     * Sets only the two ports; tests add params such as interleaverFlag or the parallel-engine
     * lists afterwards.
     */
    private static CopyEngTdb copyBox(EtensorDescriptor in, EtensorDescriptor out) {
        CopyEngTdb box = new CopyEngTdb("copy");
        box.setInPort(CopyEngTdb.inPort, in);
        box.setOutPortData(CopyEngTdb.outPort, out);
        return box;
    }

    private static IspFormatTdb ispBox(String mode, EtensorDescriptor ifmap) {
        IspFormatTdb box = new IspFormatTdb("isp");
        box.setInPort(IspFormatTdb.ifmapPort, ifmap);
        // Every ISP test writes to the same output: a 16-bit 128x4x4 tensor at L2 word 10000.
        box.setOutPortData(IspFormatTdb.outputPort, port(L2, 10000, 16, 128, 4, 4));
        box.setParamData(IspFormatTdb.ispModeParam, mode);
        return box;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    void copyEngCopiesMantissaThenExponent() {
        CopyEngTdb box = copyBox(withExp(L2, 100, 900, 32, 4), withExp(L2, 1000, 1900, 32, 4));
        // assertSame on the class requires exactly CopyEngEtd, not the transpose form or a
        // subclass.
        assertSame(CopyEngEtd.class, Tdb2Etd.calc(box).getClass());
        EtdConfigSet set = runV2(box);

        assertEquals(2, set.getCommands().size());
        Command mant = cmd(set, 0), exp = cmd(set, 1);
        // the dense 32x4 mantissa is walked as one run of 128; bases are byte addresses in L2
        assertEquals(32 * 4, reg(mant, A0, "SRC_ND_AGU_RPT_1"));
        assertEquals(32 * 4, reg(mant, A0, "SNK_ND_AGU_RPT_1"));
        // The copy engine takes L2 word addresses shifted left by 2, so word 100 becomes 400.
        assertEquals(100 << 2, reg(mant, A0, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(1000 << 2, reg(mant, A0, "SNK_ND_AGU_BASE_0_LOW"));
        // The mantissa command costs 32*4 = 128 elements; the exponent command below costs 4.
        assertEquals(OVERHEAD + 128, mant.getExpectedCycles());
        assertEquals(4, reg(exp, A0, "SRC_ND_AGU_RPT_1"));
        assertEquals(900 << 2, reg(exp, A0, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(1900 << 2, reg(exp, A0, "SNK_ND_AGU_BASE_0_LOW"));
        assertEquals(OVERHEAD + 4, exp.getExpectedCycles());

        // split over two engines along dim 1, with a sink AGU
        box.setParamData("parallelEngSrcDims", List.of(1));
        box.setParamData("parallelEngSnkDims", List.of(1));
        box.setParamData("aguSnkFlag", true);
        box.setParamData("offsetSnk", List.of(0, 0));
        box.setParamData("incSnk", List.of(1, 32));
        box.setParamData("lengthSnk", List.of(32, 4));
        set = runV2(box);
        // each tile writes 2 of the 4 rows; the exponent copy after them gets the whole sink pattern
        assertEquals(2, reg(cmd(set, 0), A1, "SNK_ND_AGU_RPT_2"));
        assertEquals((1000 + 2 * 32) << 2, reg(cmd(set, 0), A1, "SNK_ND_AGU_BASE_0_LOW"));
        assertEquals(4, reg(cmd(set, 1), A0, "SNK_ND_AGU_RPT_2"));
    }

    @Test
    void transposeSliceRunsRoutineIntoDfmAndCopiesOut() {
        // A 20x3 16-bit slice in L1A at word 64 becomes 3 outputs in L2 at 2000. interleaverFlag
        // with this L1A-to-L2 pair selects the TransposeSlice form.
        CopyEngTdb box = copyBox(port(L1A, 64, 16, 20, 3), port(L2, 2000, 16, 3));
        box.setParamData("interleaverFlag", true);
        EtdConfigSet set = runV2(box);

        ConfigList r = routine(set, "TransposeSlice");
        int dfmSnk = dfm(A0, CopyType.DFM_SNK);
        // 3 rows times 16 lanes gives 48. NUM_OF_DIS_OUT 15 is 16 lanes minus 1, and 20 elements
        // pad to 32.
        assertEquals(3 * 16, value(r, "LOOP_SIZE_PTR"));
        assertEquals(64, value(r, "IN_VEC_ADDR_PTR"));
        assertEquals(dfmSnk, value(r, "OUT_VEC_ADDR_PTR"));
        assertEquals(15, value(r, "NUM_OF_DIS_OUT_PTR"));
        assertEquals(20, value(r, "NUM_OF_ELEMENTS"));
        // Here 20 pads to 32, and in the concat test 40 pads to 64; both fit rounding up to a
        // multiple of 32.
        assertEquals(32, value(r, "NUM_OF_ELEMENTS_PAD"));
        assertEquals(16, value(r, "SIMD"));
        assertTrue(AcmlSdsp.getSdspA().isExist("TransposeSlice"));
        Command c = cmd(set, 0);
        // A0 reads the routine's DFM window back and writes the 3 outputs to L2
        assertEquals(dfmSnk, reg(c, A0, "SRC_ND_AGU_BASE_0_LOW"));
        // The HIGH register holds the DFM address ORed with virtualEngineAddressLowMask, not the
        // shifted upper half used for L2 bases.
        assertEquals(dfmSnk | EnginesCommon.virtualEngineAddressLowMask, reg(c, A0, "SRC_ND_AGU_BASE_0_HIGH"));
        assertEquals(3, reg(c, A0, "SRC_ND_AGU_RPT_1"));
        assertEquals(2000 << 2, reg(c, A0, "SNK_ND_AGU_BASE_0_LOW"));
        assertEquals(3, reg(c, A0, "SNK_ND_AGU_RPT_1"));
    }

    @Test
    void attachWritesOverlapAndTailWithTwoEngines() {
        // First has 10 rows and second 6, and the output holds 15 = 10 + 6 - 1 rows of 32 8-bit
        // lanes, joined on dim 1 with a 3-lane overlap.
        AttachTdb box = new AttachTdb("attach");
        box.setInPort("first", port(L2, 100, 8, 32, 10));
        box.setInPort("second", port(L2, 1000, 8, 32, 6));
        box.setOutPortData("output", port(L2, 3000, 8, 32, 15));
        box.setParamData(AttachTdb.dimIdx, 1);
        box.setParamData(AttachTdb.overlap, 3);
        box.setParamData(AttachTdb.secondMantShift, 2);
        box.setParamData(AttachTdb.afterPad1st, List.of(0, 0));
        box.setParamData(AttachTdb.afterPad2nd, List.of(0, 0));
        box.setParamData(GeneralParams.unsigned2Signed, false);
        Command c = cmd(runV2(box), 0);

        // copy 1: all 6 rows of second, from row 9 of the output, top 3 lanes only, rotated by 29
        assertEquals(1000 << 2, reg(c, A0, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(6, reg(c, A0, "SRC_ND_AGU_RPT_2"));
        assertEquals((3000 + 9 * 32) << 2, reg(c, A0, "SNK_ND_AGU_BASE_0_LOW"));
        assertEquals(0, reg(c, A0, "SNK_WEM_LOW"));
        // 0xE000 sets bits 13-15 of the high half, which are lanes 29-31. A rotation of 32 - 3 =
        // 29 moves second's first 3 lanes there.
        assertEquals(0xE000, reg(c, A0, "SNK_WEM_HIGH"));
        assertEquals(29, reg(c, A0, "CORE_0_CYC_SHFT"));
        // Worked value: 2 + (58 << 6) = 2 + 3712 = 3714, with secondMantShift in the low bits and
        // twice the rotation from bit 6.
        assertEquals(2 + (29 * 2 << 6), reg(c, A0, "CORE_0_D_MANIP_DATA_SHFT"));
        // copy 2: the first 15-10 rows of second, from row 10, the other lanes
        assertEquals(5, reg(c, A1, "SRC_ND_AGU_RPT_2"));
        assertEquals((3000 + 10 * 32) << 2, reg(c, A1, "SNK_ND_AGU_BASE_0_LOW"));
        // 16 low bits plus 13 high bits enable lanes 0-28, the lanes copy 1 leaves out.
        assertEquals(0xFFFF, reg(c, A1, "SNK_WEM_LOW"));
        assertEquals(0x1FFF, reg(c, A1, "SNK_WEM_HIGH"));
        // The command costs the longer of the two copies, 32 lanes * 6 rows = 192.
        assertEquals(OVERHEAD + 32 * 6, c.getExpectedCycles());
    }

    @Test
    void deAttachSlicesWithTwoShiftedCopies() {
        DeAttachTdb box = new DeAttachTdb("deattach");
        // A 32x20 input is cut to rows 4 to 11 of a 32x8 output, per sliceOffset and sliceLength.
        box.setInPort("input", port(L2, 100, 8, 32, 20));
        box.setOutPortData("output", port(L2, 3000, 8, 32, 8));
        box.setParamData("sliceOffset", List.of(0, 4));
        box.setParamData("sliceInc", List.of(1, 32));
        box.setParamData("sliceLength", List.of(32, 8));
        box.setParamData(DeAttachTdb.addZpBefore, List.of(0, 0));
        box.setParamData(DeAttachTdb.addZpAfter, List.of(0, 0));
        box.setParamData(DeAttachTdb.overlap, 3);
        EtdConfigSet set = runV2(box);

        assertEquals(1, set.getCommands().size());
        Command c = cmd(set, 0);
        // both copies read rows 4..11 (32-1 elements each) and write all of the output
        assertEquals(100 << 2, reg(c, A0, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(31, reg(c, A0, "SRC_ND_AGU_RPT_1"));
        assertEquals(4, reg(c, A0, "SRC_ND_AGU_OFST_2"));
        assertEquals(8, reg(c, A0, "SRC_ND_AGU_RPT_2"));
        assertEquals(3000 << 2, reg(c, A0, "SNK_ND_AGU_BASE_0_LOW"));
        assertEquals(3, reg(c, A0, "CORE_0_CYC_SHFT"));
        // 0x7 enables lanes 0-2, the 3 overlap lanes. A1's 0xFFF8 and 0xFFFF enable lanes 3-31,
        // the other 29.
        assertEquals(0x7, reg(c, A0, "SNK_WEM_LOW"));
        // the second copy starts one element later and writes the other 29 lanes
        assertEquals(1, reg(c, A1, "SRC_ND_AGU_OFST_1"));
        assertEquals(4, reg(c, A1, "SRC_ND_AGU_OFST_2"));
        assertEquals(0xFFF8, reg(c, A1, "SNK_WEM_LOW"));
        assertEquals(0xFFFF, reg(c, A1, "SNK_WEM_HIGH"));
        assertEquals(3000 << 2, reg(c, A1, "SNK_ND_AGU_BASE_0_LOW"));

        // padding of 2 before and 3 after on dim 1: rows 2..9 of the 13-row output are written
        box.setOutPortData("output", port(L2, 3000, 8, 32, 13));
        box.setParamData(DeAttachTdb.addZpBefore, List.of(0, 2));
        box.setParamData(DeAttachTdb.addZpAfter, List.of(0, 3));
        c = cmd(runV2(box), 0);
        assertEquals((3000 + 2 * 32) << 2, reg(c, A0, "SNK_ND_AGU_BASE_0_LOW"));
        assertEquals(8, reg(c, A0, "SNK_ND_AGU_RPT_2"));
    }

    @Test
    void concatFirstSimdElementTransposesThroughDfm() {
        ConcatFirstSimdElementTdb box = new ConcatFirstSimdElementTdb("concat");
        // A 40x2 unsigned 8-bit tensor in L1A at word 128; the first element of each row goes to a
        // 2-element output in L2.
        box.setInPort(ConcatFirstSimdElementTdb.inPort, new EtensorDescriptor(tensor(L1A, 128, 8, true, 40, 2)));
        box.setOutPortData(ConcatFirstSimdElementTdb.outPort, port(L2, 3000, 8, 2));
        EtdConfigSet set = runV2(box);

        ConfigList r = routine(set, "TransposeSlice");
        int dfmSnk = dfm(A0, CopyType.DFM_SNK);
        // 2 rows times 32 lanes at 8 bit gives 64. NUM_OF_DIS_OUT 31 is 32 - 1, and 40 elements
        // pad to 64.
        assertEquals(2 * 32, value(r, "LOOP_SIZE_PTR"));
        assertEquals(128, value(r, "IN_VEC_ADDR_PTR"));
        assertEquals(dfmSnk, value(r, "OUT_VEC_ADDR_PTR"));
        assertEquals(31, value(r, "NUM_OF_DIS_OUT_PTR"));
        assertEquals(40, value(r, "NUM_OF_ELEMENTS"));
        assertEquals(64, value(r, "NUM_OF_ELEMENTS_PAD"));
        assertEquals(3, value(r, "MODE_TYPE")); // unsigned 8 bit
        assertTrue(AcmlSdsp.getSdspA().isExist("TransposeSlice"));
        Command c = cmd(set, 0);
        assertEquals(dfmSnk, reg(c, A0, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(2, reg(c, A0, "SRC_ND_AGU_RPT_1"));
        assertEquals(3000 << 2, reg(c, A0, "SNK_ND_AGU_BASE_0_LOW"));
    }

    @Test
    void duplicateElementDuplicatesMantissaAndVectorExponent() {
        DuplicateElementTdb box = new DuplicateElementTdb("dup");
        // The output is in L1A, so the routine receives its addresses 1000 and 1900 unshifted,
        // while the L2 input bases go to SDMA shifted by 2.
        box.setInPort(DuplicateElementTdb.inPort, withExp(L2, 100, 900, 32, 4));
        box.setOutPortData(DuplicateElementTdb.outPort, withExp(L1A, 1000, 1900, 32, 4));
        box.setParamData(DuplicateElementTdb.vectorExponentIndicator, 2);
        box.setParamData(DuplicateElementTdb.simdBroadcastIndicator, 2);
        EtdConfigSet set = runV2(box);

        assertEquals(2, set.getCommands().size());
        int dfmSrc = dfm(A0, CopyType.DFM_SRC);
        Command mant = cmd(set, 0), exp = cmd(set, 1);
        ConfigList r = routine(set, "DuplicateFirstElement");
        assertEquals(dfmSrc, value(r, "IN_BASE"));
        assertEquals(1000, value(r, "OUT_BASE"));
        assertEquals(32 * 4, value(r, "LOOP_SIZE"));
        assertTrue(AcmlSdsp.getSdspA().isExist("DuplicateFirstElement"));
        // A0 feeds the input into the routine's DFM window
        assertEquals(100 << 2, reg(mant, A0, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(128, reg(mant, A0, "SRC_ND_AGU_RPT_1"));
        assertEquals(dfmSrc, reg(mant, A0, "SNK_ND_AGU_BASE_0_LOW"));
        assertEquals(128, reg(mant, A0, "SNK_ND_AGU_RPT_1"));
        // The exponent routine is the first config list of the second command. It runs once per
        // row (4) and writes 1900.
        ConfigList expRoutine = exp.getEngCfgList().get(0);
        assertEquals(1900, value(expRoutine, "OUT_BASE"));
        assertEquals(4, value(expRoutine, "LOOP_SIZE"));
        assertEquals(900 << 2, reg(exp, A0, "SRC_ND_AGU_BASE_0_LOW"));
    }

    @Test
    void stridedSlice1DSpreadsLanesOverFourEngines() {
        StrideSlice1dTdb box = new StrideSlice1dTdb("slice");
        // 64 16-bit elements in L2 at word 100. The slice starts at 1, steps 2 and takes 10
        // elements into a 4-element output at 3000.
        box.setInPort(StrideSlice1dTdb.inPort, port(L2, 100, 16, 64));
        box.setOutPortData(StrideSlice1dTdb.outPort, port(L2, 3000, 16, 4));
        box.setParamData("sliceOffset", List.of(1));
        box.setParamData("sliceInc", List.of(2));
        box.setParamData("sliceLength", List.of(10));
        // calc returns null for this box, so the Etd is built from the box directly.
        assertNull(Tdb2Etd.calc(box)); // no Tdb2Etd form: built directly
        EtdConfigSet set = new StridedSlice1DEtd(box).getConfiguration();

        // 16 lanes of 16 bit, four per command, one per engine; each command is queued once
        assertEquals(4, set.getCommands().size());
        for (Command c : set.getCommands()) {
            assertEquals(Set.of(A0, A1, A2, EtdBox.getEng(3)),
                    c.getEngCfgList().stream().map(ConfigList::getEngAlloc).collect(Collectors.toSet()));
        }
        // lane 1: element (1+2)/16 = 0, written to lane bits 2..3, rotated by (1-3)*2
        Command c0 = cmd(set, 0);
        assertEquals(100 << 2, reg(c0, A1, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(4, reg(c0, A1, "SRC_ND_AGU_RPT_1"));
        assertEquals(3 << 2, reg(c0, A1, "SNK_WEM_LOW"));
        assertEquals(-4, reg(c0, A1, "CORE_0_CYC_SHFT"));
        assertEquals(3000 << 2, reg(c0, A1, "SNK_ND_AGU_BASE_0_LOW"));
        // lane 12 (command 3, engine 0): element (1+24)/16 = 1, lane bits 24..25, rotated by (12-9)*2
        Command c3 = cmd(set, 3);
        assertEquals(101 << 2, reg(c3, A0, "SRC_ND_AGU_BASE_0_LOW"));
        // Lane bits 24-25 are bits 8-9 of the high half, so the mask is 3 << 8. Element 1 is read
        // from word 101, so the source base is 101 << 2, and the rotation is (12 - 9) * 2 = 6.
        assertEquals(3 << 8, reg(c3, A0, "SNK_WEM_HIGH"));
        assertEquals(6, reg(c3, A0, "CORE_0_CYC_SHFT"));
    }

    @Test
    void gather1DReadsIndicesAndWritesOutputThroughDfm() {
        Gather1DTdb box = new Gather1DTdb("gather");
        // The input is 16x4 16-bit in L1A at word 64, the indices 32x4 8-bit in L2 at 500, and the
        // output 16x7 16-bit in L2 at 2000, with 100 gathered elements.
        box.setInPort("inputSlice", port(L1A, 64, 16, 16, 4));
        box.setInPort("indicesSlice", port(L2, 500, 8, 32, 4));
        box.setOutPortData("output", port(L2, 2000, 16, 16, 7));
        box.setParamData("numOfElems", 100);
        EtdConfigSet set = runV2(box);

        ConfigList r = routine(set, "Gather");
        assertEquals(64, value(r, "IFMAP_BASE"));
        assertEquals(64 * 16 - 1, value(r, "IFMAP_LENGTH"));
        assertEquals(1, value(r, "IFMAP_MODE_TYPE"));
        assertEquals(dfm(A1, CopyType.DFM_SRC), value(r, "INDEXES_BASE"));
        // A1 fills a DFM_SRC window with indices, the routine writes into A0's DFM_SNK window, and
        // A0 copies that window to L2.
        assertEquals(dfm(A0, CopyType.DFM_SNK), value(r, "OFMAP_BASE"));
        assertEquals(100, value(r, "LOOP_SIZE"));
        assertEquals(7, value(r, "OUTPUT_PREDICATE")); // ceil(100 / 16)
        assertEquals(4, value(r, "IN_INDEX_PREDICATE")); // ceil(100 / 32)
        assertTrue(AcmlSdsp.getSdspA().isExist("Gather"));
        Command c = cmd(set, 0);
        assertEquals(500 << 2, reg(c, A1, "SRC_ND_AGU_BASE_0_LOW"));
        // 32*4 = 128 indices are read, and 16*7 = 112 output elements are written out.
        assertEquals(128, reg(c, A1, "SRC_ND_AGU_RPT_1"));
        assertEquals(dfm(A1, CopyType.DFM_SRC), reg(c, A1, "SNK_ND_AGU_BASE_0_LOW"));
        assertEquals(dfm(A0, CopyType.DFM_SNK), reg(c, A0, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(2000 << 2, reg(c, A0, "SNK_ND_AGU_BASE_0_LOW"));
        assertEquals(112, reg(c, A0, "SNK_ND_AGU_RPT_1"));
    }

    @Test
    void uniteDimIsStructuralAndConfiguresNothing() {
        UniteDimTdb box = new UniteDimTdb("unite");
        box.setDynamicFlag(true);
        box.setInPort("input", port(L2, 100, 8, 32, 4));
        // skipped by the converter, and built directly it adds no command
        assertTrue(Tdb2Etd.calcAll(List.of(box)).isEmpty());
        assertTrue(new UniteDimEtd(box).getConfiguration().getCommands().isEmpty());
    }

    @Test
    void copyScpuPassesScpuAddressesToExplorationCopy() {
        CopyEngTdb box = copyBox(port(L2, 100, 8, 32, 4), port(L2, 700, 8, 32, 4));
        box.setParamData("processIdx", 2);
        // The SCPU copy is built directly. The routine gets word addresses 100 and 700 unshifted,
        // and SIZE 32*4 = 128 with cost OVERHEAD + 128.
        EtdConfigSet set = new CopyScpuEtd(box).getConfiguration();

        ConfigList r = routine(set, "ExplorationCopy");
        assertEquals(100, value(r, "INPUT"));
        assertEquals(700, value(r, "OUTPUT"));
        assertEquals(128, value(r, "SIZE"));
        assertEquals(OVERHEAD + 128, r.getExpectedCycles());
        assertTrue(AcmlSdsp.getScpus().isExist("ExplorationCopy"));
    }

    @Test
    void explorationPicksDriverByFuncName() {
        ExplorationTdb box = new ExplorationTdb("explore");
        box.setInPort("input", port(L2, 100, 8, 32, 4));
        box.setOutPortData("output", port(L2, 700, 8, 32, 5));
        box.setParamData("funcName", "sequence");
        ConfigList r = routine(runV2(box), "ExplorationSequence");
        assertEquals(100, value(r, "INPUT"));
        assertEquals(700, value(r, "OUTPUT"));
        // SIZE follows the 32x4 input (128), not the 32x5 output.
        assertEquals(128, value(r, "SIZE"));
        assertTrue(AcmlSdsp.getScpus().isExist("ExplorationSequence"));
        // any other name falls back to the copy driver
        box.setParamData("funcName", "probe");
        assertEquals(700, value(routine(runV2(box), "ExplorationCopy"), "OUTPUT"));
    }

    @Test
    void isp12BitTo16BitPipesTwoEngines() {
        // 24 x 4 nibbles: w = 128*24/24 = 128, h = 4, one block, rows 48 apart
        EtdConfigSet set = runV2(ispBox("IRGBproprietaryRAW12", new EtensorDescriptor(tensor(L2, 100, 4, false, 24, 4))));

        // The Etd name is chosen from the mode string.
        assertEquals("Isp12BitTo16Bit", set.getEtdName());
        assertEquals(1, set.getCommands().size());
        Command c = cmd(set, 0);
        // A0 writes this window and A1 reads it in the same command, so the two engines form a
        // pipe through one DFM address.
        int pipe = dfm(A0, CopyType.TDMAsnk_to_DFML2src_CH0);
        assertEquals(100 << 2, reg(c, A0, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(3, reg(c, A0, "SRC_ND_AGU_RPT_2"));
        assertEquals(4, reg(c, A0, "SRC_ND_AGU_RPT_4"));
        assertEquals(0x1111, reg(c, A0, "SRC_MULT_EXP")); // half vectors
        assertEquals(7 << 1, reg(c, A0, "CORE_0_DECOMP_CFG_0")); // 4 -> 8 linear
        assertEquals(48, reg(c, A0, "ZPAD_MULT_AXIS_3"));
        assertEquals(pipe, reg(c, A0, "SNK_ND_AGU_BASE_0_LOW"));
        assertEquals(96 * 4, reg(c, A0, "SNK_ND_AGU_RPT_1"));
        assertEquals(pipe, reg(c, A1, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(3, reg(c, A1, "SRC_ND_AGU_RPT_1")); // three nibbles of each 12-bit value
        // 384 / 3 = 128 groups of three nibbles.
        assertEquals(96 * 4 / 3, reg(c, A1, "SRC_ND_AGU_RPT_2"));
        assertEquals(10000 << 2, reg(c, A1, "SNK_ND_AGU_BASE_0_LOW"));
        assertEquals(4, reg(c, A1, "SNK_ND_AGU_RPT_2"));
        assertEquals(0x1111, reg(c, A1, "SNK_MULT_EXP"));
    }

    @Test
    void isp16BitTo12BitPipesTwoEngines() {
        // 24 x 4 of 16 bit: w = 48, h = 4, two blocks of 32; W = 100 gives rows 12*3+1 apart
        IspFormatTdb box = ispBox("IRGBproprietaryRAW12R", port(L2, 100, 16, 24, 4));
        box.setParamData("W", 100);
        EtdConfigSet set = runV2(box);

        assertEquals("Isp16BitTo12Bit", set.getEtdName());
        Command c = cmd(set, 0);
        int pipe = dfm(A0, CopyType.TDMAsnk_to_DFML2src_CH0);
        assertEquals(100 << 2, reg(c, A0, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(4, reg(c, A0, "SRC_ND_AGU_RPT_2"));
        assertEquals(2, reg(c, A0, "SRC_ND_AGU_RPT_3"));
        assertEquals(7 << 1, reg(c, A0, "CORE_0_DECOMP_CFG_0"));
        assertEquals(pipe, reg(c, A0, "SNK_ND_AGU_BASE_0_LOW"));
        // Two blocks of 32 * 4 rows give 256.
        assertEquals(32 * 4 * 2, reg(c, A0, "SNK_ND_AGU_RPT_2"));
        assertEquals(3, reg(c, A1, "SRC_ND_AGU_RPT_1"));
        assertEquals(37, reg(c, A1, "SNK_MULT_AXIS_3"));
        assertEquals(10000 << 2, reg(c, A1, "SNK_ND_AGU_BASE_0_LOW"));
        assertEquals(3, reg(c, A1, "SNK_ND_AGU_RPT_2"));
        assertEquals(2, reg(c, A1, "SNK_ND_AGU_RPT_3"));
    }

    @Test
    void isp10BitTo16BitGoesThroughScratch() {
        // 20 x 4 of 2 bit: w = 128*20/20 = 128, h = 4, one block, rows 20*4 apart
        IspFormatTdb box = ispBox("IRGBproprietaryRAW10", new EtensorDescriptor(tensor(L2, 100, 2, false, 20, 4)));
        // A 256-element 16-bit scratch in L2 at 5000. The first command unpacks the input into the
        // scratch, and the second moves the scratch to the output.
        box.setInPort("scratchPort", port(L2, 5000, 16, 256));
        EtdConfigSet set = runV2(box);

        assertEquals("Isp10BitTo16Bit", set.getEtdName());
        assertEquals(2, set.getCommands().size());
        Command c = cmd(set, 0), out = cmd(set, 1);
        assertEquals(100 << 2, reg(c, A0, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(5, reg(c, A0, "SRC_ND_AGU_RPT_2"));
        assertEquals(6 << 1, reg(c, A0, "CORE_0_DECOMP_CFG_0")); // 2 -> 8 linear
        assertEquals(80, reg(c, A0, "ZPAD_MULT_AXIS_3"));
        // 160*4 = 640 elements enter the pipe, and A1 reads them as 640 / 5 = 128 groups.
        assertEquals(160 * 4, reg(c, A0, "SNK_ND_AGU_RPT_1"));
        assertEquals(8, reg(c, A1, "SRC_ND_AGU_RPT_1"));
        assertEquals(160 * 4 / 5, reg(c, A1, "SRC_ND_AGU_RPT_2"));
        assertEquals(5000 << 2, reg(c, A1, "SNK_ND_AGU_BASE_0_LOW"));
        assertEquals(8, reg(c, A1, "SNK_ND_AGU_RPT_2"));
        // the second command moves the scratch (4 quarter vectors each) to the output, 4 planes of 16*4 pairs
        assertEquals(5000 << 2, reg(out, A2, "SRC_ND_AGU_BASE_0_LOW"));
        // 4 quarter vectors for each of 256 scratch elements gives 1024.
        assertEquals(4 * 256, reg(out, A2, "SRC_ND_AGU_RPT_1"));
        assertEquals(10000 << 2, reg(out, A2, "SNK_ND_AGU_BASE_0_LOW"));
        assertEquals(16 * 4, reg(out, A2, "SNK_ND_AGU_RPT_1"));
        assertEquals(2 * 16 * 4, reg(out, A2, "SNK_MULT_AXIS_2"));
        assertEquals(4, reg(out, A2, "SNK_ND_AGU_RPT_3"));
    }

    // ---------------------------------------------------------------- branches

    @Test
    void copyTakesTransposeFormOnlyWithInterleaverFromL1aToL2() {
        // Each row is {interleaverFlag, source bank, sink bank, expected Etd class}. Only the
        // interleaved L1A-to-L2 row gives the transpose form.
        Object[][] cases = {
                {true, L1A, L2, TransposeSliceEtd.class},
                {false, L1A, L2, CopyEngEtd.class},
                {true, L2, L2, CopyEngEtd.class},
                {true, L1A, MemBankNames.L1_SDSPC, CopyEngEtd.class}};
        for (Object[] k : cases) {
            CopyEngTdb box = copyBox(port((MemBankNames) k[1], 64, 16, 20, 3), port((MemBankNames) k[2], 2000, 16, 20, 3));
            box.setParamData("interleaverFlag", k[0]);
            assertSame(k[3], Tdb2Etd.calc(box).getClass(), k[0] + " " + k[1] + " -> " + k[2]);
        }
    }

    @Test
    void unknownIspModeIsRejected() {
        IspFormatTdb box = ispBox("IRGBproprietaryRAW14", port(L2, 100, 16, 24, 4));
        // The RAW14 mode string matches no conversion, and runV2 fails with an AssertionError.
        assertThrows(AssertionError.class, () -> runV2(box));
    }

    @Test
    void hybridLynxRegistersRoutinesFromTigerBinaries() {
        // With hybrid engines on, the same transpose box still gives LOOP_SIZE_PTR 3 * 16 = 48.
        WorkInProcess.lynxHybridEngines = true;
        CopyEngTdb box = copyBox(port(L1A, 64, 16, 20, 3), port(L2, 2000, 16, 3));
        box.setParamData("interleaverFlag", true);
        EtdConfigSet set = runV2(box);

        assertEquals(48, value(routine(set, "TransposeSlice"), "LOOP_SIZE_PTR"));
        AcmlFunc f = AcmlSdsp.getSdspA().getAcmlFuncList().stream()
                .filter(a -> a.getRoutineName().equals("TransposeSlice")).findFirst().orElseThrow();
        // The registered TransposeSlice must match the binary from the sdspV1 tiger package: its
        // size is the number of lines and its width is the length of the first line.
        String[] tiger = routine.sdspV1.instructionCode.tiger.sdspa.TransposeSlice.getBin();
        assertEquals(tiger.length, f.getBinSize());
        assertEquals(tiger[0].length(), f.getBinWidth());
    }
}
