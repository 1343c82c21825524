/*
 * Checks how the sdspV1 path turns detection post-processing boxes into routine registers and
 * per-slot DMA settings, mostly on both the CARACAL and TIGER chip descriptions. Each test picks a
 * chip, wires ports with a bank, base address, bit width and dims, sets parameters, calls runV1,
 * then reads the named routine's config list and the values of chosen engine slots through sdma.
 * Expected numbers come from the port geometry: a column or coordinate starts at the base plus its
 * index times the size of the dims before it, and loop sizes follow element counts. Tests end by
 * calling registered with the routine names they used. Boxes.reset runs after each test because
 * chip selection and runs go through static Boxes helpers.
 */
package engineTask.sdspV1;

import static engineTask.Boxes.bestElement;
import static engineTask.Boxes.chip;
import static engineTask.Boxes.dfm;
import static engineTask.Boxes.engLists;
import static engineTask.Boxes.iou;
import static engineTask.Boxes.last;
import static engineTask.Boxes.port;
import static engineTask.Boxes.registered;
import static engineTask.Boxes.routine;
import static engineTask.Boxes.runV1;
import static engineTask.Boxes.sdma;
import static engineTask.Boxes.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cfgModel.Command;
import cfgModel.Config;
import cfgModel.ConfigList;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities.CopyType;

import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.BoxDecode1AxisTdb;
import dsp.etdmodel.boxes.CalcCMatrixTdb;
import dsp.etdmodel.boxes.CalcSqrTdb;
import dsp.etdmodel.boxes.InterSTwoLinesTdb;
import dsp.etdmodel.boxes.MaxVecPrepObbTdb;
import dsp.etdmodel.boxes.MaxVecPrepTdb;
import dsp.etdmodel.boxes.NumOfScoresAboveThrTdb;
import dsp.etdmodel.boxes.ThrIOUValueObbTdb;

import engineTask.Boxes;

import hwDescManager.common.HwDescSystems;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** Detection post-processing jobs of the sdspV1 chips, run through Tdb2Etd.calc. */
class DetectionJobsTest {

    /**
     * Short aliases for the two memory banks used by every port in this class.
     */
    private static final MemBankNames L2 = MemBankNames.L2;
    private static final MemBankNames L1A = MemBankNames.L1_SDSPA;
    /**
     * Start of the L1 SDSPA window in copy addresses; the CalcSqr test expects its upper 16 bits
     * (0x100000 >> 16 = 16) in the sink's HIGH base register.
     */
    private static final int L1A_COPY_START = 0x100000;

    /**
     * Runs after every test, including failed ones, so a chip choice or box run does not carry
     * into the next test.
     */
    @AfterEach
    void reset() {
        Boxes.reset();
    }

    /**
     * Collects, in list order, every value written to register reg, duplicates included, and
     * returns an empty list when the register is never written; comparing with reg.equals
     * tolerates configs whose addrStr is null.
     */
    private static List<Integer> all(ConfigList list, String reg) {
        return list.getCfgList().stream().filter(c -> reg.equals(c.addrStr)).map(c -> c.value)
                .collect(Collectors.toList());
    }

    /**
     * Runs once per listed chip; both must give the same registers for this box.
     */
    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void boxDecodingSplitsTheOutputInTwoSinkHalves(HwDescSystems c) {
        chip(c);
        BoxDecode1AxisTdb box = new BoxDecode1AxisTdb("bd");
        // Ifmap is 5 rows by 2 columns at 100, so column 1 starts at 100 + 5 = 105.
        box.setInPort(BoxDecode1AxisTdb.ifmapPort, port(L1A, 100, 16, 5, 2));
        box.setInPort(BoxDecode1AxisTdb.anchorsPort, port(L1A, 200, 16, 5, 2));
        // The lookup table is a single 64-entry dim; only its base is checked.
        box.setInPort(BoxDecode1AxisTdb.lutPort, port(L1A, 300, 16, 64));
        box.setInPort(BoxDecode1AxisTdb.loops1c3cPort, port(L1A, 400, 16, 5, 1));
        box.setInPort(BoxDecode1AxisTdb.loops1w3wPort, port(L1A, 420, 16, 5, 1));
        box.setInPort(BoxDecode1AxisTdb.loops2Qtx4lowPort, port(L1A, 440, 16, 5, 1));
        box.setInPort(BoxDecode1AxisTdb.loops2ExpLut4hghPort, port(L1A, 460, 16, 5, 1));
        box.setOutPortData(BoxDecode1AxisTdb.ofmapPort, port(L2, 1000, 16, 5, 2));
        // Parameter values and names are parallel arrays, so the i-th value goes to the i-th name
        // and both must keep the same length and order.
        int[] p = {7, 9, -20, 20, 3, -2};
        String[] names = {"factorX", "factorWX", "thrXlow", "thrXhigh", "expIn", "expDelta"};
        for (int i = 0; i < p.length; i++) {
            box.setParamData(names[i], p[i]);
        }
        EtdConfigSet set = runV1(box);

        ConfigList r = routine(set, "BoxDecoding");
        assertEquals(16, value(r, "LOOP_SIZE"));            // at least 16 iterations for 5 rows
        // The predicate keeps the true row count of 5, while LOOP_SIZE is raised to 16.
        assertEquals(5, value(r, "LOOP_PREDICATE"));
        assertEquals(100, value(r, "TX_BASE"));
        assertEquals(105, value(r, "TW_BASE"));              // column 1 of ifmap
        // B2 is column 1 of the anchors port: 200 + 5 rows = 205.
        assertEquals(205, value(r, "B2_BASE"));
        assertEquals(300, value(r, "LUT_BASE"));
        // The REVERSE_LOW and MIDDLET_W bases are the raw L1A bases of loops2Qtx4low and
        // loops2ExpLut4hgh.
        assertEquals(440, value(r, "REVERSE_LOW_BASE"));
        assertEquals(460, value(r, "MIDDLET_W_BASE"));
        // FACTOR_TW takes factorWX (9), not factorX (7).
        assertEquals(9, value(r, "FACTOR_TW"));
        assertEquals(-20, value(r, "THRESH_LOW"));
        // Worked sum: factorWX 9 + expIn 3 + expDelta -2 = 10.
        assertEquals(9 + 3 - 2, value(r, "VQUANTU_SHIFT_W"));
        // Shifts are split into a POS and NEG pair; the C output shift is expected as +4, so its
        // NEG part is 0.
        assertEquals(4, value(r, "VQUANTU_SHIFT_C_OUT_POS"));
        assertEquals(0, value(r, "VQUANTU_SHIFT_C_OUT_NEG"));
        // Both final bases are DFM sink slots, 0 for the low half and 1 for the high half,
        // matching the two sink streams checked below.
        assertEquals(dfm(0, CopyType.DFM_SNK), value(r, "FINAL_LOW_BASE"));
        assertEquals(dfm(1, CopyType.DFM_SNK), value(r, "FINAL_HIGH_BASE"));
        // low half = ofmap column 0 on slot 0, high half = column 1 on slot 1, 5 rows each
        assertEquals(List.of(1000), sdma(set, 0, "SNK_ND_AGU_BASE_2_LOW"));
        // Column 1 of the ofmap: 1000 + 5 rows = 1005.
        assertEquals(List.of(1005), sdma(set, 1, "SNK_ND_AGU_BASE_2_LOW"));
        // Each half moves one column, so the flow size equals the 5 rows.
        assertEquals(List.of(5), sdma(set, 1, "CPA_SRC_FLOW_SIZE"));
        assertEquals(-2, last(sdma(set, 1, "CORE_0_D_MANIP_DATA_SHFT")));  // expDelta
        assertEquals(16 | 1, last(sdma(set, 1, "CORE_0_D_MANIP_CFG")));     // forced 16, 16-bit mode
        registered("BoxDecoding");
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void bestElementSetsTheClassIndexArgumentThenScansAllClasses(HwDescSystems c) {
        chip(c);
        // bestElement("next") builds a preset non-init BestElement box, so every address below
        // comes from that preset.
        EtdConfigSet set = runV1(bestElement("next"));

        // Two commands: the argument write first, then the scan.
        assertEquals(2, set.getCommands().size());
        ConfigList arg = routine(set, "SetArgument16Bit");
        assertEquals(50, value(arg, "IN_VALUE_PTR"));
        // The argument routine reads its input value from 50 and writes to 0xff01 as a fixed pair.
        assertEquals(0xff01, value(arg, "WRITE_TO_ARGUMENT_PTR"));
        // The first command's splitValue is 1 here and 1 + 17 for the init unit, so the two
        // variants must differ in it.
        assertEquals(1, set.getCommands().get(0).splitValue);
        ConfigList r = routine(set, "BestElement");
        // Worked product: 10 × 32 = 320 loop iterations.
        assertEquals(10 * 32, value(r, "LOOP_SIZE_PTR"));
        assertEquals(1000, value(r, "IN_VEC_ADDR_PTR"));
        assertEquals(900, value(r, "OUT_SCORE_INX_PTR"));
        assertEquals(800, value(r, "OUT_SCORE_PTR"));
        assertEquals(31, value(r, "NUM_OF_DIS_CYC_PTR"));
        // a non-init unit takes the write offset from argument 1, written just before it
        List<Config> cfgs = r.getCfgList();
        // Finds the first WRITE_PTR_OFFSET_ARGUMENT config; orElseThrow fails the test when the
        // register is absent.
        int at = cfgs.indexOf(cfgs.stream().filter(x -> x.addrStr.equals("WRITE_PTR_OFFSET_ARGUMENT"))
                .findFirst().orElseThrow());
        // The config right before it must load run-time argument 1; if the register were the first
        // config, get(at - 1) would throw instead.
        assertEquals("DNN_REST_ARG_DATA", cfgs.get(at - 1).addrStr);
        assertEquals(1, cfgs.get(at - 1).value);
        registered("SetArgument16Bit", "BestElement");
    }

    @Test
    void bestElementInitUnitHasNoRunTimeArgument() {
        chip(HwDescSystems.CARACAL);
        // The init variant of the same preset, on CARACAL only.
        EtdConfigSet set = runV1(bestElement("init"));

        assertEquals(1 + 17, set.getCommands().get(0).splitValue);
        // The init unit never writes DNN_REST_ARG_DATA anywhere in its routine, so all returns an
        // empty list.
        assertTrue(all(routine(set, "BestElement"), "DNN_REST_ARG_DATA").isEmpty());
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void calcSqrStreamsEachCoordinateOnItsOwnEngine(HwDescSystems c) {
        chip(c);
        CalcSqrTdb box = new CalcSqrTdb("sqr");
        // Coordinates form a 20 × 1 × 4 tensor at 2000; each of the 4 coordinates spans 20 × 1 =
        // 20 elements.
        box.setInPort(CalcSqrTdb.cordinatePort, port(L2, 2000, 16, 20, 1, 4));
        box.setOutPortData(CalcSqrTdb.outSqrPort, port(L1A, 500, 16, 20));
        EtdConfigSet set = runV1(box);

        ConfigList r = routine(set, "CalcSQR");
        assertEquals(20, value(r, "LOOP_SIZE"));
        // The first and last coordinates take DFM source slots 0 and 3, so coordinate n maps to
        // slot n.
        assertEquals(dfm(0, CopyType.DFM_SRC), value(r, "IN_TOP_RIGHT_X_PTR"));
        assertEquals(dfm(3, CopyType.DFM_SRC), value(r, "IN_BOTTOM_LEFT_Y_PTR"));
        assertEquals(dfm(0, CopyType.DFM_SNK), value(r, "SQR_VEC0_PTR"));
        for (int ich = 0; ich < 4; ich++) {   // coordinate ich (dim 2, stride 20) on slot ich
            // Worked base: coordinate 2 starts at 2000 + 20 × 2 = 2040.
            assertEquals(List.of(2000 + 20 * ich), sdma(set, ich, "SRC_ND_AGU_BASE_0_LOW"));
            assertEquals(List.of(20), sdma(set, ich, "SRC_ND_AGU_RPT_1"));
        }
        // The L1A output is still drained by sink slot 0; its address splits into a LOW part of
        // 500 and a HIGH part taken from the L1A copy start.
        assertEquals(List.of(500), sdma(set, 0, "SNK_ND_AGU_BASE_0_LOW"));
        assertEquals(List.of(L1A_COPY_START >> 16), sdma(set, 0, "SNK_ND_AGU_BASE_0_HIGH"));
        // One flow covers the 20 boxes.
        assertEquals(List.of(20), sdma(set, 0, "CPA_SRC_FLOW_SIZE"));
        registered("CalcSQR");
    }

    /** Norm2Vec and Norm3Vec are registered for CARACAL only, so this job runs on CARACAL. */
    @Test
    void calcCMatrixChainsItsStepsThroughScratchBuffersAfterOutSqrC() {
        chip(HwDescSystems.CARACAL);
        CalcCMatrixTdb box = new CalcCMatrixTdb("cm");
        // Coordinates sit at L2 base 0, so coordinate n starts at n × 30.
        box.setInPort(CalcCMatrixTdb.cordinatePort, port(L2, 0, 16, 30, 1, 4));
        box.setInPort(CalcCMatrixTdb.anglesPort, port(L2, 4000, 16, 30));
        box.setInPort(CalcCMatrixTdb.const2Port, port(L1A, 10, 16, 1));
        box.setInPort(CalcCMatrixTdb.const0833Port, port(L1A, 11, 16, 1));
        box.setInPort(CalcCMatrixTdb.lutSinPort, port(L1A, 2000, 16, 64));
        box.setInPort(CalcCMatrixTdb.lutCosPort, port(L1A, 2100, 16, 64));
        box.setOutPortData(CalcCMatrixTdb.outSqrPort_a, port(L2, 5000, 16, 30));
        box.setOutPortData(CalcCMatrixTdb.outSqrPort_b, port(L1A, 600, 16, 30));
        box.setOutPortData(CalcCMatrixTdb.outSqrPort_c, port(L1A, 700, 16, 30));
        box.setOutPortData(CalcCMatrixTdb.outSqrPort_scov, port(L2, 6000, 16, 30));
        // mlAngles 256 becomes the LUT input shift 8 checked below.
        box.setParamData("mlAngles", 256.0);
        EtdConfigSet set = runV1(box);

        // Scratch space starts 0x2000 above the end of outSqr_c's first dim (700 + 30).
        int temp1 = 8192 + 700 + 30;                         // after outSqr_c's first dim
        // The whole chain of steps expands to 21 commands.
        assertEquals(21, set.getCommands().size());
        // coordinates 2 and 3 (dim 2, stride 30) stream on slots 0 and 1 into Norm2Vec
        assertEquals(60, sdma(set, 0, "SRC_ND_AGU_BASE_0_LOW").get(0));
        // Worked bases: coordinate 2 at 2 × 30 = 60 on slot 0 and coordinate 3 at 3 × 30 = 90 on
        // slot 1.
        assertEquals(90, sdma(set, 1, "SRC_ND_AGU_BASE_0_LOW").get(0));
        ConfigList n2 = routine(set, "Norm2Vec");
        // Norm2Vec reads the slot 1 stream, coordinate 3, as its second input.
        assertEquals(dfm(1, CopyType.DFM_SRC), value(n2, "IFMAP1_BASE"));
        assertEquals(temp1, value(n2, "OFMAP2_BASE"));
        // OFMAP0 sits three 525-element steps, 1575 words, above temp1.
        assertEquals(temp1 + 3 * 525, value(n2, "OFMAP0_BASE"));
        assertEquals(30, value(n2, "LOOP_SIZE"));
        ConfigList sin = routine(set, "NonlinInOut16");
        // The sine step uses the lutSin base directly from L1A.
        assertEquals(2000, value(sin, "LUT_BASE"));
        assertEquals(8, value(sin, "DELTA_SHIFT_IN_ML_POS")); // log2(256)
        // Angles stream from L2 on slot 2.
        assertEquals(4000, sdma(set, 2, "SRC_ND_AGU_BASE_0_LOW").get(0));
        ConfigList n3 = routine(set, "Norm3Vec");
        // Norm3Vec drains the L2 output a through DFM sink 0 but writes b and c straight to their
        // L1A bases 600 and 700.
        assertEquals(dfm(0, CopyType.DFM_SNK), value(n3, "OFMAP0_BASE"));
        assertEquals(600, value(n3, "OFMAP1_BASE"));
        assertEquals(700, value(n3, "OFMAP2_BASE"));
        // last step: scov = temp2 + const2, drained by slot 1 into outSqr_scov
        ConfigList last = set.getCommands().get(20).getEngCfgList().get(1);
        // IFMAP1 10 is the const2 port's L1A base.
        assertEquals(10, value(last, "IFMAP1_BASE"));
        assertEquals(dfm(1, CopyType.DFM_SNK), value(last, "OFMAP_BASE"));
        assertEquals(List.of(6000), sdma(set, 1, "SNK_ND_AGU_BASE_0_LOW"));
        registered("Norm2Vec", "Norm3Vec", "MulTwoVecs16bits", "SubTwoVecs16bits", "AddTwoVecs16bits",
                "NonlinInOut16");
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void maxVecPrepPicksTheBestBoxAndItsSquare(HwDescSystems c) {
        chip(c);
        MaxVecPrepTdb box = new MaxVecPrepTdb("mvp");
        box.setInPort(MaxVecPrepTdb.inMaxElementIndexPort, port(L1A, 10, 16, 1));
        box.setInPort(MaxVecPrepTdb.inMaxClassIndexPort, port(L1A, 20, 16, 1));
        box.setInPort(MaxVecPrepTdb.inMaxVectorIndexPort, port(L1A, 30, 16, 1));
        // Squares are 100 × 1 × 1 at 3000, one per box.
        box.setInPort(MaxVecPrepTdb.inSQRPort, port(L2, 3000, 16, 100, 1, 1));
        // Coordinates are 100 × 4 × 1 at 1000, so the 4 coordinates of one box are 100 apart.
        box.setInPort(MaxVecPrepTdb.inCordinatePort, port(L2, 1000, 16, 100, 4, 1));
        box.setOutPortData(MaxVecPrepTdb.outMaxClassIndexPort, port(L1A, 40, 16, 1));
        box.setOutPortData(MaxVecPrepTdb.outScoresIndicesPort, port(L1A, 50, 16, 1));
        // The chosen coordinates are written as a 4 × 8 block at L1A 100.
        box.setOutPortData(MaxVecPrepTdb.outMaxCordinatePort, port(L1A, 100, 16, 4, 8));
        box.setOutPortData(MaxVecPrepTdb.outMaxSQRPort, port(L1A, 200, 16, 8));
        EtdConfigSet set = runV1(box);

        assertEquals(2, set.getCommands().size());
        ConfigList p0 = routine(set, "MaxVecPrep16BitP0");
        // P0 reads the max vector index port (30), takes the class index output (40) and the
        // scores indices output (50).
        assertEquals(30, value(p0, "IN_MAX_INDX0_VEC_BASE"));
        assertEquals(40, value(p0, "OUT_MAX_CLASS_INDX_BASE"));
        assertEquals(50, value(p0, "OUT_LOGIC_INDX_BASE"));
        ConfigList p1 = routine(set, "MapIusEyhn52FdxW2");
        // P1 reads the max element index port (10) and takes the coordinate and square streams
        // from DFM source slots 0 and 1.
        assertEquals(10, value(p1, "IN_ELEMENT_INDX_PTR"));
        assertEquals(dfm(0, CopyType.DFM_SRC), value(p1, "MAX_ELEMENT_OFFSET_BASE"));
        assertEquals(dfm(1, CopyType.DFM_SRC), value(p1, "MAX_SQR_OFFSET_BASE"));
        assertEquals(100, value(p1, "OUT_MAX_CORDINATE_VEC_PTR"));
        assertEquals(200, value(p1, "OUT_SQR_PTR"));
        assertEquals(4, value(p1, "OUT_CODINATE_INC"));      // dim-1 stride of outMaxCordinate
        // slot 0 reads the 4 coordinates of a box (stride 100), slot 1 one square
        assertEquals(List.of(100), sdma(set, 0, "SRC_ND_AGU_INC_1"));
        assertEquals(List.of(4), sdma(set, 0, "SRC_ND_AGU_RPT_1"));
        assertEquals(List.of(1000), sdma(set, 0, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(List.of(1), sdma(set, 1, "SRC_ND_AGU_RPT_1"));
        assertEquals(List.of(3000), sdma(set, 1, "SRC_ND_AGU_BASE_0_LOW"));
        // the run-time offset argument 0 precedes each source offset
        for (int slot = 0; slot < 2; slot++) {
            List<Config> cfgs = engLists(set.getCommands(), slot).get(0).getCfgList();
            // orElseThrow fails the test when the offset register is never written on that slot.
            int at = cfgs.indexOf(cfgs.stream().filter(x -> x.addrStr.equals("SRC_ND_AGU_OFST_1"))
                    .findFirst().orElseThrow());
            assertEquals("DNN_REST_ARG_DATA", cfgs.get(at - 1).addrStr);
        }
        registered("MaxVecPrep16BitP0", "MapIusEyhn52FdxW2");
    }

    /** The Obb routines are registered for CARACAL only, so this job runs on CARACAL. */
    @Test
    void maxVecPrepObbStreamsBoxAngleAndCovariancesOnFourEngines() {
        chip(HwDescSystems.CARACAL);
        MaxVecPrepObbTdb box = new MaxVecPrepObbTdb("mvpo");
        box.setInPort(MaxVecPrepObbTdb.inMaxElementIndexPort, port(L1A, 10, 16, 1));
        box.setInPort(MaxVecPrepObbTdb.inMaxClassIndexPort, port(L1A, 20, 16, 1));
        box.setInPort(MaxVecPrepObbTdb.inMaxVectorIndexPort, port(L1A, 30, 16, 1));
        // Coordinates are 100 × 4 × 1, so a box's 4 values are 100 apart, as the slot 0 stride
        // checks below expect.
        box.setInPort(MaxVecPrepObbTdb.inCordinatePort, port(L2, 1000, 16, 100, 4, 1));
        box.setInPort(MaxVecPrepObbTdb.inAnglesPort, port(L2, 2000, 16, 100, 1));
        box.setInPort(MaxVecPrepObbTdb.inSQRPort_a, port(L2, 3000, 16, 100, 1, 1));
        box.setInPort(MaxVecPrepObbTdb.inSQRPort_b, port(L1A, 400, 16, 100));
        box.setInPort(MaxVecPrepObbTdb.inSQRPort_c, port(L1A, 450, 16, 100));
        box.setInPort(MaxVecPrepObbTdb.inSQRPort_scov, port(L2, 3500, 16, 100, 1, 1));
        box.setOutPortData(MaxVecPrepObbTdb.outMaxClassIndexPort, port(L1A, 40, 16, 1));
        box.setOutPortData(MaxVecPrepObbTdb.outMaxCordinatePort, port(L1A, 100, 16, 4, 8));
        box.setOutPortData(MaxVecPrepObbTdb.outMaxSQRPort, port(L1A, 200, 16, 8));
        box.setOutPortData(MaxVecPrepObbTdb.outMaxAnglePort, port(L1A, 300, 16, 8));
        EtdConfigSet set = runV1(box);

        // As in the plain MaxVecPrep test, one P0 and one P1 command.
        assertEquals(2, set.getCommands().size());
        assertEquals(40, value(routine(set, "MaxVecPrep16BitP0Obb"), "OUT_MAX_CLASS_INDX_BASE"));
        ConfigList p1 = routine(set, "MaqHqoPybj50GebN5Yie");
        // The four L2 inputs, in the order coordinates, angles, cov a and cov s, take DFM source
        // slots 0 to 3.
        assertEquals(dfm(0, CopyType.DFM_SRC), value(p1, "MAX_BOX_OFFSET_BASE"));
        assertEquals(dfm(1, CopyType.DFM_SRC), value(p1, "MAX_ANGLE_OFFSET_BASE"));
        assertEquals(dfm(2, CopyType.DFM_SRC), value(p1, "MAX_COVA_OFFSET_BASE"));
        assertEquals(dfm(3, CopyType.DFM_SRC), value(p1, "MAX_COVS_OFFSET_BASE"));
        // Cov b and c live in L1A and are read at their raw bases, 400 and 450.
        assertEquals(400, value(p1, "MAX_COVB_OFFSET_BASE"));
        assertEquals(450, value(p1, "MAX_COVC_OFFSET_BASE"));
        assertEquals(100, value(p1, "OUT_MAX_BOX_VEC_BASE"));
        assertEquals(4, value(p1, "OUT_BOX_INC"));
        assertEquals(200, value(p1, "OUT_COV_BASE"));
        assertEquals(300, value(p1, "OUT_MAX_ANGLE_VEC_BASE"));
        assertEquals(List.of(100), sdma(set, 0, "SRC_ND_AGU_INC_1"));
        assertEquals(List.of(4), sdma(set, 0, "SRC_ND_AGU_RPT_1"));
        // Slot-to-base table in the same order as the DFM slots above.
        int[] bases = {1000, 2000, 3000, 3500};
        for (int slot = 0; slot < 4; slot++) {
            assertEquals(List.of(bases[slot]), sdma(set, slot, "SRC_ND_AGU_BASE_0_LOW"));
        }
        registered("MaxVecPrep16BitP0Obb", "MaqHqoPybj50GebN5Yie");
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void interSTwoLinesReadsBothPointsAndDrainsTheIntersection(HwDescSystems c) {
        chip(c);
        InterSTwoLinesTdb box = new InterSTwoLinesTdb("i2l");
        // Coordinates are 50 × 1 × 2 at 1000: point B is column 0 at 1000 and point A column 1 at
        // 1050.
        box.setInPort(InterSTwoLinesTdb.inCordinatePort, port(L2, 1000, 16, 50, 1, 2));
        box.setInPort(InterSTwoLinesTdb.inMaxCordinatePort, port(L1A, 60, 16, 4, 2));
        box.setOutPortData(InterSTwoLinesTdb.outIntersectionPort, port(L1A, 700, 16, 50));
        EtdConfigSet set = runV1(box);

        ConfigList r = routine(set, "InterSTwoLines");
        assertEquals(50, value(r, "LOOP_SIZE_PTR"));
        // Point A streams on slot 1 and point B on slot 0, the reverse of their column order.
        assertEquals(dfm(1, CopyType.DFM_SRC), value(r, "IN_VEC_RIGHT_POINT_A_PTR"));
        assertEquals(dfm(0, CopyType.DFM_SRC), value(r, "IN_VEC_LEFT_POINT_B_PTR"));
        // The result is drained by sink slot 2, after the two source slots.
        assertEquals(dfm(2, CopyType.DFM_SNK), value(r, "OUT_VEC_INTERS_RESULT_PTR"));
        assertEquals(64, value(r, "IN_VEC_MAX_RIGHT_POINT_PTR"));   // column 1, stride 4
        assertEquals(60, value(r, "IN_VEC_MAX_LEFT_POINT_PTR"));
        assertEquals(List.of(1000), sdma(set, 0, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(List.of(1050), sdma(set, 1, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(List.of(50), sdma(set, 1, "SRC_ND_AGU_RPT_1"));
        // The sink walks the 50 intersections of the L1A output.
        assertEquals(List.of(700), sdma(set, 2, "SNK_ND_AGU_BASE_0_LOW"));
        assertEquals(List.of(50), sdma(set, 2, "SNK_ND_AGU_RPT_1"));
        registered("InterSTwoLines");
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void iouThrValueStreamsThreeInputsIntoTheThreshold(HwDescSystems c) {
        chip(c);
        // iou(8) builds a preset IOU box with 8 inputs.
        EtdConfigSet set = runV1(iou(8));

        assertEquals(1, set.getCommands().size());        // even count: no zero padding
        ConfigList r = routine(set, "IOUThrValue");
        assertEquals(8, value(r, "LOOP_SIZE_PTR"));
        // Two inputs per output: 8 / 2 = 4, and the odd test expects 4 for 7 too, so the count is
        // rounded up.
        assertEquals(4, value(r, "NUM_OF_OUTPUTS"));
        assertEquals(45, value(r, "THR_IOU"));
        assertEquals(70, value(r, "IN_VEC_MAX_SQR_A_SIZE_PTR"));
        // Slot 3 streams the square sizes from 1000 with 8 repeats, while slots 0 and 1 stream
        // from 2000 and 3000.
        assertEquals(dfm(3, CopyType.DFM_SRC), value(r, "IN_VEC_SQR_A_SIZE_PTR"));
        // The condition result is drained by sink slot 2 to 900.
        assertEquals(dfm(2, CopyType.DFM_SNK), value(r, "OUT_SCALAR_IOU_CONDITION_PTR"));
        assertEquals(List.of(2000), sdma(set, 0, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(List.of(3000), sdma(set, 1, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(List.of(1000), sdma(set, 3, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(List.of(8), sdma(set, 3, "SRC_ND_AGU_RPT_1"));
        assertEquals(List.of(900), sdma(set, 2, "SNK_ND_AGU_BASE_0_LOW"));
        assertEquals(List.of(8), sdma(set, 2, "CPA_SRC_FLOW_SIZE"));    // 4 x 2 outputs
        registered("IOUThrValue");
    }

    @Test
    void iouThrValueOddCountZeroPadsTheLastOutputRow() {
        chip(HwDescSystems.CARACAL);
        // Same preset with 7 inputs.
        EtdConfigSet set = runV1(iou(7));

        // The odd count adds a second command that rewrites the padded part of the output.
        assertEquals(2, set.getCommands().size());
        assertEquals(4, value(routine(set, "IOUThrValue"), "NUM_OF_OUTPUTS"));
        // The padding command alone, so the sdma checks below only see its slots.
        List<Command> pad = set.getCommands().subList(1, 2);
        ConfigList cp = routine(set, "CpDfm");
        assertEquals(2, value(cp, "LOOP_SIZE"));                   // last dim-0 entry of the 4 x 2 output
        // The pad copy reads on DFM source 1 and writes back on sink 2.
        assertEquals(dfm(1, CopyType.DFM_SRC), value(cp, "INPUT_BASE"));
        assertEquals(dfm(2, CopyType.DFM_SNK), value(cp, "OUTPUT_BASE"));
        // 903 = 900 + 3, index 3 of dim 0 of size 4; the same address is read and rewritten in
        // place.
        assertEquals(List.of(903), sdma(pad, 1, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(List.of(903), sdma(pad, 2, "SNK_ND_AGU_BASE_0_LOW"));
        // 8-bit output: mask 0x0000FFFF, written complemented per half (low 0, high 0xFFFF)
        assertEquals(0xFFFF, last(sdma(pad, 1, "CORE_0_D_MANIP_BYTE_MASK_HIGH")));
        assertEquals(0, last(sdma(pad, 1, "CORE_0_D_MANIP_BYTE_MASK_LOW")));
        registered("CpDfm");
    }

    /** Norm1Vec, CalcShiftForSqrt and the Obb routines are CARACAL-only, so this job runs on CARACAL. */
    @Test
    void iouThrValueObbWorksInTheIouTempRegion() {
        chip(HwDescSystems.CARACAL);
        ThrIOUValueObbTdb box = new ThrIOUValueObbTdb("iouObb");
        // All constant and LUT ports share one one-element L1A port at 40; no assertion below
        // reads their addresses.
        for (String p : new String[] {ThrIOUValueObbTdb.inSqrPort_b, ThrIOUValueObbTdb.inSqrPort_c,
                ThrIOUValueObbTdb.maxXPort, ThrIOUValueObbTdb.maxYPort, ThrIOUValueObbTdb.const0Port,
                ThrIOUValueObbTdb.const1Port, ThrIOUValueObbTdb.const2Port, ThrIOUValueObbTdb.const4Port,
                ThrIOUValueObbTdb.const7Port, ThrIOUValueObbTdb.const0x4000Port, ThrIOUValueObbTdb.const1e7Port,
                ThrIOUValueObbTdb.constlog2Port, ThrIOUValueObbTdb.constminus2Port,
                ThrIOUValueObbTdb.constminus23Port, ThrIOUValueObbTdb.constswh4Port,
                ThrIOUValueObbTdb.constswh4_1Port, ThrIOUValueObbTdb.constswh8Port,
                ThrIOUValueObbTdb.constsxy4Port, ThrIOUValueObbTdb.lutSqrt1Port, ThrIOUValueObbTdb.lutExpMsbPort,
                ThrIOUValueObbTdb.lutExpLsbPort, ThrIOUValueObbTdb.lutDiv1Port, ThrIOUValueObbTdb.lutLogPort}) {
            box.setInPort(p, port(L1A, 40, 16, 1));
        }
        box.setInPort(ThrIOUValueObbTdb.inSqrPort_a, port(L2, 1000, 16, 10));
        box.setInPort(ThrIOUValueObbTdb.inSqrPort_scov, port(L2, 1500, 16, 10));
        box.setInPort(ThrIOUValueObbTdb.targetXPort, port(L2, 2000, 16, 10));
        box.setInPort(ThrIOUValueObbTdb.targetYPort, port(L2, 2500, 16, 10));
        // inMaxScoreSqr is 1 × 4 at 20, so element [0,3] is at 20 + 3 = 23.
        box.setInPort(ThrIOUValueObbTdb.inMaxScoreSqrPort, port(L1A, 20, 16, 1, 4));
        box.setInPort(ThrIOUValueObbTdb.iouTempPort, port(L1A, 100, 16, 1));
        // The IOU condition output is 8-bit, 5 × 2 = 10 elements at L1A 900.
        box.setOutPortData(ThrIOUValueObbTdb.outIOUCondPort, port(L1A, 900, 8, 5, 2));
        box.setParamData("ThrIOU", 45);
        box.setParamData("mlBoxes", 64.0);
        EtdConfigSet set = runV1(box);

        // As with the scratch space in CalcCMatrix, temporaries sit 0x2000 above an L1A address,
        // here the iouTemp base.
        int temp1 = 0x2000 + 100;
        ConfigList min = routine(set, "MinTwoVecs16bits");          // min(inMaxScoreSqr[0,3], Scov)
        // The min step reads element [0,3] directly and Scov from DFM source 0.
        assertEquals(23, value(min, "IFMAP0_BASE"));
        assertEquals(dfm(0, CopyType.DFM_SRC), value(min, "IFMAP1_BASE"));
        assertEquals(temp1, value(min, "OFMAP_BASE"));
        assertEquals(10, value(min, "LOOP_SIZE"));
        assertEquals(1500, sdma(set, 0, "SRC_ND_AGU_BASE_0_LOW").get(0));  // Scov streamed first
        assertTrue(sdma(set, 0, "SRC_ND_AGU_BASE_0_LOW").contains(2000));  // targetX on slot 0
        assertEquals(List.of(2500), sdma(set, 1, "SRC_ND_AGU_BASE_0_LOW"));  // targetY on slot 1
        ConfigList thr = routine(set, "IOUThrValueObb");
        // The threshold step reads the IOU vector one 525-element step above temp1.
        assertEquals(temp1 + 525, value(thr, "IN_VEC_IOU_BASE"));
        assertEquals(dfm(2, CopyType.DFM_SNK), value(thr, "OUT_SCALAR_IOU_CONDITION_BASE"));
        assertEquals(45, value(thr, "THR_IOU"));
        assertEquals(10, value(thr, "LOOP_SIZE"));
        assertEquals(List.of(900), sdma(set, 2, "SNK_ND_AGU_BASE_0_LOW"));
        // One flow moves all 5 × 2 = 10 condition values.
        assertEquals(List.of(10), sdma(set, 2, "CPA_SRC_FLOW_SIZE"));
        registered("IOUThrValueObb", "Norm1Vec", "Norm2Vec", "CalcShiftForSqrt", "VecAndScalarShiftNew",
                "MaxTwoVecs16bits", "MinTwoVecs16bits");
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void numOfScoresAboveThrCountsTheInputScores(HwDescSystems c) {
        chip(c);
        NumOfScoresAboveThrTdb box = new NumOfScoresAboveThrTdb("nsat");
        // 40 scores at L1A 100, filtered into an equal-sized output at 200.
        box.setInPort(NumOfScoresAboveThrTdb.inScoresPort, port(L1A, 100, 16, 40));
        box.setOutPortData(NumOfScoresAboveThrTdb.outScoresPort, port(L1A, 200, 16, 40));
        box.setOutPortData(NumOfScoresAboveThrTdb.outNofScoresAboveThrPort, port(L1A, 300, 16, 1));
        // The inScoreThr parameter becomes SCORE_THR_VALUE unchanged.
        box.setParamData("inScoreThr", 77);
        EtdConfigSet set = runV1(box);

        ConfigList r = routine(set, "NumOfScoresAboveThr");
        // One iteration per input score.
        assertEquals(40, value(r, "LOOP_SIZE"));
        assertEquals(100, value(r, "IN_MAX_SCORES_PTR"));
        assertEquals(200, value(r, "OUT_MAX_FILTERED_SCORES_PTR"));
        // The count output is a single element at 300.
        assertEquals(300, value(r, "OUT_SCORE_COUNTER_PTR"));
        assertEquals(77, value(r, "SCORE_THR_VALUE"));
        registered("NumOfScoresAboveThr");
    }
}
