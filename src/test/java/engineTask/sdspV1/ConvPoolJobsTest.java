/*
 * Checks how Tdb2Etd turns sdspV1 boxes into engine configuration on CARACAL and TIGER. The boxes
 * cover convolution, depthwise convolution, fully connected, requantisation, max and average
 * pooling, crop-resize and constant generators. Each test fills a box's ports and parameters and
 * converts it through etd(), which selects the chip first. It then reads routine arguments with
 * arg() and copy-engine register values with reg(). Expected values are built from the port
 * shapes, with the arithmetic written out in the assertions. Tests also check that the chosen
 * routine is registered with SDSP A or SDSP C and that rejected routines are not.
 */
package engineTask.sdspV1;

import static controlResources.common.EngCapabilities.CopyType.DFM_SNK;
import static controlResources.common.EngCapabilities.CopyType.DFM_SRC;
import static dsp.common.enums.MemBankNames.L1_SDSPA;
import static dsp.common.enums.MemBankNames.L1_SDSPC;
import static dsp.common.enums.MemBankNames.L1_SDSPC_PSUM;
import static dsp.common.enums.MemBankNames.L2;
import static engineTask.Boxes.dfm;
import static engineTask.Boxes.port;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cfgModel.Config;
import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.boxes.AvgPoolingTdb;
import dsp.etdmodel.boxes.ConstGeneratorL1Tdb;
import dsp.etdmodel.boxes.ConstGeneratorL2Tdb;
import dsp.etdmodel.boxes.ConvDwTdb;
import dsp.etdmodel.boxes.ConvPsumTdb;
import dsp.etdmodel.boxes.ConvTdb;
import dsp.etdmodel.boxes.CropResizeTdb;
import dsp.etdmodel.boxes.FullyConnectedTdb;
import dsp.etdmodel.boxes.MaxPoolingTdb;
import dsp.etdmodel.boxes.QReluQResTdb;
import dsp.etdmodel.boxes.QReluQTdb;
import dsp.etdmodel.general.TdBox;

import engineTask.Boxes;

import hwDescManager.common.HwDescSystems;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import routine.acml.AcmlSdsp;

/** Convolution and pooling jobs of engineTask.sdspV1, each run on CARACAL and TIGER. */
class ConvPoolJobsTest {

    /** A LUT of 4-bit codes; negative entries are stored as bytes (-8 becomes 248). */
    private static final String LUT = "[0,1,2,3,4,5,6,7,-8,-7,-6,-5,-4,-3,-2,-1]";

    /**
     * A composed annotation: each test marked with it runs once with CARACAL and once with TIGER.
     * RUNTIME retention is needed so that JUnit can see the parameterised-test annotations through
     * it.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    @interface BothChips {
    }

    @AfterEach
    void reset() {
        Boxes.reset();
    }

    /**
     * The chip must be set before Tdb2Etd.calc, because conversion reads the selected hardware
     * description.
     */
    private static EtdBox<?> etd(HwDescSystems chip, TdBox box) {
        Boxes.chip(chip);
        return (EtdBox<?>) Tdb2Etd.calc(box);
    }

    private static EtdConfigSet run(HwDescSystems chip, TdBox box) {
        return etd(chip, box).getConfiguration();
    }

    /** The argument of the routine's list among the given lists. */
    private static int arg(List<ConfigList> lists, String routine, String name) {
        // Takes the first list whose routine name matches and fails with "no routine ..." if there
        // is none. Boxes.value then picks the named argument from that list.
        return Boxes.value(lists.stream().filter(l -> routine.equals(l.getRoutineName())).findFirst()
                .orElseThrow(() -> new AssertionError("no routine " + routine)), name);
    }

    /** The last value written to reg on the copy engine of slot (module settings follow the defaults). */
    private static int reg(List<ConfigList> lists, int slot, String reg) {
        // Collects every write to reg from lists allocated to slot's engine, where the engine is
        // matched by identity with EtdBox.getEng. It returns the last write, so a later write
        // overrides an earlier default for the same register.
        List<Config> found = lists.stream().filter(l -> l.getEngAlloc() == EtdBox.getEng(slot))
                .flatMap(l -> l.getCfgList().stream()).filter(c -> reg.equals(c.addrStr)).collect(Collectors.toList());
        assertFalse(found.isEmpty(), "no " + reg + " on slot " + slot);
        return found.get(found.size() - 1).value;
    }

    /**
     * Shared convolution setup. The ifmap sits in L1_SDSPC at 0x100. psum (0x800) and ofmap
     * (0xA00) are 32-bit with the ofmap shape in L1_SDSPC_PSUM. It also sets the 4-bit LUT, 3 psum
     * shifts and the caller's dw.
     */
    private static <T extends TdBox> T conv(T box, EtensorDescriptor coeff, int[] ifmap, int[] ofmap, int dw) {
        box.setInPort("coeff", coeff);
        box.setInPort("ifmap", port(L1_SDSPC, 0x100, 8, true, ifmap));
        box.setInPort("psum", port(L1_SDSPC_PSUM, 0x800, 32, false, ofmap));
        box.setOutPortData("ofmap", port(L1_SDSPC_PSUM, 0xA00, 32, false, ofmap));
        box.setParamData("decompression_lut", LUT);
        box.setParamData("numOfShifts", 3);
        box.setParamData("dw", dw);
        return box;
    }

    // ---------------------------------------------------------------- convolutions

    @BothChips
    void convTdb1x1PadsThreeInputChannelsToFour(HwDescSystems chip) {
        // 1x1x3x16 8-bit kernel on a 4-channel 4x5 ifmap: engine 3 re-reads channel 0, masked out
        EtdConfigSet set = run(chip, conv(new ConvTdb("c"), port(L2, 0x400, 8, true, 1, 1, 3, 16),
                new int[]{4, 5, 4}, new int[]{4, 5, 2}, 1));
        // The etd name is upper case (CONV1X1X4X2), while the routine name keeps mixed case
        // (Conv1x1x4x2).
        List<ConfigList> l = Boxes.lists(set);
        assertEquals("CONV1X1X4X2", set.getEtdName());
        assertTrue(AcmlSdsp.getSdspC().isExist("Conv1x1x4x2"));
        // 20 = 4 * 5 pixels per channel. The same 20 is the step from one input channel plane to
        // the next.
        assertEquals(20, arg(l, "Conv1x1x4x2", "NUM_OF_REPITIONS"));
        assertEquals(0x100, arg(l, "Conv1x1x4x2", "FMAP_INPUT_ICH0_BASE"));
        assertEquals(20, arg(l, "Conv1x1x4x2", "FMAP_OFFSET_IN_INC"));
        // Output and psum channel 1 each start one 20-entry plane after channel 0.
        assertEquals(0xA00 + 20, arg(l, "Conv1x1x4x2", "PSUM_OUTPUT_OCH1_BASE"));
        assertEquals(0x800 + 20, arg(l, "Conv1x1x4x2", "PSUM_IN_OCH1_BASE"));
        // numOfShifts 3 from the helper ends up here unchanged.
        assertEquals(3, arg(l, "Conv1x1x4x2", "SHIFT_VALUE_FOR_PSUM_IN"));
        assertEquals(2, arg(l, "Conv1x1x4x2", "INVERT_MSB_MODE_ICH2"));
        // The padded fourth input channel gets mode 0, while the three real channels get 2.
        assertEquals(0, arg(l, "Conv1x1x4x2", "INVERT_MSB_MODE_ICH3"));
        // Three real channels at two bits each: 2 | 8 | 32 = 42.
        assertEquals(2 | 2 << 2 | 2 << 4, arg(l, "Conv1x1x4x2", "COEFF_INVERT_MSB_MODE"));
        // Coefficients for input channel 3 come from the DFM source of slot 3, the engine that
        // re-reads channel 0.
        assertEquals(dfm(3, DFM_SRC), arg(l, "Conv1x1x4x2", "COEFF_OCH01_ICH3_BASE"));
        assertEquals(16, arg(l, "Conv1x1x4x2", "COEFFS_PREDICATE"));
        // one och run of 16 bytes per engine, stepping the coeff och increment (3)
        assertEquals(3, reg(l, 0, "SRC_ND_AGU_INC_1"));
        assertEquals(16, reg(l, 0, "SRC_ND_AGU_RPT_1"));
        assertEquals(0x400, reg(l, 1, "SRC_ND_AGU_BASE_1_LOW"));
        // Slot 1 starts one byte in, at channel 1, while slot 3 starts back at channel 0, as the
        // padding note above says.
        assertEquals(1, reg(l, 1, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(0, reg(l, 3, "SRC_ND_AGU_BASE_0_LOW"));
        // Slot 3's bytes are all masked (0xFFFF), so the re-read channel adds nothing. Slot 2
        // keeps its data with mask 0.
        assertEquals(0xFFFF, reg(l, 3, "CORE_0_D_MANIP_BYTE_MASK_LOW"));
        assertEquals(0, reg(l, 2, "CORE_0_D_MANIP_BYTE_MASK_LOW"));
        // The split value is (ordinal of L1_SDSPC_PSUM + 1) * 4.
        assertEquals((L1_SDSPC_PSUM.ordinal() + 1) * 4, set.getCommands().get(0).splitValue);
    }

    @BothChips
    void convPsumTdb3x3StreamsKernelColumnsWithDecompression(HwDescSystems chip) {
        // 3x3x1x4 4-bit kernel (incs 1,3,9,9) on a 6x8 ifmap, ofmap 4x8, dw 2
        EtdConfigSet set = run(chip, conv(new ConvPsumTdb("c"), port(L2, 0x400, 4, false, 3, 3, 1, 4),
                new int[]{6, 8, 1}, new int[]{4, 8, 1}, 2));
        // The kernel has one input channel and one output path, so ConvPsumTdb maps to the 3x3x1x1
        // routine without psum shift.
        List<ConfigList> l = Boxes.lists(set);
        String r = "Conv3x3x1x1NoPsumShift";
        assertTrue(AcmlSdsp.getSdspC().isExist(r));
        assertEquals(24, arg(l, r, "COEFF_LOOP_SIZE"));
        // Kernel column 1 is streamed by the DFM source of slot 1.
        assertEquals(dfm(1, DFM_SRC), arg(l, r, "COEFF_COL1_BASE"));
        assertEquals(2, arg(l, r, "INVERT_MSB_MODE"));
        // With dw 2 the W loop halves: 8 columns become 4 repeats, each stepping 6 rows * 2 = 12.
        assertEquals(6 * 2, arg(l, r, "IFMAP_INC_W"));
        assertEquals(8 / 2, arg(l, r, "IFMAP_RPT_W"));
        assertEquals(6, arg(l, r, "IFMAP_INC_PHASE"));
        assertEquals(4 * 2, arg(l, r, "PSUM_OUT_INC_D2"));
        // Worked value: (4 - 2) * 4 * 2 = 16 = the wrap-around offset. The modulus is 8 * 4 = 32,
        // the whole 4x8 ofmap.
        assertEquals((8 / 2 - 2) * 4 * 2, arg(l, r, "PSUM_OUT_OFF_D2"));
        assertEquals(8 * 4, arg(l, r, "PSUM_OUT_MOD_D2"));
        assertEquals(6, arg(l, r, "DELAY_LINE_DEPTH"));
        // 48 = 6 * 8, the ifmap size. The delay line is one ifmap column, 6 deep.
        assertEquals(48, arg(l, r, "CONV_LOOP_SIZE"));
        assertEquals(32, arg(l, r, "PSUM_IN_PREDICATE"));
        assertEquals(0x800, arg(l, r, "PSUM_IN_BASE"));
        assertEquals(2, arg(l, r, "SCMU_DISABLE_PATTERN"));
        // engine k copies kernel column k: 8 och of 4 bits = 4 bytes, then 3 rows
        assertEquals(2 * 3, reg(l, 2, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(9, reg(l, 2, "SRC_ND_AGU_INC_1"));
        assertEquals(4, reg(l, 2, "SRC_ND_AGU_RPT_1"));
        assertEquals(3, reg(l, 2, "SRC_ND_AGU_RPT_2"));
        // 4 << 12 = 0x4000.
        assertEquals(4 << 12, reg(l, 0, "CORE_0_DECOMP_CFG_0"));
        // LUT entries 8 and 9 are -8 and -7, stored as the bytes 248 and 249, with entry 8 in the
        // low byte.
        assertEquals(248 | 249 << 8, reg(l, 0, "CORE_0_DECOMP_LUT_8_9"));
        assertEquals((L1_SDSPC_PSUM.ordinal() + 1) * 4, set.getCommands().get(0).splitValue);
    }

    @Test
    void convRoutineFollowsCoefficientShape() {
        // kH, kW, coeff ich, och, bits, ifmap channels -> routine, etd name
        Object[][] rows = {
            {1, 1, 4, 16, 8, 4, "Conv1x1x4x2", "CONV1X1X4X2"},
            {1, 1, 4, 8, 4, 4, "Conv1x1x4x2", "CONV1X1X4X2"},
            {1, 1, 2, 32, 8, 2, "Conv1x1x2x4_Bias", "CONV1X1X2X4"},
            {1, 1, 1, 32, 8, 1, "Conv1x1x1x4_Bias", "CONV1X1X1X4"},
            {2, 2, 1, 16, 8, 1, "Conv2x2x1x2NoPsumShift", "CONV2X2X1X2"},
            {2, 2, 1, 16, 8, 2, "Conv2x2x1x1_2Path", "CONV2X2X1X1_2Path"},
            {3, 3, 1, 8, 8, 1, "Conv3x3x1x1NoPsumShift", "CONV3X3X1X1"},
            {5, 1, 1, 8, 8, 1, "Conv5x1x1x1", "Conv5X1X1X1"},
            {1, 5, 1, 8, 8, 1, "Conv5x1x1x1", "Conv1X5X1X1"},
            {7, 1, 1, 8, 8, 1, "Conv7x1x1x1", "Conv7X1X1X1"},
            {1, 7, 1, 8, 8, 1, "Conv7x1x1x1", "Conv1X7X1X1"}};
        // Each row builds a ConvTdb with an 8x8 ifmap of the listed channel count and an 8x8x4
        // ofmap. The same 2x2x1x16 kernel gets a different routine for one or two ifmap channels.
        // 5x1 and 1x5 share a routine but get different etd names, as do 7x1 and 1x7.
        for (Object[] r : rows) {
            int[] k = {(int) r[0], (int) r[1], (int) r[2], (int) r[3]};
            EtdConfigSet set = run(HwDescSystems.CARACAL, conv(new ConvTdb("c"), port(L2, 0x400, (int) r[4], false, k),
                    new int[]{8, 8, (int) r[5]}, new int[]{8, 8, 4}, 1));
            assertEquals(r[7], set.getEtdName(), r[6].toString());
            Boxes.routine(set, (String) r[6]);
            assertTrue(AcmlSdsp.getSdspC().isExist((String) r[6]));
        }
        // 1x5 runs the 5x1 routine along W: the SCMU pattern follows the widths
        EtdConfigSet set = run(HwDescSystems.CARACAL, conv(new ConvTdb("c"), port(L2, 0x400, 8, false, 1, 5, 1, 8),
                new int[]{6, 9, 1}, new int[]{6, 5, 1}, 1));
        // 1x5 over a width-9 ifmap with a width-5 ofmap: SCMU is enabled for 5 positions and
        // disabled for 9 - 5 = 4.
        assertEquals(5, arg(Boxes.lists(set), "Conv5x1x1x1", "SCMU_ENABLE"));
        assertEquals(4, arg(Boxes.lists(set), "Conv5x1x1x1", "SCMU_DISABLE"));
        // A 4x4 kernel matches no routine and fails conversion.
        assertThrows(AssertionError.class, () -> run(HwDescSystems.CARACAL, conv(new ConvTdb("c"),
                port(L2, 0x400, 8, false, 4, 4, 1, 8), new int[]{8, 8, 1}, new int[]{5, 5, 1}, 1)));

        // coefficients read in place from L1: the second output group starts 16 och further on
        set = run(HwDescSystems.CARACAL, conv(new ConvTdb("c"), port(L1_SDSPC, 0x400, 8, false, 1, 1, 2, 32),
                new int[]{8, 8, 2}, new int[]{8, 8, 4}, 1));
        // With coefficients already in L1_SDSPC their address is used directly. Output group 23
        // begins 16 channels * 2 input channels = 32 bytes in, at 0x420, and input channel 1 is
        // one byte after that.
        assertEquals(0x400 + 16 * 2, arg(Boxes.lists(set), "Conv1x1x2x4_Bias", "COEFF_OCH23_ICH0_BASE"));
        assertEquals(0x400 + 1 + 16 * 2, arg(Boxes.lists(set), "Conv1x1x2x4_Bias", "COEFF_OCH23_ICH1_BASE"));
        set = run(HwDescSystems.CARACAL, conv(new ConvTdb("c"), port(L1_SDSPC, 0x400, 8, false, 1, 1, 1, 32),
                new int[]{8, 8, 1}, new int[]{8, 8, 4}, 1));
        // With one input channel the offset is 16 * 1, so the pointer is 0x410.
        assertEquals(0x400 + 16, arg(Boxes.lists(set), "Conv1x1x1x4_Bias", "COEFF_BASE_OCH23_ICH0_PTR"));
    }

    @Test
    void convTdbAndConvPsumTdbGiveTheSameConvConfiguration() {
        EtdBox<?> plain = etd(HwDescSystems.TIGER, conv(new ConvTdb("c"), port(L2, 0x400, 4, false, 2, 2, 1, 8),
                new int[]{6, 8, 1}, new int[]{5, 8, 2}, 2));
        EtdBox<?> psum = etd(HwDescSystems.TIGER, conv(new ConvPsumTdb("c"), port(L2, 0x400, 4, false, 2, 2, 1, 8),
                new int[]{6, 8, 1}, new int[]{5, 8, 2}, 2));
        // Both box classes become a ConvEtd, and their config strings must match one for one.
        assertInstanceOf(ConvEtd.class, plain);
        assertInstanceOf(ConvEtd.class, psum);
        List<String> a = Boxes.configs(plain.getConfiguration()).stream().map(Config::toString).collect(Collectors.toList());
        List<String> b = Boxes.configs(psum.getConfiguration()).stream().map(Config::toString).collect(Collectors.toList());
        assertEquals(a, b);
        // PSUM_IN_MOD_W is the 5x8 ofmap plane: 8 * 5 = 40, printed as 0x28.
        assertTrue(a.stream().anyMatch(s -> s.contains("PSUM_IN_MOD_W = 0x" + Integer.toHexString(8 * 5))));
    }

    @BothChips
    void convDwTwoPathsStride2AddsARowForOddHeight(HwDescSystems chip) {
        TdBox box = new ConvDwTdb("dw");
        box.setInPort("coeff", port(L2, 0x400, 4, false, 3, 1, 1, 16));
        // Two ifmap channels of 7x6 with stride 2 give a 3x6 ofmap per channel, so the two-path,
        // stride-2 routine is used.
        box.setInPort("ifmap", port(L1_SDSPC, 0x100, 8, false, 7, 6, 2));
        box.setInPort("bias", port(L1_SDSPC_PSUM, 0x800, 32, false, 1, 1, 2));
        box.setOutPortData("ofmap", port(L1_SDSPC_PSUM, 0xA00, 32, false, 3, 6, 2));
        box.setParamData("decompression_lut", LUT);
        box.setParamData("strideH", 2);
        EtdConfigSet set = run(chip, box);
        List<ConfigList> l = Boxes.lists(set);
        String r = "Conv3x1_2paths_Bias_Stride2";
        assertTrue(AcmlSdsp.getSdspC().isExist(r));
        assertEquals(16, arg(l, r, "COEFF_LOOP_SIZE"));
        assertEquals(dfm(2, DFM_SRC), arg(l, r, "COEFF_BASE_ROW2_PTR"));
        // One channel plane is 7 * 6 = 42 bytes, so channel 1 starts at 0x12A.
        assertEquals(0x100 + 42, arg(l, r, "FMAP_ICH1_BASE_PTR"));
        // The odd height 7 is read as 8 rows.
        assertEquals(7 + 1, arg(l, r, "FMAP_RPT_D1_PTR"));
        assertEquals(7, arg(l, r, "FMAP_INC_D2_PTR"));
        assertEquals(3, arg(l, r, "PSUM_INC_D2_PTR"));
        assertEquals(6, arg(l, r, "PSUM_RPT_D2_PTR"));
        assertEquals(8 * 6, arg(l, r, "CONV_LOOP_SIZE_PTR"));
        // 18 = 3 * 6 output pixels. Output channel 1 starts one plane on, and bias channel 1 one
        // entry on at 0x801.
        assertEquals(18, arg(l, r, "OFMAP_NOFRES"));
        assertEquals(0xA00 + 18, arg(l, r, "OUTPUT_OCH1_BASE_PTR"));
        assertEquals(0x801, arg(l, r, "BIAS_OCH1_BASE_PTR"));
        // Enable is 7 - 3 + 1 = 5, disable is stride 2 + 1 = 3.
        assertEquals(7 - 3 + 1, arg(l, r, "SCMU_ENABLE_PATTERN_PTR"));
        assertEquals(2 + 1, arg(l, r, "SCMU_DISABLE_PATTERN_PTR"));
        assertEquals(1, arg(l, r, "STRIDE2_ENABLE_PATTERN"));
        // engine i copies kernel row i: 16 channels of 4 bits = 8 bytes
        assertEquals(2, reg(l, 2, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(8, reg(l, 2, "SRC_ND_AGU_RPT_1"));
        // Unlike the plain convolutions, the split value here is 0x100, the ifmap base.
        assertEquals(0x100, set.getCommands().get(0).splitValue);
    }

    @Test
    void convDwThreePathsStride1() {
        TdBox box = new ConvDwTdb("dw");
        box.setInPort("coeff", port(L2, 0x400, 4, false, 3, 1, 1, 24));
        box.setInPort("ifmap", port(L1_SDSPC, 0x100, 8, true, 7, 6, 3));
        box.setInPort("bias", port(L1_SDSPC_PSUM, 0x800, 32, false, 1, 1, 3));
        box.setOutPortData("ofmap", port(L1_SDSPC_PSUM, 0xA00, 32, false, 5, 6, 3));
        box.setParamData("decompression_lut", LUT);
        box.setParamData("strideH", 1);
        List<ConfigList> l = Boxes.lists(run(HwDescSystems.CARACAL, box));
        // Three ifmap channels at stride 1 select the three-path routine. Its name still ends in
        // Stride2_new.
        String r = "Conv3x1_3paths_Bias_Stride2_new";
        assertEquals(24, arg(l, r, "COEFF_LOOP_SIZE"));
        assertEquals(2, arg(l, r, "INVERT_MSB_MODE"));
        // Channel 2 starts 2 * 42 = 84 into the ifmap and 2 * 30 into the 5x6 ofmap.
        assertEquals(0x100 + 2 * 42, arg(l, r, "FMAP_ICH2_BASE_PTR"));
        assertEquals(0xA00 + 2 * 30, arg(l, r, "OUTPUT_OCH2_BASE_PTR"));
        // At stride 1 the height-7 read is not rounded up, so it stays 7. The stride-2 pattern is
        // all ones.
        assertEquals(7, arg(l, r, "FMAP_RPT_D1_PTR"));
        assertEquals(2, arg(l, r, "SCMU_DISABLE_PATTERN_PTR"));
        assertEquals(0xFFFF, arg(l, r, "STRIDE2_ENABLE_PATTERN"));
        // 24 channels * 4 bits / 8 = 12 bytes per kernel row.
        assertEquals(24 * 4 / 8, reg(l, 1, "SRC_ND_AGU_RPT_1"));
    }

    // ---------------------------------------------------------------- fully connected

    private static TdBox fc(int cout) {
        // The input vector is 32x2 in L1_SDSPA at 0x100. Coefficients are 1x1x64xcout at 4 bits in
        // L2 at 0x400. Output is 8 entries of 32 bits at 0x300.
        TdBox box = new FullyConnectedTdb("fc");
        box.setInPort(FullyConnectedTdb.inPort, port(L1_SDSPA, 0x100, 8, true, 32, 2));
        box.setInPort(FullyConnectedTdb.coeffPort, port(L2, 0x400, 4, false, 1, 1, 64, cout));
        box.setOutPortData(FullyConnectedTdb.outPort, port(L1_SDSPA, 0x300, 32, false, 1, 1, 8));
        box.setParamData("decompression_lut", LUT);
        return box;
    }

    @BothChips
    void fullyConnectedSplitsCoefficientsOverFourEngines(HwDescSystems chip) {
        // Cin 64, Cout 2 at 4 bits, viewed as 2 halves x 32 rows x 2 columns (incs 1, 2, 64)
        List<ConfigList> l = Boxes.lists(Boxes.twice(fc(2), box -> run(chip, (TdBox) box)));
        String r = "FullyConnected";
        assertTrue(AcmlSdsp.getSdspA().isExist(r));
        // Worked value: (64 * 8 / 4) >> 1 = 64.
        assertEquals((64 * 8 / 4) >> 1, arg(l, r, "LOOP_SIZE"));
        assertEquals(2, arg(l, r, "INPUT_RPT1"));
        assertEquals(4, arg(l, r, "INPUT_INC2"));
        assertEquals(8, arg(l, r, "INPUT_RPT2"));
        // 32 / 2 - 1 = 15 cycles with ifmap reads disabled.
        assertEquals(32 / 2 - 1, arg(l, r, "IFMAP_READ_DIS_CYC"));
        assertEquals(64, arg(l, r, "OFMAP_READ_EN_CYC"));
        assertEquals(2, arg(l, r, "INVERT_MSB_MODE"));
        assertEquals(0x100, arg(l, r, "IN_VEC_BASE"));
        assertEquals(dfm(2, DFM_SRC), arg(l, r, "IN_VECB_COEFF_L_BASE"));
        // The output vector 3 base is 3 * 2 past 0x300.
        assertEquals(0x300 + 6, arg(l, r, "OUT_VEC3_BASE"));
        assertEquals(2, arg(l, r, "OFMAP_PREDICATE"));
        assertEquals(4, arg(l, r, "IFMAP_PREDICATE"));
        // slice i = half (i % 2) of column (i / 2)
        assertEquals(0x400, reg(l, 0, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(0x401, reg(l, 1, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(0x440, reg(l, 2, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(0x441, reg(l, 3, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(32, reg(l, 3, "SRC_ND_AGU_RPT_2"));
        assertEquals(2, reg(l, 3, "SRC_ND_AGU_INC_2"));
        // LUT entries 14 and 15 are -2 and -1, stored as 254 and 255.
        assertEquals(254 | 255 << 8, reg(l, 3, "CORE_0_DECOMP_LUT_14_15"));
    }

    @Test
    void fullyConnectedSingleOutputColumnIsReadTwiceAndMasked() {
        // With cout 1 there is no second column. Slots 2 and 3 re-read column 0 (0x400, 0x401) and
        // slot 2's data is fully masked. OFMAP_PREDICATE drops from 2 to 0.
        List<ConfigList> l = Boxes.lists(run(HwDescSystems.CARACAL, fc(1)));
        assertEquals(0, arg(l, "FullyConnected", "OFMAP_PREDICATE"));
        assertEquals(0x400, reg(l, 2, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(0x401, reg(l, 3, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(0xFFFF, reg(l, 2, "CORE_0_D_MANIP_BYTE_MASK_LOW"));
        assertEquals(0, reg(l, 1, "CORE_0_D_MANIP_BYTE_MASK_LOW"));
    }

    // ---------------------------------------------------------------- requantisation

    private static <T extends QReluQTdb> T qrelu(T box, int outBits, String nonLinear) {
        // The 32-bit ifmap is 4x5x4 at 0x100. The delta info has two L2 parts, 16-bit at 0x400 and
        // 8-bit at 0x500. There is a 64-entry 16-bit LUT at 0x600 and a 4x5x2 ofmap at 0x1000 of
        // the given width.
        box.setInPort(QReluQTdb.ifmapPort, port(L1_SDSPA, 0x100, 32, false, 4, 5, 4));
        box.setInPort(QReluQTdb.deltaQInfoPort, new EtensorDescriptor(Boxes.tensor(L2, 0x400, 16, false, 16),
                Boxes.tensor(L2, 0x500, 8, false, 16)));
        box.setInPort(QReluQTdb.lutPort, port(L2, 0x600, 16, false, 64));
        box.setOutPortData(QReluQTdb.ofmapPort, port(L2, 0x1000, outBits, true, 4, 5, 2));
        box.setParamData("nonLinear", nonLinear);
        box.setParamData("convOutputExp", 10);
        box.setParamData("ofmapExp", 6);
        box.setParamData("activationOutExp", 9);
        box.setParamData("reluThHigh", 0);
        box.setParamData("padding", 8);
        return box;
    }

    @BothChips
    void qReluQRelu8BitRequantisesThroughStreamedFactors(HwDescSystems chip) {
        EtdBox<?> etd = etd(chip, qrelu(new QReluQTdb("q"), 8, "Relu"));
        assertInstanceOf(QReluQEtd.class, etd);
        List<ConfigList> l = Boxes.lists(etd.getConfiguration());
        String r = "Q32ReluQ16";
        assertTrue(AcmlSdsp.getSdspA().isExist(r));
        // Each ifmap channel is a 4 * 5 = 20 entry plane, so channel 3 starts at 0x13C.
        assertEquals(0x100 + 3 * 20, arg(l, r, "IFMAP3_BASE"));
        assertEquals(dfm(2, DFM_SRC), arg(l, r, "ML_REFACTOR_BASE"));
        assertEquals(dfm(1, DFM_SRC), arg(l, r, "CONV_DELTA_EXP_BASE"));
        assertEquals(dfm(0, DFM_SNK), arg(l, r, "OFMAP_BASE"));
        // 40 = 4 * 5 * 2 ofmap entries. The sink flow size matches it.
        assertEquals(40, arg(l, r, "LOOP_SIZE"));
        assertEquals(0x7fff, arg(l, r, "RELU_THR")); // unsigned ofmap, no threshold given
        // convOutputExp 10, ofmapExp 6: 10 - 6 + 1 = 5.
        assertEquals(10 - 6 + 1, arg(l, r, "QUANT_16_TO_8_SHIFT"));
        assertEquals(3, arg(l, r, "OFMAP_MODE_TYPE"));
        assertEquals(4, arg(l, r, "FMAP_INC_D2"));
        assertEquals(5, arg(l, r, "FMAP_RPT_D2"));
        assertEquals(0x1000, reg(l, 0, "SNK_ND_AGU_BASE_0_LOW"));
        assertEquals(20, reg(l, 0, "SNK_ND_AGU_INC_3"));
        assertEquals(40, reg(l, 0, "CPA_SRC_FLOW_SIZE"));
        assertEquals(0xFF00, reg(l, 0, "CORE_0_D_MANIP_BYTE_MASK_HIGH")); // top 8 bits padded
        // Slot 1 streams the 8-bit part at 0x500, which the routine reads as CONV_DELTA_EXP
        // through DFM 1. Slot 2 streams the 16-bit part at 0x400, read as ML_REFACTOR through DFM
        // 2.
        assertEquals(0x500, reg(l, 1, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(0x400, reg(l, 2, "SRC_ND_AGU_BASE_0_LOW"));
    }

    @Test
    void qReluQWideOutputOrNonLinearTakeOtherRoutines() {
        // 16-bit output: 32 channels go to two output engines, one half of dim 2 each
        List<ConfigList> l = Boxes.lists(run(HwDescSystems.CARACAL, qrelu(new QReluQTdb("q"), 16, "Relu")));
        // The sink on slot 3 starts one 20-entry half after the sink on slot 0.
        assertEquals(2, arg(l, "QRelu16bit", "NOF_OUTPUTS"));
        assertEquals(20, arg(l, "QRelu16bit", "LOOP_SIZE"));
        assertEquals(dfm(3, DFM_SNK), arg(l, "QRelu16bit", "OFMAP1_BASE"));
        assertEquals(10 - 6 + 1, arg(l, "QRelu16bit", "QUANT_16_TO_8_SHIFT"));
        assertEquals(0x1000, reg(l, 0, "SNK_ND_AGU_BASE_0_LOW"));
        assertEquals(0x1000 + 20, reg(l, 3, "SNK_ND_AGU_BASE_0_LOW"));
        // any other activation: LUT routine, loop 2 * size + 1, LUT streamed on engine 3
        l = Boxes.lists(run(HwDescSystems.CARACAL, qrelu(new QReluQTdb("q"), 8, "Sigmoid")));
        assertTrue(AcmlSdsp.getSdspA().isExist("Q32NLQ16"));
        assertFalse(AcmlSdsp.getSdspA().isExist("Q32ReluQ16"));
        // Worked value: 2 * 40 + 1 = 81. The shift uses activationOutExp instead: 9 - 6 + 1 = 4.
        assertEquals(2 * 40 + 1, arg(l, "Q32NLQ16", "LOOP_SIZE"));
        assertEquals(40, arg(l, "Q32NLQ16", "IFMAP_SIZE"));
        assertEquals(9 - 6 + 1, arg(l, "Q32NLQ16", "QUANT_16_TO_8_SHIFT"));
        assertEquals(dfm(3, DFM_SRC), arg(l, "Q32NLQ16", "LUT_BASE"));
        // All 64 LUT entries go through slot 3 in one run.
        assertEquals(0x600, reg(l, 3, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(64, reg(l, 3, "SRC_ND_AGU_RPT_1"));
    }

    private static QReluQResTdb fused(boolean resBeforeRelu, int convExp, int resExp) {
        // Reuses the requantisation setup and adds an 8-bit 4x5x2 residual at 0x800. It also sets
        // ofmapExp 4, threshold 100 and the residual, relu and add exponents.
        QReluQResTdb box = qrelu(new QReluQResTdb("r"), 8, "Relu");
        box.setInPort(QReluQResTdb.resPort, port(L2, 0x800, 8, true, 4, 5, 2));
        box.setParamData("resBeforeReluFlag", resBeforeRelu);
        box.setParamData("convOutputExp", convExp);
        box.setParamData("ofmapExp", 4);
        box.setParamData("reluThHigh", 100);
        box.setParamData("residualExp", resExp);
        box.setParamData("reluOutputExp", 6);
        box.setParamData("addOutputExp", 9);
        return box;
    }

    @BothChips
    void q32FusedOpQ16ReluThenAddWritesRightThenLeftHalf(HwDescSystems chip) {
        // QReluQResTdb takes the Q32FusedOpQ16 branch, not the QReluQ one
        EtdBox<?> etd = etd(chip, fused(false, 7, 5));
        assertInstanceOf(Q32FusedOpQ16Etd.class, etd);
        EtdConfigSet set = etd.getConfiguration();
        // Two commands. The first writes the right half (cyclic shift 0, write enables low), the
        // second the left half (shift 16, enables high).
        assertEquals(2, set.getCommands().size());
        assertTrue(AcmlSdsp.getSdspA().isExist("ReluAdd_1Path"));
        String r = "ReluAdd_1Path";
        List<ConfigList> right = set.getCommands().get(0).getEngCfgList();
        List<ConfigList> left = set.getCommands().get(1).getEngCfgList();
        // maxExp = max(5, min(7, 6)) = 6
        assertEquals(100 * 2, arg(right, r, "RELU_THR"));
        // Worked values: 16 + (5 - 6) - 1 = 14, then 6 + 1 - 4 + 1 = 4, then 7 - 6 + 9 = 10.
        assertEquals(16 + (5 - 6) - 1, arg(right, r, "RESIDUE_PROMOTE_8_TO_16_SHIFT"));
        assertEquals(6 + 1 - 4 + 1, arg(right, r, "QUANT_16_TO_8_SHIFT"));
        assertEquals(7 - 6 + 9, arg(right, r, "DELTA_TO_MAX_EXP"));
        assertEquals(32767, arg(right, r, "PARAM_FOR_2ST_RELU"));
        assertEquals(20, arg(right, r, "LOOP_SIZE"));
        assertEquals(dfm(1, DFM_SRC), arg(right, r, "RESIDUE_BASE"));
        assertEquals(dfm(3, DFM_SRC), arg(right, r, "ML_REFACTOR_BASE"));
        // The right pass reads ifmap 1 at 0x114 and the left pass reads ifmap 0 at 0x128. Slot 1
        // streams the residual from 0x800.
        assertEquals(0x100 + 20, arg(right, r, "IFMAP1_BASE"));
        assertEquals(0x100 + 40, arg(left, r, "IFMAP0_BASE"));
        assertEquals(0, arg(right, r, "CYCLIC_SHIFT_VAL"));
        assertEquals(16, arg(left, r, "CYCLIC_SHIFT_VAL"));
        assertEquals(0x800, reg(right, 1, "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(0, reg(right, 0, "CORE_0_CYC_SHFT"));
        assertEquals(16, reg(left, 0, "CORE_0_CYC_SHFT"));
        assertEquals(0xFFFF, reg(right, 0, "SNK_WEM_LOW"));
        assertEquals(0, reg(right, 0, "SNK_WEM_HIGH"));
        assertEquals(0, reg(left, 0, "SNK_WEM_LOW"));
        assertEquals(0xFFFF, reg(left, 0, "SNK_WEM_HIGH"));
    }

    @Test
    void q32FusedOpQ16AddThenReluWhenResidualComesFirst() {
        EtdConfigSet set = run(HwDescSystems.CARACAL, fused(true, 5, 7));
        List<ConfigList> l = set.getCommands().get(1).getEngCfgList();
        String r = "AddRelu_1Path";
        // With the residual first only AddRelu_1Path is registered.
        assertFalse(AcmlSdsp.getSdspA().isExist("ReluAdd_1Path"));
        // maxExp = max(7, 5) = 7: threshold scaled by 2^(9 - 8), residual promoted by 16 - 1
        assertEquals(200, arg(l, r, "RELU_THR"));
        // Worked values: 5 - 7 = -2, then 7 + 1 - 4 + 1 = 5. The left pass's IFMAP1 is at 0x100 +
        // 60 = 0x13C.
        assertEquals(5 - 7, arg(l, r, "ALIGN_ML_SHIFT"));
        assertEquals(16 - 1, arg(l, r, "RESIDUE_PROMOTE_8_TO_16_SHIFT"));
        assertEquals(7 + 1 - 4 + 1, arg(l, r, "QUANT_16_TO_8_SHIFT"));
        assertEquals(0x100 + 60, arg(l, r, "IFMAP1_BASE"));
    }

    // ---------------------------------------------------------------- pooling

    private static void params(TdBox box, Object... kv) {
        // kv alternates parameter names and values.
        for (int i = 0; i < kv.length; i += 2) {
            box.setParamData((String) kv[i], kv[i + 1]);
        }
    }

    @BothChips
    void maxPoolingStreamsPaddedWindows(HwDescSystems chip) {
        // 16x16x64 signed input, 3x3 stride 2, top/left pad 1 -> 8x8x64
        TdBox box = new MaxPoolingTdb("mp");
        box.setInPort(MaxPoolingTdb.inPort, port(L2, 0x100, 8, false, 16, 16, 64));
        box.setOutPortData(MaxPoolingTdb.outPort, port(L2, 0x8000, 8, false, 8, 8, 64));
        params(box, "kernelH", 3, "kernelW", 3, "strideH", 2, "strideW", 2, "zpHTop", 1, "zpHLow", 0,
                "zpWLeft", 1, "zpWRight", 0);
        List<ConfigList> l = Boxes.lists(run(chip, box));
        String r = "MaxPooling";
        assertTrue(AcmlSdsp.getSdspA().isExist(r));
        // 8 * 8 * 64 * 9 = 36864, split into the low 15 bits (36864 & 0x7FFF = 4096) and the rest
        // (36864 >> 15 = 1).
        int loop = 8 * 8 * 64 * 9;
        assertEquals(loop & 0x7FFF, arg(l, r, "LOOP_SIZE_LOW"));
        assertEquals(loop >> 15, arg(l, r, "LOOP_SIZE_HIGH"));
        assertEquals(dfm(0, DFM_SRC), arg(l, r, "IN_BASE"));
        assertEquals(dfm(1, DFM_SNK), arg(l, r, "OUT_BASE"));
        // 9 = the 3x3 window size.
        assertEquals(9, arg(l, r, "VARU_SIL_BLOCK_MODE"));
        assertEquals(8 * 8 * 64, arg(l, r, "OFMAP_SIZE"));
        assertEquals(8, arg(l, r, "NUM_OF_DIS_CYC_PTR"));
        // The source walks 3 kernel positions, steps by stride 2 and repeats 8 output columns.
        assertEquals(3, reg(l, 0, "SRC_ND_AGU_RPT_2"));
        assertEquals(2, reg(l, 0, "SRC_ND_AGU_INC_3"));
        assertEquals(8, reg(l, 0, "SRC_ND_AGU_RPT_4"));
        assertEquals(0x100, reg(l, 0, "SRC_ND_AGU_BASE_0_LOW"));
        // The axis-0 zero-pad band runs from pad 1 to 16 + 1 - 1 = 16. Axis 1 multiplies by the
        // width 16.
        assertEquals(1, reg(l, 0, "ZPAD_THRESH_LW_AXIS_0"));
        assertEquals(16 + 1 - 1, reg(l, 0, "ZPAD_THRESH_HGH_AXIS_0"));
        assertEquals(16, reg(l, 0, "ZPAD_MULT_AXIS_1"));
        assertEquals(0x8080, reg(l, 0, "ZPAD_PAD_WORD_LOW")); // signed data pads with 0x80
        assertEquals(0x8000, reg(l, 1, "SNK_ND_AGU_BASE_0_LOW"));
        assertEquals(8, reg(l, 1, "SNK_ND_AGU_RPT_2"));
        // The sink repeats 8 and flows all 4096 outputs.
        assertEquals(8 * 8 * 64, reg(l, 1, "CPA_SRC_FLOW_SIZE"));
    }

    @BothChips
    void avgPoolingBuildsBothNormFactorTablesThenPools(HwDescSystems chip) {
        // 7x9x32 unsigned input, kernel 3x2, stride 2, pads H 1/1, W 0/1 -> 4x5x32
        TdBox box = new AvgPoolingTdb("ap");
        box.setInPort(AvgPoolingTdb.inPort, port(L2, 0x100, 8, true, 7, 9, 32));
        box.setOutPortData(AvgPoolingTdb.outPort, port(L2, 0x2000, 8, true, 4, 5, 32));
        box.setInPort(AvgPoolingTdb.lutHPort, port(L1_SDSPA, 0x100, 16, false, 16));
        box.setInPort(AvgPoolingTdb.lutWPort, port(L1_SDSPA, 0x120, 16, false, 16));
        box.setOutPortData(AvgPoolingTdb.nfHoutPort, port(L1_SDSPA, 0x140, 16, false, 4));
        box.setOutPortData(AvgPoolingTdb.nfWoutPort, port(L1_SDSPA, 0x160, 16, false, 5));
        params(box, "kernelH", 3, "kernelW", 2, "strideH", 2, "strideW", 2, "zpHTop", 1, "zpHLow", 1,
                "zpWLeft", 0, "zpWRight", 1, "outShift", -2);
        EtdConfigSet set = run(chip, box);
        // Three commands in order: the H norm-factor table, the W table, then the pooling.
        assertEquals(3, set.getCommands().size());
        assertTrue(AcmlSdsp.getSdspA().isExist("AvgPoolingNormFactor"));
        assertTrue(AcmlSdsp.getSdspA().isExist("AvgPooling"));
        List<ConfigList> h = set.getCommands().get(0).getEngCfgList();
        List<ConfigList> w = set.getCommands().get(1).getEngCfgList();
        List<ConfigList> l = set.getCommands().get(2).getEngCfgList();
        String nf = "AvgPoolingNormFactor", r = "AvgPooling";
        assertEquals(3, arg(h, nf, "KERNEL"));
        // The H table gets H 7 plus top pad 1, and the W table gets W 9 plus left pad 0.
        assertEquals(7 + 1, arg(h, nf, "PAD_BEFORE_PLUS_SIDE"));
        assertEquals(0x100, arg(h, nf, "LUT_BASE"));
        assertEquals(0x140, arg(h, nf, "NF_BASE"));
        assertEquals(4, arg(h, nf, "OFMAP_SIZE"));
        assertEquals(2, arg(w, nf, "KERNEL"));
        assertEquals(9 + 0, arg(w, nf, "PAD_BEFORE_PLUS_SIDE"));
        assertEquals(0x120, arg(w, nf, "LUT_BASE"));
        assertEquals(5, arg(w, nf, "OFMAP_SIZE"));
        assertEquals(0x160, arg(l, r, "NF_BASE_W"));
        assertEquals(0x140, arg(l, r, "NF_BASE_H"));
        // 4 * 5 * 32 * 6 = 3840 fits in the low 15 bits.
        assertEquals(4 * 5 * 32 * 6, arg(l, r, "LOOP_SIZE_LOW"));
        assertEquals(6, arg(l, r, "KERNEL_SIZE"));
        assertEquals(0, arg(l, r, "OFMAP_SHIFT_POS")); // -2 + 1 for the unsigned output
        // outShift -2 plus 1 gives -1, stored as positive 0 and negative 1.
        assertEquals(1, arg(l, r, "OFMAP_SHIFT_NEG"));
        assertEquals(16 - (3 + 1), arg(l, r, "VACCU_OUT_ML")); // ceil(log2 6) + 1 unsigned
        assertEquals(5, arg(l, r, "SCMU_NUM_DISABLE"));
        assertEquals(32767, arg(l, r, "RELU_THR"));
        assertEquals(dfm(0, DFM_SRC), arg(l, r, "IFMAP_BASE"));
        assertEquals(2, reg(l, 0, "SRC_ND_AGU_RPT_2"));
        assertEquals(5, reg(l, 0, "SRC_ND_AGU_RPT_4"));
        // The W high pad threshold is 9 - 1 = 8. The pad word is 0, where the max-pooling case
        // pads with 0x80.
        assertEquals(9 - 1, reg(l, 0, "ZPAD_THRESH_HGH_AXIS_1"));
        assertEquals(0, reg(l, 0, "ZPAD_PAD_WORD_LOW"));
        assertEquals(0x2000, reg(l, 1, "SNK_ND_AGU_BASE_0_LOW"));
    }

    // ---------------------------------------------------------------- resize and constants

    private static TdBox cropResize(boolean nearest) {
        TdBox box = new CropResizeTdb("cr");
        for (int i = 0; i < 4; i++) {
            // Inputs input0 to input3 are 16x8 buffers at 0x100, 0x200, 0x300 and 0x400.
            box.setInPort("input" + i, port(L1_SDSPA, 0x100 * (i + 1), 8, false, 16, 8));
        }
        box.setOutPortData(CropResizeTdb.outputPort, port(L1_SDSPA, 0x800, 8, false, 32, 4));
        params(box, CropResizeTdb.modeNearest, nearest, CropResizeTdb.nItemsInX, 16, CropResizeTdb.nItemsInY, 1,
                CropResizeTdb.nItemsOutX, 32, CropResizeTdb.nItemsOutY, 4);
        return box;
    }

    @BothChips
    void cropResizeBilinearReadsFourBuffers(HwDescSystems chip) {
        EtdConfigSet set = run(chip, cropResize(false));
        List<ConfigList> l = Boxes.lists(set);
        String r = "CropResize_SingleBox";
        assertTrue(AcmlSdsp.getSdspA().isExist(r));
        assertEquals(0x100, arg(l, r, "IN_VEC_A_BASE"));
        // The third and fourth inputs become buffers C and D.
        assertEquals(0x300, arg(l, r, "IN_VEC_C_BASE"));
        assertEquals(0x400, arg(l, r, "IN_VEC_D_BASE"));
        assertEquals(0x800, arg(l, r, "OUT_VEC_BASE"));
        assertEquals(32, arg(l, r, "NITEMS_OUT_X"));
        // 32 * 4 = 128 output items.
        assertEquals(32 * 4, arg(l, r, "LOOP_SIZE"));
        // Bilinear mode keeps the given NITEMS_IN_Y of 1 and sets 4-buffer mode.
        assertEquals(List.of(1), Boxes.values(set, "DNN_RGN_SDSP_A0_SDSP_A_BILINU0_NITEMS_IN_Y"));
        assertEquals(List.of(4), Boxes.values(set, "DNN_RGN_SDSP_A0_SDSP_A_NCO2DU0_NITEMS_OUT_Y"));
        assertEquals(List.of(1), Boxes.values(set, "DNN_RGN_SDSP_A0_SDSP_A_BILINU0_MODE_4BUFFERS"));
        assertEquals(List.of(0), Boxes.values(set, "DNN_RGN_SDSP_A0_SDSP_A_BILINU0_MODE_NEAREST"));
    }

    @Test
    void cropResizeNearestReadsOneBufferAndAtLeastTwoRows() {
        EtdConfigSet set = run(HwDescSystems.TIGER, cropResize(true));
        List<ConfigList> l = Boxes.lists(set);
        // Nearest mode swaps the routine, so the bilinear one is never registered.
        assertFalse(AcmlSdsp.getSdspA().isExist("CropResize_SingleBox"));
        // Only input0 is used as the ifmap.
        assertEquals(0x100, arg(l, "ResizeNearestN", "IFMAP_BASE"));
        assertEquals(0x800, arg(l, "ResizeNearestN", "OFMAP_BASE"));
        // NITEMS_IN_Y rises from the given 1 to 2.
        assertEquals(List.of(2), Boxes.values(set, "DNN_RGN_SDSP_A0_SDSP_A_BILINU0_NITEMS_IN_Y"));
        assertEquals(List.of(0), Boxes.values(set, "DNN_RGN_SDSP_A0_SDSP_A_BILINU0_MODE_4BUFFERS"));
        assertEquals(List.of(1), Boxes.values(set, "DNN_RGN_SDSP_A0_SDSP_A_BILINU0_MODE_NEAREST"));
    }

    @BothChips
    void constGeneratorL1FillsTheSqueezedTensor(HwDescSystems chip) {
        // 4x1x3 squeezes to 4x3 with increments 1 and 4
        TdBox box = new ConstGeneratorL1Tdb("c1");
        box.setOutPortData(ConstGeneratorL1Tdb.outPort, port(L1_SDSPC, 0x180, 8, true, 4, 1, 3));
        box.setParamData(ConstGeneratorL1Tdb.constValue, 7);
        List<ConfigList> l = Boxes.lists(run(chip, box));
        String r = "ConstGenerator2D";
        assertTrue(AcmlSdsp.getSdspC().isExist(r));
        // 12 = 4 * 3 elements. The two dims repeat 4 and 3 with steps 1 and 4.
        assertEquals(12, arg(l, r, "LOOP_SIZE"));
        assertEquals(1, arg(l, r, "INC_1D"));
        assertEquals(4, arg(l, r, "INC_2D"));
        assertEquals(4, arg(l, r, "RPT_1D"));
        assertEquals(3, arg(l, r, "RPT_2D"));
        assertEquals(7, arg(l, r, "PARAMETER"));
        assertEquals(3, arg(l, r, "MODE_TYPE"));
        assertEquals(0x180, arg(l, r, "OFMAP_PTR"));
    }

    @BothChips
    void constGeneratorL2WritesThroughTheSinkEngine(HwDescSystems chip) {
        TdBox box = new ConstGeneratorL2Tdb("c2");
        box.setOutPortData(ConstGeneratorL2Tdb.outPort, port(L2, 0x12345, 16, false, 4, 3));
        box.setParamData(ConstGeneratorL2Tdb.constValue, -5);
        List<ConfigList> l = Boxes.lists(run(chip, box));
        String r = "ConstGenerator";
        assertTrue(AcmlSdsp.getSdspA().isExist(r));
        assertEquals(12, arg(l, r, "LOOP_SIZE"));
        // The negative constant passes through unchanged.
        assertEquals(-5, arg(l, r, "PARAMETER"));
        assertEquals(1, arg(l, r, "MODE_TYPE"));
        assertEquals(dfm(0, DFM_SNK), arg(l, r, "OFMAP_PTR"));
        assertEquals(12, reg(l, 0, "SNK_ND_AGU_RPT_1")); // dense 4x3 runs as one dim
        // The address 0x12345 is split into the low 16 bits, 0x2345, and the high part, 0x1.
        assertEquals(0x2345, reg(l, 0, "SNK_ND_AGU_BASE_0_LOW"));
        assertEquals(0x1, reg(l, 0, "SNK_ND_AGU_BASE_0_HIGH"));
        assertEquals(12, reg(l, 0, "CPA_SRC_FLOW_SIZE"));
    }
}
