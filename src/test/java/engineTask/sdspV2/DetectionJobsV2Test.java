/*
 * Tests that each detection post-processing box on the LYNX chip, once given ports and parameters
 * and run through runV2, yields an EtdConfigSet with the expected routine configs and per-slot DMA
 * engine registers. Each test builds a box, either directly or through a Boxes helper, and runs
 * it. It then reads routine values by name with routine and value, and per-slot registers with
 * sdma. It ends by calling registered with the routine names it expects. Boxes holds state across
 * calls, so chip must run before every test and reset after it.
 */
package engineTask.sdspV2;

import static engineTask.Boxes.bestElement;
import static engineTask.Boxes.copyAddrV2;
import static engineTask.Boxes.dfm;
import static engineTask.Boxes.engLists;
import static engineTask.Boxes.iou;
import static engineTask.Boxes.last;
import static engineTask.Boxes.port;
import static engineTask.Boxes.registered;
import static engineTask.Boxes.routine;
import static engineTask.Boxes.runV2;
import static engineTask.Boxes.sdma;
import static engineTask.Boxes.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import asminstruction.CSMAddresses;

import cfgModel.Command;
import cfgModel.Config;
import cfgModel.ConfigList;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities.CopyType;

import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.BoxDecode1AxisTdb;
import dsp.etdmodel.boxes.CalcSqrTdb;
import dsp.etdmodel.boxes.InterSTwoLinesTdb;
import dsp.etdmodel.boxes.MaxVecPrepTdb;
import dsp.etdmodel.boxes.NumOfScoresAboveThrTdb;

import engineTask.Boxes;

import hwDescManager.common.HwDescSystems;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Detection post-processing jobs of LYNX, run through sdspV2.Tdb2Etd.calc. */
class DetectionJobsV2Test {

    /**
     * Short aliases for the two banks that every port below is placed in.
     */
    private static final MemBankNames L2 = MemBankNames.L2;
    private static final MemBankNames L1A = MemBankNames.L1_SDSPA;

    @BeforeEach
    void chip() {
        // Runs before every test; the LYNX-specific argument-write behaviour checked in the
        // BestElement tests depends on this selection.
        Boxes.chip(HwDescSystems.LYNX);
    }

    @AfterEach
    void reset() {
        // Pairs with chip above, so no test relies on Boxes state left over from a previous one.
        Boxes.reset();
    }

    /** The slot's AGU base in memory (low, high) equals the tensor's copy address. */
    private static void aguBase(EtdConfigSet set, int slot, String side, MemBankNames bank, int base) {
        // The address is split at bit 16: the LOW register must hold exactly one value, the low 16
        // bits, and only the first HIGH value is compared. For example, address 0x12345 gives LOW
        // 0x2345 and HIGH 1; the message side + slot reads like "SNK1".
        int addr = copyAddrV2(bank, base);
        assertEquals(List.of(addr & 0xFFFF), sdma(set, slot, side + "_ND_AGU_BASE_0_LOW"), side + slot);
        assertEquals(addr >> 16, sdma(set, slot, side + "_ND_AGU_BASE_0_HIGH").get(0), side + slot);
    }

    @Test
    void boxDecodingSplitsTheOutputColumnsBetweenTwoSinkEngines() {
        BoxDecode1AxisTdb box = new BoxDecode1AxisTdb("bd");
        box.setInPort(BoxDecode1AxisTdb.ifmapPort, port(L1A, 100, 16, 5, 2));
        box.setInPort(BoxDecode1AxisTdb.anchorsPort, port(L1A, 200, 16, 5, 2));
        box.setInPort(BoxDecode1AxisTdb.lutPort, port(L1A, 300, 16, 4, 1, 20));
        box.setInPort(BoxDecode1AxisTdb.loops1c3cPort, port(L1A, 400, 16, 5, 1));
        box.setInPort(BoxDecode1AxisTdb.loops1w3wPort, port(L1A, 420, 16, 5, 1));
        box.setInPort(BoxDecode1AxisTdb.loops2Qtx4lowPort, port(L1A, 440, 16, 5, 1));
        box.setInPort(BoxDecode1AxisTdb.loops2ExpLut4hghPort, port(L1A, 460, 16, 5, 1));
        box.setOutPortData(BoxDecode1AxisTdb.ofmapPort, port(L2, 1000, 16, 5, 4));
        // Parameters are set pairwise by index, so p and names must stay aligned. factorX 7 comes
        // out as FACTOR_TX, thrXhigh 20 as THRESH_HIGH, and factorWX + expIn + expDelta as
        // VQUANTU_SHIFT_W.
        int[] p = {7, 9, -20, 20, 3, -2};
        String[] names = {"factorX", "factorWX", "thrXlow", "thrXhigh", "expIn", "expDelta"};
        for (int i = 0; i < p.length; i++) {
            box.setParamData(names[i], p[i]);
        }
        EtdConfigSet set = runV2(box);

        ConfigList r = routine(set, "BoxDecoding");
        assertEquals(300 + 5 * 4, value(r, "LUT1_BASE"));       // dim-2 index 5, stride 4
        // Same LUT base and stride as LUT1, at index 15, giving 360.
        assertEquals(300 + 15 * 4, value(r, "LUT3_BASE"));
        // Both bases sit 5 past their port bases, 200 and 100.
        assertEquals(205, value(r, "B2_BASE"));
        assertEquals(105, value(r, "TW_BASE"));
        // The plain base of the loops2ExpLut4hgh port, with no offset added.
        assertEquals(460, value(r, "REVERSE_HIGH_BASE"));
        assertEquals(16, value(r, "LOOP_SIZE"));                // at least 16 for 5 rows
        assertEquals(5, value(r, "LOOP_PREDICATE"));
        assertEquals(7, value(r, "FACTOR_TX"));
        assertEquals(20, value(r, "THRESH_HIGH"));
        assertEquals(9 + 3 - 2, value(r, "VQUANTU_SHIFT_W"));
        assertEquals(4, value(r, "VQUANTU_SHIFT_C_OUT_POS"));
        assertEquals(0, value(r, "VQUANTU_SHIFT_C_OUT_NEG"));
        // The two final pointers name DFM sink slots 0 and 1, the two engines whose AGU bases are
        // checked below.
        assertEquals(dfm(0, CopyType.DFM_SNK), value(r, "FINAL_LOW_BASE"));
        assertEquals(dfm(1, CopyType.DFM_SNK), value(r, "FINAL_HIGH_BASE"));
        // columns 0,2 of the 5 x 4 ofmap on slot 0, columns 1,3 on slot 1
        aguBase(set, 0, "SNK", L2, 1000);
        // 1005 is the ofmap base plus one column of 5 entries, consistent with the axis step of 10
        // checked below.
        aguBase(set, 1, "SNK", L2, 1005);
        for (int slot = 0; slot < 2; slot++) {
            // Each sink repeats 5 rows by 2 columns, giving 10 entries, which is half of the 5 x 4
            // ofmap.
            assertEquals(List.of(5), sdma(set, slot, "SNK_ND_AGU_RPT_1"));
            assertEquals(List.of(2), sdma(set, slot, "SNK_ND_AGU_RPT_2"));
            assertEquals(List.of(10), sdma(set, slot, "SNK_MULT_AXIS_1"));   // two columns apart
            // last only checks the final write to the shift register, not every value written.
            assertEquals(-2, last(sdma(set, slot, "CORE_0_D_MANIP_DATA_SHFT")));  // expDelta
        }
        registered("BoxDecoding");
    }

    private static Config named(ConfigList list, String addrStr) {
        // Returns the first config whose address string matches exactly, so any later duplicates
        // are ignored; a missing name fails the test with that name instead of returning null.
        return list.getCfgList().stream().filter(c -> addrStr.equals(c.addrStr)).findFirst()
                .orElseThrow(() -> new AssertionError("no config " + addrStr));
    }

    @Test
    void bestElementLoadsTheClassIndexThenWritesAtTheRunTimeOffset() {
        // The string picks the unit variant; the "init" variant is tested below and gives a
        // different split value and offset.
        EtdConfigSet set = runV2(bestElement("next"));

        // The two commands are SetArgument16Bit followed by BestElement; get(0) below is therefore
        // the argument command.
        assertEquals(2, set.getCommands().size());
        ConfigList arg = routine(set, "SetArgument16Bit");
        assertEquals(50, value(arg, "IN_VALUE_PTR"));
        assertEquals(1, value(arg, "MULTIPY_VALUE"));
        // The write goes to argument base plus 1, and the immediate read below uses its own base
        // plus 1, so both sides use index 1.
        assertEquals(CSMAddresses.ASIP_TO_ARGUMENT_ADDRESS + 1, value(arg, "WRITE_TO_ARGUMENT_PTR_LOW"));
        assertEquals(1, set.getCommands().get(0).splitValue);
        ConfigList r = routine(set, "BestElement");
        assertEquals(10, value(r, "LOOP_SIZE"));                 // classes: dim 1 of inMaxVector
        // The bases 1000, 900 and 800 come from the ports that the bestElement helper builds.
        assertEquals(1000, value(r, "IN_VEC_BASE"));
        assertEquals(900, value(r, "OUT_SCORE_INDEX_BASE"));
        assertEquals(800, value(r, "OUT_SCORE_BASE"));
        // on LYNX the offset is an immediate argument write in place of the plain config
        Config offset = named(r, "SIMPLE ARGUMENT_WRITE_PTR_OFFSET_ARGUMENT");
        assertTrue(offset.isArgumentConfig());
        assertEquals(CSMAddresses.READING_ARGUMENT_FROM_ASIP + 1, offset.value);
        // The plain config must be absent, so the argument config replaces it rather than being
        // added next to it.
        assertFalse(r.getCfgList().stream().anyMatch(c -> c.addrStr.equals("WRITE_PTR_OFFSET_ARGUMENT")));
        registered("SetArgument16Bit", "BestElement");
    }

    @Test
    void bestElementInitUnitWritesAtOffsetZero() {
        EtdConfigSet set = runV2(bestElement("init"));

        // The init variant raises the first command's split value from 1 to 1 + 17.
        assertEquals(1 + 17, set.getCommands().get(0).splitValue);
        ConfigList r = routine(set, "BestElement");
        assertEquals(0, value(r, "WRITE_PTR_OFFSET_ARGUMENT"));
        // With a plain zero offset, no argument config of any kind may appear in the routine.
        assertFalse(r.getCfgList().stream().anyMatch(Config::isArgumentConfig));
    }

    @Test
    void calcSqrStreamsEachCoordinateOnItsOwnEngine() {
        CalcSqrTdb box = new CalcSqrTdb("sqr");
        // The four coordinates lie 20 entries apart from base 2000, so slot ich starts at 2000 +
        // 20 * ich; slot 3, for example, starts at 2060.
        box.setInPort(CalcSqrTdb.cordinatePort, port(L2, 2000, 16, 20, 1, 4));
        box.setOutPortData(CalcSqrTdb.outSqrPort, port(L1A, 500, 16, 20));
        EtdConfigSet set = runV2(box);

        ConfigList r = routine(set, "CalcSQR");
        assertEquals(20, value(r, "LOOP_SIZE"));
        String[] in = {"IN_TOP_RIGHT_X_PTR", "IN_TOP_RIGHT_Y_PTR", "IN_BOTTOM_LEFT_X_PTR", "IN_BOTTOM_LEFT_Y_PTR"};
        for (int ich = 0; ich < 4; ich++) {   // coordinate ich (dim 2, stride 20) on slot ich
            assertEquals(dfm(ich, CopyType.DFM_SRC), value(r, in[ich]));
            aguBase(set, ich, "SRC", L2, 2000 + 20 * ich);
            assertEquals(List.of(20), sdma(set, ich, "SRC_ND_AGU_RPT_1"));
        }
        // Source slots 0 to 3 carry the coordinates, and slot 4 is the only sink.
        assertEquals(dfm(4, CopyType.DFM_SNK), value(r, "SQR_VEC0_PTR"));
        aguBase(set, 4, "SNK", L1A, 500);
        assertEquals(List.of(20), sdma(set, 4, "SNK_ND_AGU_RPT_1"));
        registered("CalcSQR");
    }

    @Test
    void maxVecPrepReadsTheBestBoxAtTheOffsetP0Writes() {
        MaxVecPrepTdb box = new MaxVecPrepTdb("mvp");
        box.setInPort(MaxVecPrepTdb.inMaxElementIndexPort, port(L1A, 10, 16, 1));
        box.setInPort(MaxVecPrepTdb.inMaxClassIndexPort, port(L1A, 20, 16, 1));
        box.setInPort(MaxVecPrepTdb.inMaxVectorIndexPort, port(L1A, 30, 16, 1));
        box.setInPort(MaxVecPrepTdb.inSQRPort, port(L2, 3000, 16, 100, 1, 1));
        box.setInPort(MaxVecPrepTdb.inCordinatePort, port(L2, 1000, 16, 100, 4, 1));
        box.setOutPortData(MaxVecPrepTdb.outMaxClassIndexPort, port(L1A, 40, 16, 1));
        box.setOutPortData(MaxVecPrepTdb.outScoresIndicesPort, port(L1A, 50, 16, 1));
        box.setOutPortData(MaxVecPrepTdb.outMaxCordinatePort, port(L1A, 100, 16, 4, 8));
        box.setOutPortData(MaxVecPrepTdb.outMaxSQRPort, port(L1A, 200, 16, 8));
        EtdConfigSet set = runV2(box);

        // The commands are P0 then P1; subList(1, 2) below selects P1 alone.
        assertEquals(2, set.getCommands().size());
        ConfigList p0 = routine(set, "MaxVecPrep16BitP0");
        assertEquals(30, value(p0, "IN_MAX_INDX0_VEC_PTR"));
        assertEquals(10, value(p0, "IN_ELEMENT_INDX_PTR"));
        assertEquals(40, value(p0, "OUT_MAX_CLASS_INDX_PTR"));
        assertEquals(50, value(p0, "OUT_LOGIC_INDX_BASE"));
        // P0 writes argument index 0, with no +1 as in BestElement; P1 reads the same index
        // through READING_ARGUMENT_FROM_ASIP without an offset.
        assertEquals(CSMAddresses.ASIP_TO_ARGUMENT_ADDRESS, value(p0, "WRITE_TO_ARGUMENT_PTR_LOW"));
        ConfigList p1 = routine(set, "MapIusEyhn52FdxW2");
        assertEquals(20, value(p1, "IN_CLASS_INDX0_BASE"));
        assertEquals(dfm(0, CopyType.DFM_SRC), value(p1, "MAX_ELEMENT_OFFSET_BASE"));
        assertEquals(dfm(1, CopyType.DFM_SRC), value(p1, "MAX_SQR_OFFSET_BASE"));
        assertEquals(100, value(p1, "OUT_MAX_CORDINATE_VEC_BASE"));
        assertEquals(200, value(p1, "OUT_SQR_PTR"));
        assertEquals(4, value(p1, "OUT_CODINATE_INC"));          // dim-1 stride of outMaxCordinate
        // slot 0 reads the 4 coordinates of one box (stride 100), slot 1 one square
        aguBase(set, 0, "SRC", L2, 1000);
        // Slot 0 repeats over the 4 coordinates, and the zero-pad axis step of 100 matches the 100
        // entries of each coordinate in the port.
        assertEquals(List.of(4), sdma(set, 0, "SRC_ND_AGU_RPT_2"));
        assertEquals(100, last(sdma(set, 0, "ZPAD_MULT_AXIS_1")));
        aguBase(set, 1, "SRC", L2, 3000);
        // each source offset becomes an immediate write of argument 0
        for (int slot = 0; slot < 2; slot++) {
            // Takes the first config list of the slot within the P1 command only.
            ConfigList src = engLists(set.getCommands().subList(1, 2), slot).get(0);
            Config offset = named(src, "SIMPLE ARGUMENT_SRC_ND_AGU_OFST_1");
            assertTrue(offset.isArgumentConfig());
            assertEquals(CSMAddresses.READING_ARGUMENT_FROM_ASIP, offset.value);
            assertFalse(src.getCfgList().stream().anyMatch(c -> c.addrStr.equals("SRC_ND_AGU_OFST_1")));
        }
        registered("MaxVecPrep16BitP0", "MapIusEyhn52FdxW2");
    }

    @Test
    void interSTwoLinesReadsBothPointsAndDrainsTheIntersection() {
        InterSTwoLinesTdb box = new InterSTwoLinesTdb("i2l");
        // The second point starts 50 entries after the first, so slot 1 reads from 1050 and slot 0
        // from 1000.
        box.setInPort(InterSTwoLinesTdb.inCordinatePort, port(L2, 1000, 16, 50, 1, 2));
        box.setInPort(InterSTwoLinesTdb.inMaxCordinatePort, port(L1A, 60, 16, 4, 2));
        box.setOutPortData(InterSTwoLinesTdb.outIntersectionPort, port(L1A, 700, 16, 50));
        EtdConfigSet set = runV2(box);

        ConfigList r = routine(set, "InterSTwoLines");
        assertEquals(50, value(r, "LOOP_SIZE_PTR"));
        // The right point A maps to slot 1 and the left point B to slot 0, the reverse of port
        // order.
        assertEquals(dfm(1, CopyType.DFM_SRC), value(r, "IN_VEC_RIGHT_POINT_A_PTR"));
        assertEquals(dfm(0, CopyType.DFM_SRC), value(r, "IN_VEC_LEFT_POINT_B_PTR"));
        assertEquals(dfm(2, CopyType.DFM_SNK), value(r, "OUT_VEC_INTERS_RESULT_PTR"));
        assertEquals(64, value(r, "IN_VEC_MAX_RIGHT_POINT_PTR"));   // column 1, stride 4
        assertEquals(60, value(r, "IN_VEC_MAX_LEFT_POINT_PTR"));
        aguBase(set, 0, "SRC", L2, 1000);
        aguBase(set, 1, "SRC", L2, 1050);
        assertEquals(List.of(50), sdma(set, 1, "SRC_ND_AGU_RPT_1"));
        aguBase(set, 2, "SNK", L1A, 700);
        assertEquals(List.of(50), sdma(set, 2, "SNK_ND_AGU_RPT_1"));
        registered("InterSTwoLines");
    }

    @Test
    void iouThrValueStreamsThreeInputsIntoTheThreshold() {
        // The count 8 is passed to the Boxes iou helper, which builds the box and its ports.
        EtdConfigSet set = runV2(iou(8));

        assertEquals(1, set.getCommands().size());             // even count: no zero padding
        ConfigList r = routine(set, "IOUThrValue");
        assertEquals(8, value(r, "LOOP_SIZE_PTR"));
        // Outputs are packed as pairs: 8 gives 4 rows of 2, and the odd-count test below shows 7
        // also gives 4.
        assertEquals(4, value(r, "NUM_OF_OUTPUTS"));
        assertEquals(45, value(r, "THR_IOU"));
        assertEquals(70, value(r, "IN_VEC_MAX_SQR_A_SIZE_PTR"));
        // Source slots 0, 1 and 3 carry the inputs and slot 2 is the sink, so slot numbers do not
        // follow argument order.
        assertEquals(dfm(0, CopyType.DFM_SRC), value(r, "IN_VEC_INTRS_SQR_LENGTH_PTR"));
        assertEquals(dfm(3, CopyType.DFM_SRC), value(r, "IN_VEC_SQR_A_SIZE_PTR"));
        assertEquals(dfm(2, CopyType.DFM_SNK), value(r, "OUT_SCALAR_IOU_CONDITION_PTR"));
        aguBase(set, 0, "SRC", L2, 2000);
        aguBase(set, 1, "SRC", L2, 3000);
        aguBase(set, 3, "SRC", L2, 1000);
        assertEquals(List.of(8), sdma(set, 3, "SRC_ND_AGU_RPT_1"));
        aguBase(set, 2, "SNK", L1A, 900);                        // 4 x 2 outputs
        assertEquals(List.of(4), sdma(set, 2, "SNK_ND_AGU_RPT_1"));
        assertEquals(List.of(2), sdma(set, 2, "SNK_ND_AGU_RPT_2"));
        registered("IOUThrValue");
    }

    @Test
    void iouThrValueOddCountOverwritesTheLastOutputRow() {
        // An odd count adds a second command, a CpDfm pass over the padded output.
        EtdConfigSet set = runV2(iou(7));

        assertEquals(2, set.getCommands().size());
        assertEquals(4, value(routine(set, "IOUThrValue"), "NUM_OF_OUTPUTS"));
        List<Command> pad = set.getCommands().subList(1, 2);
        ConfigList cp = routine(set, "CpDfm");
        // The loop size of 2 covers one row of the 4 x 2 output.
        assertEquals(2, value(cp, "LOOP_SIZE"));                  // last dim-0 entry of the 4 x 2 output
        assertEquals(dfm(1, CopyType.DFM_SRC), value(cp, "INPUT_BASE"));
        assertEquals(dfm(2, CopyType.DFM_SNK), value(cp, "OUTPUT_BASE"));
        // 903 is output base 900 plus row index 3, the last of the 4 rows.
        int last = copyAddrV2(L1A, 903);
        assertEquals(List.of(last & 0xFFFF), sdma(pad, 1, "SRC_ND_AGU_BASE_0_LOW"));
        // Source slot 1 and sink slot 2 both start at that row, so the copy reads and writes the
        // same place.
        assertEquals(List.of(last & 0xFFFF), sdma(pad, 2, "SNK_ND_AGU_BASE_0_LOW"));
        // 8-bit output: mask 0x0000FFFF, written complemented per half (low 0, high 0xFFFF)
        assertEquals(0xFFFF, last(sdma(pad, 1, "CORE_0_D_MANIP_BYTE_MASK_HIGH")));
        assertEquals(0, last(sdma(pad, 1, "CORE_0_D_MANIP_BYTE_MASK_LOW")));
        registered("CpDfm");
    }

    @Test
    void numOfScoresAboveThrCountsTheInputScores() {
        NumOfScoresAboveThrTdb box = new NumOfScoresAboveThrTdb("nsat");
        box.setInPort(NumOfScoresAboveThrTdb.inScoresPort, port(L1A, 100, 16, 40));
        box.setOutPortData(NumOfScoresAboveThrTdb.outScoresPort, port(L1A, 200, 16, 40));
        box.setOutPortData(NumOfScoresAboveThrTdb.outNofScoresAboveThrPort, port(L1A, 300, 16, 1));
        box.setParamData("inScoreThr", 77);
        EtdConfigSet set = runV2(box);

        ConfigList r = routine(set, "NumOfScoresAboveThr");
        // Loop size equals the 40 input scores; unlike the other tests, the pointers below are the
        // plain port bases and not DFM slots.
        assertEquals(40, value(r, "LOOP_SIZE"));
        assertEquals(100, value(r, "IN_MAX_SCORES_PTR"));
        assertEquals(200, value(r, "OUT_MAX_FILTERED_SCORES_PTR"));
        assertEquals(300, value(r, "OUT_SCORE_COUNTER_PTR"));
        // The inScoreThr parameter of 77 is passed through unchanged.
        assertEquals(77, value(r, "SCORE_THR_VALUE"));
        registered("NumOfScoresAboveThr");
    }
}
