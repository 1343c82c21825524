/*
 * Checks that LYNX convolution, fully connected, activation, pooling, crop-resize and
 * const-generator boxes become the expected SDSP routine fields, PSUM engine settings and
 * per-engine SDMA registers. Each test builds a box from ports and params and converts it with
 * Tdb2Etd, or builds the Etd class directly. It then reads the EtdConfigSet back through
 * Boxes.routine and Boxes.value for routine and PSUM fields, and through sdma for copy-engine
 * registers. The conv and activation helpers fix one shared tensor layout, so expected addresses
 * can be written as offsets from its bases.
 */
package engineTask.sdspV2;

import static dsp.common.enums.MemBankNames.L1_SDSPA;
import static dsp.common.enums.MemBankNames.L1_SDSPC;
import static dsp.common.enums.MemBankNames.L2;
import static engineTask.Boxes.routines;
import static engineTask.Boxes.sdma;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import configRegs.common.CfgConvRegisters;

import controlResources.common.EngCapabilities.CopyType;
import controlResources.common.EngCapabilities.EngineType;
import controlResources.common.IEngines;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.boxes.AvgPoolingTdb;
import dsp.etdmodel.boxes.ConstGeneratorL2Tdb;
import dsp.etdmodel.boxes.ConvPsumTdb;
import dsp.etdmodel.boxes.CropResizeTdb;
import dsp.etdmodel.boxes.FullyConnectedTdb;
import dsp.etdmodel.boxes.MaxPoolingTdb;
import dsp.etdmodel.boxes.lynx.ConvDwFsumOutTdb;
import dsp.etdmodel.boxes.lynx.ConvFsumOutTdb;
import dsp.etdmodel.boxes.lynx.ConvPsumInFsumOutTdb;
import dsp.etdmodel.boxes.lynx.ConvPsumOutTdb;
import dsp.etdmodel.boxes.lynx.ReluQResTdb;
import dsp.etdmodel.boxes.lynx.ReluQTdb;
import dsp.etdmodel.general.TdBox;

import engineTask.Boxes;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.util.List;

import lynxWorkInProcess.WorkInProcess;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import routine.acml.AcmlSdsp;

import services.graph.basic.Node;

/** LYNX conv, psum, activation, pooling, crop-resize and const-generator jobs (engineTask.sdspV2). */
class ConvPoolJobsV2Test {

    /**
     * Selects the LYNX hardware description before every test, because every expected routine
     * name, DFM window and copy address below belongs to that chip's layout.
     */
    @BeforeEach
    void lynx() {
        Boxes.chip(HwDescSystems.LYNX);
    }

    /**
     * Runs after every test and pairs with the chip selection above, so every test starts from the
     * same Boxes setup.
     */
    @AfterEach
    void reset() {
        Boxes.reset();
    }

    // ------------------------------------------------------------------ helpers

    private static EtdBox etd(Node box) {
        // The cast to EtdBox gives access to the configuration, the engine slots and the DFM
        // addresses. It throws ClassCastException if the converter returns any other type.
        return (EtdBox) Tdb2Etd.calc(box);
    }

    /** Byte address of an L2 word as the LYNX copy engines see it. */
    private static int l2(int word) {
        return Boxes.copyAddrV2(L2, word);
    }

    /**
     * Keeps the low 16 bits of the L2 byte address, which is what the *_BASE_0_LOW SDMA registers
     * hold; tests compare the rest as l2(word) >> 16 against the *_HIGH register.
     */
    private static int lo(int word) {
        return l2(word) & 0xFFFF;
    }

    /**
     * Looks up the DFM window the box gave to the engine in that slot for the given direction.
     * Routines read inputs from DFM_SRC windows and write outputs to DFM_SNK windows, so routine
     * base pointers are compared with these values.
     */
    private static int dfm(EtdBox etd, int slot, CopyType type) {
        return etd.getDfmAddr(EtdBox.getEng(slot), type);
    }

    /** PSE MODE: op, width, deltaQInfo offset, cout_simd_bqs=1, high_128, fsum_inc=1, pre-scale. */
    private static int mode(int op, int width, int dqOffset, int high, int preScale) {
        // Packs the fields as op in bits 0-1, width from bit 2, offset from bit 4, the fixed bits
        // 6 and 10, high at bit 8 and pre-scale from bit 12. For example, mode(0, 2, 0, 0, 2) = 0
        // + 8 + 0 + 64 + 0 + 1024 + 8192 = 9288. Fields stay apart only while op, width and
        // dqOffset are each below 4.
        return op + (width << 2) + (dqOffset << 4) + (1 << 6) + (high << 8) + (1 << 10) + (preScale << 12);
    }

    /** Conv box: ifmap 4x4xch at SDSPC 0x400, psum and ofmap 4x4x32 (dims incs 1, 4, 16). */
    private static <T extends TdBox> T conv(T box, int ifmapCh, int... coeff) {
        // The coeff dims come from the varargs. For example, conv(box, 2, 1, 1, 2, 32) gives a
        // dense 1x1x2x32 tensor whose dim-3 increment is 1*1*2 = 2, so input c and output o sit at
        // 0x100 + c + 2o.
        box.setInPort("coeff", Boxes.port(L1_SDSPA, 0x100, 8, coeff));
        box.setInPort("ifmap", Boxes.port(L1_SDSPC, 0x400, 8, 4, 4, ifmapCh));
        // deltaQInfo has two parts: a 16-bit tensor at 0x40, which the PSUM engine gets as SCALE,
        // and an 8-bit tensor at 0x80, which it gets as QUANT. Each part has 32 entries, one per
        // output channel.
        box.setInPort("deltaQInfo", new EtensorDescriptor(Boxes.tensor(L1_SDSPA, 0x40, 16, false, 32),
                Boxes.tensor(L1_SDSPA, 0x80, 8, false, 32)));
        box.setInPort("bias", Boxes.port(L1_SDSPA, 0xC0, 32, 1, 1, 32));
        box.setInPort("psum", Boxes.port(L1_SDSPA, 0x800, 32, 4, 4, 32));
        // psum and ofmap addresses step 16 per channel, one 4x4 plane. So ofmap channels 1, 2 and
        // 3 are the 0x1010, 0x1020 and 0x1030 that the PSUM registers are checked against.
        box.setOutPortData("ofmap", Boxes.port(L1_SDSPA, 0x1000, 8, 4, 4, 32));
        // Comes back as the conv routine's OUT_SHIFT_VAL.
        box.setParamData("numOfShifts", 3);
        box.setParamData(ConvPsumTdb.backOffOptim, 9); // pre-scale 9 / 4 = 2
        return box;
    }

    private static <T extends TdBox> T lutBox(T box, String nonLinear) {
        // The 4x4 planes give the routines LOOP_SIZE 16, and the 4 channels give NUM_OF_CH 4.
        box.setInPort("ifmap", Boxes.port(L1_SDSPA, 0x100, 16, 4, 4, 4)); // channel c at 0x100 + 16c
        // Twenty LUT entries; the one-path Sigmoid routine splits them into four tables of 5.
        box.setInPort("lut", Boxes.port(L1_SDSPA, 0x40, 16, 20));
        // Two 8-bit ofmap channels in L2, channel c at 0x3000 + 16c, each written out by its own
        // copy engine.
        box.setOutPortData("ofmap", Boxes.port(L2, 0x3000, 8, 4, 4, 2));
        box.setParamData("padding", 8);
        // The exponents are all different (-3 to -6), so each routine field shows which param it
        // came from: INPUT_EXP from convOutputExp, OFMAP_EXP from ofmapExp, and ACTIVATION_IN_EXP
        // from either activation exponent depending on nonLinear.
        box.setParamData("convOutputExp", -3);
        box.setParamData("activationInExp", -4);
        box.setParamData("activationOutExp", -5);
        box.setParamData("ofmapExp", -6);
        box.setParamData("nonLinear", nonLinear);
        return box;
    }

    private static ReluQResTdb aaqBox(boolean resBeforeRelu, String nonLinear) {
        ReluQResTdb box = lutBox(new ReluQResTdb("aaq"), nonLinear);
        // The residual's channel c lies at 0x2000 + 16c in L2, and copy engine c moves it into its
        // DFM_SRC window.
        box.setInPort(ReluQResTdb.resPort, Boxes.port(L2, 0x2000, 8, 4, 4, 2));
        // With true and Relu the tests expect the AddLutQ routine; with false and Relu they expect
        // LutAddQ.
        box.setParamData("resBeforeReluFlag", resBeforeRelu);
        // Read back as RESIDUAL_EXP; the plain activation box has none and gets 0.
        box.setParamData("residualExp", -7);
        return box;
    }

    // ------------------------------------------------------------------ conv jobs

    @Test
    void convFsumOutRunsConv1x1TwoInFourOutAndFinalSum() {
        // Two ifmap channels and a 1x1x2x32 coefficient tensor give a single command that runs the
        // 2-in, 4-out 1x1 routine together with a PSUM final sum.
        EtdBox etd = etd(conv(new ConvFsumOutTdb("c"), 2, 1, 1, 2, 32));
        EtdConfigSet set = etd.getConfiguration();

        assertEquals(1, set.getCommands().size());
        ConfigList cv = Boxes.routine(set, "Conv1x1k_8x8b_2x4c");
        assertTrue(AcmlSdsp.getSdspC().isExist("Conv1x1k_8x8b_2x4c"));
        assertEquals(0x400, Boxes.value(cv, "IFMAP0_BASE"));
        // With the dim-3 increment of 2, the ports take (input, output) = (0,0), (0,16), (1,0),
        // (1,16), which gives offsets 0, 2*16 = 32, 1 and 1 + 32 = 33.
        int[] coeffOffsets = {0, 32, 1, 33};
        for (int i = 0; i < 4; i++) {
            assertEquals(0x100 + coeffOffsets[i], Boxes.value(cv, "COEFF" + i + "_BASE"));
        }
        // The conv routine's ofmap ports point at the PSUM engine's port addresses, not at L1, so
        // the PSUM engine consumes the conv output.
        assertEquals(addrSpace.lynx.PsumEngine.getPsumEngPortAddr(3), Boxes.value(cv, "OFMAP3_BASE"));
        assertEquals(Boxes.value(cv, "OFMAP0_BASE"), Boxes.value(cv, "OFMAP5_BASE")); // unused port -> port 0
        assertEquals(3, Boxes.value(cv, "OUT_SHIFT_VAL"));
        assertEquals(0, Boxes.value(cv, "SINGLE_IFMAP_PORT"));
        // Both values are 16: one 4x4 plane per input channel, and 4x4 output positions per loop.
        assertEquals(16, Boxes.value(cv, "IFMAP_INC_CH"));
        assertEquals(16, Boxes.value(cv, "CONV_LOOP_SIZE"));

        // final sum: no psum read, writes ofmap channels 0 and 1, bias and deltaQInfo from the ports
        ConfigList ps = Boxes.routine(set, "PsumEng");
        assertEquals(EngineType.PSUM, ps.getEngineType());
        // Op 0 is the final sum, and pre-scale 2 comes from backOffOptim 9 / 4. The whole field is
        // 9288.
        assertEquals(mode(0, 2, 0, 0, 2), Boxes.value(ps, "MODE"));
        assertEquals(16, Boxes.value(ps, "LENGTH"));
        assertEquals(0, Boxes.value(ps, "L1RD0"));
        assertEquals(0x1000, Boxes.value(ps, "L1WR0"));
        assertEquals(0x1010, Boxes.value(ps, "L1WR1"));
        assertEquals(0xC0, Boxes.value(ps, "BIAS"));
        assertEquals(0x40, Boxes.value(ps, "SCALE"));
        assertEquals(0x80, Boxes.value(ps, "QUANT"));
    }

    @Test
    void convPsumRunsFour3x3CommandsOnCoefficientSlicesWithAlternatingHalves() {
        // One ifmap channel with 3x3x1x32 coefficients gives four commands, each pairing a conv
        // routine with a PSUM command for an 8-output-channel slice.
        EtdConfigSet set = etd(conv(new ConvPsumTdb("c"), 1, 3, 3, 1, 32)).getConfiguration();

        assertEquals(4, set.getCommands().size());
        assertTrue(AcmlSdsp.getSdspC().isExist("Conv3x3k_8x8b_1x1c"));
        List<ConfigList> cv = routines(set, "Conv3x3k_8x8b_1x1c");
        List<ConfigList> ps = routines(set, "PsumEng");
        for (int i = 0; i < 4; i++) {
            // coeff 3x3x1x32 has dim-3 increment 9: slice i starts at output channel 8i
            assertEquals(0x100 + 8 * i * 9, Boxes.value(cv.get(i), "COEFF0_BASE"));
            assertEquals(3, Boxes.value(cv.get(i), "KH"));
            // read-modify-write of psum channel i, deltaQInfo offset i, left/right toggling
            assertEquals(mode(1, 0, i, i % 2, 2), Boxes.value(ps.get(i), "MODE"));
            assertEquals(0x800 + 16 * i, Boxes.value(ps.get(i), "L1RD0"));
            assertEquals(0x800 + 16 * i, Boxes.value(ps.get(i), "L1WR0"));
            // Partial-sum commands get no bias; only the final-sum forms read the bias port at
            // 0xC0.
            assertEquals(0, Boxes.value(ps.get(i), "BIAS"));
        }
    }

    @Test
    void convPsumOutRunsSingleIfmapPortAndWritesOfmapQuarters() {
        // With a single ifmap channel the routine switches to single-port mode; the two-channel
        // final-sum test above has 0 here.
        EtdConfigSet set = etd(conv(new ConvPsumOutTdb("c"), 1, 1, 1, 1, 32)).getConfiguration();

        ConfigList cv = Boxes.routine(set, "Conv1x1k_8x8b_2x4c");
        assertEquals(1, Boxes.value(cv, "SINGLE_IFMAP_PORT"));
        assertEquals(0x100 + 32, Boxes.value(cv, "COEFF3_BASE"));
        assertEquals(0x100, Boxes.value(cv, "COEFF2_BASE"));

        // psum out without RMW: four ofmap channels read and written in place
        ConfigList ps = Boxes.routine(set, "PsumEng");
        // Op 1 at width 2 gives 1 + 8 + 64 + 1024 + 8192 = 9289. SCALE stays 0 because psum-out
        // does no deltaQInfo scaling.
        assertEquals(mode(1, 2, 0, 0, 2), Boxes.value(ps, "MODE"));
        assertEquals(0x1000, Boxes.value(ps, "L1RD0"));
        assertEquals(0x1020, Boxes.value(ps, "L1RD1"));
        assertEquals(0x1020, Boxes.value(ps, "L1WR1"));
        assertEquals(0x1010, Boxes.value(ps, "L1RDWR0"));
        assertEquals(0x1030, Boxes.value(ps, "L1RDWR1"));
        assertEquals(0, Boxes.value(ps, "SCALE"));
    }

    @Test
    void convPsumInFsumOutRuns2x2TwoPathOnIfmapAndOutputHalves() {
        // Four ifmap channels with 2x2x1x32 coefficients, whose dim-3 increment is 2*2*1 = 4, give
        // two commands, one per pair of ifmap channels and 16-channel output half.
        EtdConfigSet set = etd(conv(new ConvPsumInFsumOutTdb("c"), 4, 2, 2, 1, 32)).getConfiguration();

        assertTrue(AcmlSdsp.getSdspC().isExist("Conv2x2k_8x8b_1x1c_2p"));
        List<ConfigList> cv = routines(set, "Conv2x2k_8x8b_1x1c_2p");
        List<ConfigList> ps = routines(set, "PsumEng");
        assertEquals(2, cv.size());
        for (int h = 0; h < 2; h++) {
            // ifmap channels 2h, 2h+1; coefficients from channel 16h (dim-3 inc 4); 16-channel halves
            assertEquals(0x400 + 32 * h, Boxes.value(cv.get(h), "IFMAP0_BASE"));
            assertEquals(0x400 + 32 * h + 16, Boxes.value(cv.get(h), "IFMAP1_BASE"));
            assertEquals(0x100 + 16 * 4 * h + 1, Boxes.value(cv.get(h), "COEFF1_BASE"));
            assertEquals(4, Boxes.value(cv.get(h), "COEFF_INC"));
            assertEquals(mode(2, 1, 2 * h, 0, 2), Boxes.value(ps.get(h), "MODE"));
            assertEquals(0x1000 + 256 * h, Boxes.value(ps.get(h), "L1WR0"));
            assertEquals(0xC0 + 16 * h, Boxes.value(ps.get(h), "BIAS"));
        }
    }

    /** Tdb2Etd sets psumModeOp/RMWen per conv variant; PSUM reads, writes and bias follow them. */
    @Test
    void convVariantsSetPsumModeAndReadModifyWrite() {
        // {op, L1RD0, L1RD1, L1WR0, L1WR1, BIAS}; 8 out ports: RDWR carry ofmap channels 2, 3
        Object[][] rows = {
                {new ConvPsumOutTdb("a"), 1, 0x1000, 0x1020, 0x1000, 0x1020, 0},
                {new ConvPsumTdb("b"), 1, 0x800, 0x820, 0x800, 0x820, 0},
                {new ConvPsumInFsumOutTdb("c"), 2, 0x800, 0x820, 0x1000, 0x1010, 0xC0},
                {new ConvFsumOutTdb("d"), 0, 0, 0, 0x1000, 0x1010, 0xC0}};
        // Each row uses one ifmap channel and 64 output channels, which selects the 1-in, 8-out
        // 1x1 routine and PSUM width field 3.
        for (Object[] r : rows) {
            TdBox box = conv((TdBox) r[0], 1, 1, 1, 1, 64);
            EtdConfigSet set = etd(box).getConfiguration();
            String name = box.getNodeType();
            // The row's op is checked twice: once on the box param the conversion left behind, and
            // once inside the PSUM MODE field.
            assertEquals(r[1], box.getParamData("psumModeOp").getInt(), name);
            ConfigList ps = Boxes.routine(set, "PsumEng");
            Boxes.routine(set, "Conv1x1k_8x8b_1x8c");
            assertEquals(mode((int) r[1], 3, 0, 0, 2), Boxes.value(ps, "MODE"), name);
            String[] regs = {"L1RD0", "L1RD1", "L1WR0", "L1WR1", "BIAS"};
            for (int i = 0; i < regs.length; i++) {
                assertEquals(r[i + 2], Boxes.value(ps, regs[i]), name + " " + regs[i]);
            }
            // These two registers hold ofmap channels 2 and 3 for every variant, whether or not
            // the variant reads psum.
            assertEquals(0x1020, Boxes.value(ps, "L1RDWR0"), name);
            assertEquals(0x1030, Boxes.value(ps, "L1RDWR1"), name);
        }
    }

    @Test
    void convDwFsumOutRuns3x3DepthWiseWithFourPsumPorts() {
        // The depth-wise coefficient tensor is 3x3x32 with no input-channel dim; the two ifmap
        // channels come back as NUM_OF_CH.
        ConvDwFsumOutTdb box = conv(new ConvDwFsumOutTdb("dw"), 2, 3, 3, 32);
        box.setParamData("kernelSize", 3);
        EtdConfigSet set = etd(box).getConfiguration();

        ConfigList cv = Boxes.routine(set, "ConvDW3x3_8x8b");
        assertTrue(AcmlSdsp.getSdspC().isExist("ConvDW3x3_8x8b"));
        assertEquals(0x400, Boxes.value(cv, "IFMAP_BASE"));
        // Coefficient port k starts at 0x100 + 8k, so port 7 is at 0x138.
        assertEquals(0x100 + 7 * 8, Boxes.value(cv, "COEFF7_BASE"));
        assertEquals(2, Boxes.value(cv, "NUM_OF_CH"));
        // 8-bit: ports 4..7 repeat port 0
        assertEquals(Boxes.value(cv, "OFMAP0_BASE"), Boxes.value(cv, "OFMAP5_BASE"));
        assertEquals(addrSpace.lynx.PsumEngine.getPsumEngPortAddr(3), Boxes.value(cv, "OFMAP3_BASE"));
        ConfigList ps = Boxes.routine(set, "PsumEng");
        // Same final-sum MODE as the ConvFsumOut case, 9288.
        assertEquals(mode(0, 2, 0, 0, 2), Boxes.value(ps, "MODE"));
        assertEquals(0x1010, Boxes.value(ps, "L1WR1"));
        assertEquals(0xC0, Boxes.value(ps, "BIAS"));
    }

    // ------------------------------------------------------------------ fully connected

    @Test
    void fullyConnectedCopiesFourCoefficientHalvesThroughDfm() {
        FullyConnectedTdb box = new FullyConnectedTdb("fc");
        // A 64-element 8-bit input vector, 4-bit coefficients for 64 inputs by 2 outputs in L2,
        // and eight 32-bit outputs at 0x300.
        box.setInPort(FullyConnectedTdb.inPort, Boxes.port(L1_SDSPA, 0x200, 8, 64));
        box.setInPort(FullyConnectedTdb.coeffPort, Boxes.port(L2, 0x4000, 4, 1, 1, 64, 2)); // Cin 64, Cout 2
        box.setOutPortData(FullyConnectedTdb.outPort, Boxes.port(L1_SDSPA, 0x300, 32, 1, 1, 8));
        // Entry n is the value for nibble n, so nibbles 8 to 15 map to -8 through -1.
        box.setParamData("decompression_lut", List.of(0, 1, 2, 3, 4, 5, 6, 7, -8, -7, -6, -5, -4, -3, -2, -1));
        EtdBox etd = etd(box);
        EtdConfigSet set = etd.getConfiguration();

        ConfigList fc = Boxes.routine(set, "FullyConnected");
        assertTrue(AcmlSdsp.getSdspA().isExist("FullyConnected"));
        assertEquals(0x200, Boxes.value(fc, "IN_VEC_BASE"));
        assertEquals(64, Boxes.value(fc, "LOOP_SIZE")); // (64 * 8 / 4) / 2
        assertEquals(2, Boxes.value(fc, "OFMAP_PREDICATE"));
        // Output vectors step 2 from 0x300, so port 3 is at 0x300 + 6.
        assertEquals(0x306, Boxes.value(fc, "OUT_VEC3_BASE"));
        assertEquals(dfm(etd, 1, CopyType.DFM_SRC), Boxes.value(fc, "IN_VECA_COEFF_R_BASE"));
        assertEquals(dfm(etd, 2, CopyType.DFM_SRC), Boxes.value(fc, "IN_VECB_COEFF_L_BASE"));
        // coefficients as (2, 32, 2) with incs (1, 2, 64): engine n copies half n%2 of column n/2
        int[] sliceWord = {0x4000, 0x4001, 0x4040, 0x4041};
        for (int n = 0; n < 4; n++) {
            IEngines eng = EtdBox.getEng(n);
            assertEquals(lo(sliceWord[n]), sdma(set, eng, "SRC_ND_AGU_BASE_0_LOW").get(0));
            assertEquals(l2(sliceWord[n]) >> 16, sdma(set, eng, "SRC_ND_AGU_BASE_0_HIGH").get(0));
            assertEquals(32, sdma(set, eng, "SRC_ND_AGU_RPT_2").get(0));
            assertEquals(dfm(etd, n, CopyType.DFM_SRC), sdma(set, eng, "SNK_ND_AGU_BASE_0_LOW").get(0));
            assertEquals(32, sdma(set, eng, "SNK_ND_AGU_RPT_1").get(0));
            // LUT entries 8 and 9 are -8 and -7, which as bytes are 0xF8 and 0xF9. They are packed
            // low byte first into one 16-bit register.
            assertEquals(0xF8 | 0xF9 << 8, sdma(set, eng, "CORE_0_DECOMP_LUT_8_9").get(0));
        }
    }

    // ------------------------------------------------------------------ activation jobs

    @Test
    void aaqAddsResidualBeforeLutThroughDfmEngines() {
        // Relu with the residual before the LUT selects the AddLutQ routine.
        EtdBox etd = etd(aaqBox(true, "Relu"));
        EtdConfigSet set = etd.getConfiguration();

        ConfigList r = Boxes.routine(set, "AddLutQ");
        assertTrue(AcmlSdsp.getSdspA().isExist("AddLutQ"));
        // Ifmap channel 3 is at 0x100 + 16*3 = 0x130.
        assertEquals(0x130, Boxes.value(r, "IFMAP3_BASE"));
        assertEquals(0x40, Boxes.value(r, "LUT_BASE"));
        assertEquals(4, Boxes.value(r, "NUM_OF_CH"));
        assertEquals(16, Boxes.value(r, "LOOP_SIZE"));
        assertEquals(0, Boxes.value(r, "LUT_MODE"));
        assertEquals(0, Boxes.value(r, "WITHOUT_RESIDUAL_MODE"));
        assertEquals(-7, Boxes.value(r, "RESIDUAL_EXP"));
        assertEquals(-5, Boxes.value(r, "ACTIVATION_IN_EXP"));
        assertEquals(-6, Boxes.value(r, "OFMAP_EXP"));
        // residual channel c on engine c, ofmap channel c on engine 2 + c
        for (int c = 0; c < 2; c++) {
            assertEquals(dfm(etd, c, CopyType.DFM_SRC), Boxes.value(r, "RES" + c + "_BASE"));
            assertEquals(dfm(etd, 2 + c, CopyType.DFM_SNK), Boxes.value(r, "OFMAP" + c + "_BASE"));
            // Engine c fetches residual channel c from 0x2000 + 16c, and engine 2 + c stores ofmap
            // channel c to 0x3000 + 16c.
            assertEquals(lo(0x2000 + 16 * c), sdma(set, EtdBox.getEng(c), "SRC_ND_AGU_BASE_0_LOW").get(0));
            assertEquals(lo(0x3000 + 16 * c), sdma(set, EtdBox.getEng(2 + c), "SNK_ND_AGU_BASE_0_LOW").get(0));
            // data-manip mask 0x00FFFFFF (padding 8): the top byte is masked
            List<Integer> maskHigh = sdma(set, EtdBox.getEng(2 + c), "CORE_0_D_MANIP_BYTE_MASK_HIGH");
            // The register is written more than once, so the assertion uses the last write in the
            // list.
            assertEquals(0xFF00, maskHigh.get(maskHigh.size() - 1));
        }
    }

    @Test
    void activationQWithLutFunctionRunsOnePathSumLuts() {
        // ReluQTdb with Sigmoid selects the one-path routine, which sums four LUTs.
        EtdBox etd = etd(lutBox(new ReluQTdb("q"), "Sigmoid"));
        EtdConfigSet set = etd.getConfiguration();

        ConfigList r = Boxes.routine(set, "AddLutQOnePathSumLuts");
        assertTrue(AcmlSdsp.getSdspA().isExist("AddLutQOnePathSumLuts"));
        for (int i = 0; i < 4; i++) {
            // 20 entries / 4 tables = 5, so LUT0 to LUT3 start at 0x40, 0x45, 0x4A and 0x4F.
            assertEquals(0x40 + 5 * i, Boxes.value(r, "LUT" + i + "_BASE"));
        }
        // LUT_MODE is 2 for Sigmoid, against 0 for Relu in the residual test.
        assertEquals(2, Boxes.value(r, "LUT_MODE"));
        assertEquals(1, Boxes.value(r, "WITHOUT_RESIDUAL_MODE"));
        assertEquals(0, Boxes.value(r, "RESIDUAL_EXP"));
        // With Sigmoid, ACTIVATION_IN_EXP is activationInExp (-4), unlike the Relu cases.
        assertEquals(-4, Boxes.value(r, "ACTIVATION_IN_EXP"));
        assertEquals(-5, Boxes.value(r, "ACTIVATION_OUT_EXP"));
        assertEquals(dfm(etd, 3, CopyType.DFM_SNK), Boxes.value(r, "OFMAP1_BASE"));
        // Engine 3 writes ofmap channel 1 to 0x3000 + 16 = 0x3010; RPT_1 16 is one 4x4 plane.
        assertEquals(lo(0x3010), sdma(set, EtdBox.getEng(3), "SNK_ND_AGU_BASE_0_LOW").get(0));
        assertEquals(16, sdma(set, EtdBox.getEng(3), "SRC_ND_AGU_RPT_1").get(0));
    }

    /** ReluQResTdb goes to AAQEtd (residual ports fed), ReluQTdb to ActivationQEtd (no residual). */
    @Test
    void reluQResAndReluQTakeResidualAndPlainActivation() {
        // With resBeforeRelu false the residual box selects LutAddQ, the same routine the plain
        // box gets, so the two differ only in residual fields.
        EtdBox res = etd(aaqBox(false, "Relu"));
        EtdBox plain = etd(lutBox(new ReluQTdb("q"), "Relu"));
        assertInstanceOf(AAQEtd.class, res);
        assertInstanceOf(ActivationQEtd.class, plain);
        ConfigList r = Boxes.routine(res.getConfiguration(), "LutAddQ");
        EtdConfigSet plainSet = plain.getConfiguration();
        ConfigList p = Boxes.routine(plainSet, "LutAddQ");
        assertTrue(AcmlSdsp.getSdspA().isExist("LutAddQ"));

        assertEquals(0, Boxes.value(r, "WITHOUT_RESIDUAL_MODE"));
        assertEquals(dfm(res, 1, CopyType.DFM_SRC), Boxes.value(r, "RES1_BASE"));
        assertEquals(1, Boxes.value(p, "WITHOUT_RESIDUAL_MODE"));
        // Without a residual the residual pointer is 0 rather than a DFM window.
        assertEquals(0, Boxes.value(p, "RES1_BASE"));
        // Relu takes the activation output exponent as its input exponent
        assertEquals(-5, Boxes.value(p, "ACTIVATION_IN_EXP"));
        // INPUT_EXP is convOutputExp (-3).
        assertEquals(-3, Boxes.value(p, "INPUT_EXP"));
        // only the ofmap engines 2 and 3 are used without a residual
        assertTrue(sdma(plainSet, EtdBox.getEng(0), "SRC_ND_AGU_BASE_0_LOW").isEmpty());
        assertEquals(lo(0x3000), sdma(plainSet, EtdBox.getEng(2), "SNK_ND_AGU_BASE_0_LOW").get(0));
    }

    // ------------------------------------------------------------------ pooling

    @Test
    void maxPoolingWalksKernelWindowsWithSignedPadding() {
        MaxPoolingTdb box = new MaxPoolingTdb("mp");
        // An 8x8x4 input pooled 2x2 with stride 2 gives a 4x4x4 output.
        box.setInPort(MaxPoolingTdb.inPort, Boxes.port(L2, 0x1000, 8, 8, 8, 4));
        box.setOutPortData(MaxPoolingTdb.outPort, Boxes.port(L2, 0x2000, 8, 4, 4, 4));
        for (String k : new String[]{"kernelH", "kernelW", "strideH", "strideW"}) {
            box.setParamData(k, 2);
        }
        box.setParamData("zpHTop", 1);
        box.setParamData("zpHLow", 0);
        box.setParamData("zpWLeft", 0);
        box.setParamData("zpWRight", 1);
        EtdBox etd = etd(box);
        EtdConfigSet set = etd.getConfiguration();

        ConfigList r = Boxes.routine(set, "MaxPooling");
        assertTrue(AcmlSdsp.getSdspA().isExist("MaxPooling"));
        // 64 outputs (4*4*4) times 4 window elements gives 256.
        assertEquals(64 * 4, Boxes.value(r, "LOOP_SIZE_LOW"));
        assertEquals(64, Boxes.value(r, "OFMAP_SIZE"));
        assertEquals(4, Boxes.value(r, "VARU_SIL_BLOCK_MODE"));
        assertEquals(3, Boxes.value(r, "NUM_OF_DIS_CYC"));
        assertEquals(dfm(etd, 0, CopyType.DFM_SRC), Boxes.value(r, "IN_BASE"));
        assertEquals(dfm(etd, 1, CopyType.DFM_SNK), Boxes.value(r, "OUT_BASE"));

        IEngines in = EtdBox.getEng(0);
        assertEquals(lo(0x1000), sdma(set, in, "SRC_ND_AGU_BASE_0_LOW").get(0));
        // Kernel 2x2 repeats first, then the 4x4 output positions.
        assertEquals(List.of(2, 2, 4, 4), List.of(sdma(set, in, "SRC_ND_AGU_RPT_1").get(0),
                sdma(set, in, "SRC_ND_AGU_RPT_2").get(0), sdma(set, in, "SRC_ND_AGU_RPT_3").get(0),
                sdma(set, in, "SRC_ND_AGU_RPT_4").get(0)));
        assertEquals(2, sdma(set, in, "SRC_ND_AGU_INC_3").get(0)); // strideH
        // Each pad byte is 0x80, which as a signed 8-bit value is -128, the smallest value the
        // input can hold, so a padded position never exceeds real data in the max.
        assertEquals(0x8080, sdma(set, in, "ZPAD_PAD_WORD_LOW").get(0));
        assertEquals(1, sdma(set, in, "ZPAD_THRESH_LW_AXIS_0").get(0));
        assertEquals(8, sdma(set, in, "ZPAD_THRESH_HGH_AXIS_0").get(0));
        assertEquals(7, sdma(set, in, "ZPAD_THRESH_HGH_AXIS_1").get(0));
        assertEquals(2 * 2 * 4 * 4, sdma(set, in, "SNK_ND_AGU_RPT_1").get(0));
        assertEquals(lo(0x2000), sdma(set, EtdBox.getEng(1), "SNK_ND_AGU_BASE_0_LOW").get(0));
    }

    @Test
    void avgPoolingComputesBothNormFactorsThenPools() {
        AvgPoolingTdb box = new AvgPoolingTdb("ap");
        // Input dims are 7, 9, 4. The output is unsigned 3x4x4, and each dimension's norm factors
        // go to ports of 3 and 4 entries.
        box.setInPort(AvgPoolingTdb.inPort, Boxes.port(L2, 0x1000, 8, 7, 9, 4));
        box.setOutPortData(AvgPoolingTdb.outPort,
                new EtensorDescriptor(Boxes.tensor(L2, 0x2000, 8, true, 3, 4, 4)));
        box.setInPort(AvgPoolingTdb.lutHPort, Boxes.port(L1_SDSPA, 0x100, 16, 1, 1, 8));
        box.setInPort(AvgPoolingTdb.lutWPort, Boxes.port(L1_SDSPA, 0x140, 16, 1, 1, 8));
        box.setOutPortData(AvgPoolingTdb.nfHoutPort, Boxes.port(L1_SDSPA, 0x180, 16, 3));
        box.setOutPortData(AvgPoolingTdb.nfWoutPort, Boxes.port(L1_SDSPA, 0x1C0, 16, 4));
        String[] keys = {"kernelH", "kernelW", "strideH", "strideW", "zpHTop", "zpHLow", "zpWLeft", "zpWRight",
                "outShift"};
        // Kernel 3x3 with stride 2. The padding is 1 on top, 0 on the bottom, 2 on the left and 0
        // on the right, and outShift is 2.
        int[] vals = {3, 3, 2, 2, 1, 0, 2, 0, 2};
        for (int i = 0; i < keys.length; i++) {
            box.setParamData(keys[i], vals[i]);
        }
        EtdBox etd = etd(box);
        EtdConfigSet set = etd.getConfiguration();

        // Three commands: a norm-factor command for each dimension, then the pooling command.
        assertEquals(3, set.getCommands().size());
        List<ConfigList> nf = routines(set, "AvgPoolingNormFactor");
        assertTrue(AcmlSdsp.getSdspA().isExist("AvgPoolingNormFactor"));
        // For the first dimension, 7 + top pad 1 = 8; for the second, 9 + left pad 2 = 11, as
        // checked below.
        assertEquals(7 + 1, Boxes.value(nf.get(0), "PAD_BEFORE_PLUS_SIDE"));
        // LUT1 at 0x100 + 2 and LUT3 at 0x140 + 6 both fit a step of 2 per LUT index from each LUT
        // port's base.
        assertEquals(0x102, Boxes.value(nf.get(0), "LUT1_BASE"));
        assertEquals(0x180, Boxes.value(nf.get(0), "NF_BASE"));
        assertEquals(3, Boxes.value(nf.get(0), "OFMAP_SIZE"));
        assertEquals(9 + 2, Boxes.value(nf.get(1), "PAD_BEFORE_PLUS_SIDE"));
        assertEquals(0x146, Boxes.value(nf.get(1), "LUT3_BASE"));
        assertEquals(4, Boxes.value(nf.get(1), "OFMAP_SIZE"));

        ConfigList r = Boxes.routine(set, "AvgPooling");
        assertTrue(AcmlSdsp.getSdspA().isExist("AvgPooling"));
        assertEquals(0x1C0, Boxes.value(r, "NF_BASE_W"));
        assertEquals(0x180, Boxes.value(r, "NF_BASE_H"));
        // 3*4*4 = 48 outputs times 3*3 = 9 kernel elements gives 432.
        assertEquals(48 * 9, Boxes.value(r, "LOOP_SIZE_LOW"));
        assertEquals(9, Boxes.value(r, "KERNEL_SIZE"));
        assertEquals(3, Boxes.value(r, "OFMAP_MODE_TYPE"));
        assertEquals(2 + 1, Boxes.value(r, "OFMAP_SHIFT")); // unsigned output: one more shift
        assertEquals(-4, Boxes.value(r, "VACCU_OUT_ML")); // -ceil(log2 9)
        assertEquals(8, Boxes.value(r, "SCMU_NUM_DISABLE"));
        assertEquals(dfm(etd, 0, CopyType.DFM_SRC), Boxes.value(r, "IFMAP_BASE"));
        // Average pooling pads with 0, unlike the 0x80 of max pooling. The left pad of 2 shows up
        // as the low threshold on axis 1.
        assertEquals(0, sdma(set, EtdBox.getEng(0), "ZPAD_PAD_WORD_LOW").get(0));
        assertEquals(2, sdma(set, EtdBox.getEng(0), "ZPAD_THRESH_LW_AXIS_1").get(0));
        assertEquals(3 * 3 * 3 * 4, sdma(set, EtdBox.getEng(0), "SNK_ND_AGU_RPT_1").get(0));
    }

    // ------------------------------------------------------------------ crop-resize, const generator

    @Test
    void cropResizeRunsRoutineAndAsipRegisters() {
        CropResizeTdb box = new CropResizeTdb("cr");
        // A 10x12 input is resized to 5x6 with nearest-neighbour mode.
        box.setInPort(CropResizeTdb.input0Port, Boxes.port(L1_SDSPA, 0x100, 8, 10, 12));
        box.setOutPortData(CropResizeTdb.outputPort, Boxes.port(L1_SDSPA, 0x400, 8, 5, 6));
        box.setParamData(CropResizeTdb.modeNearest, true);
        EtdConfigSet set = etd(box).getConfiguration();

        assertEquals(1, set.getCommands().size());
        ConfigList r = Boxes.routine(set, "CropResize");
        assertTrue(AcmlSdsp.getSdspA().isExist("CropResize"));
        assertEquals(0x100, Boxes.value(r, "IN_VEC_D_BASE"));
        assertEquals(0x400, Boxes.value(r, "OUT_BASE"));
        assertEquals(3072, Boxes.value(r, "NCO_INOUT_VEC_BASE"));
        assertEquals(1, Boxes.value(r, "IS_MODE_NEAREST"));
        // X is the second port dim (12 in, 6 out) and Y the first (10 in, 5 out).
        assertEquals(List.of(12, 10, 6, 5), List.of(Boxes.value(r, "NITEMS_IN_X"), Boxes.value(r, "NITEMS_IN_Y"),
                Boxes.value(r, "NITEMS_OUT_X"), Boxes.value(r, "NITEMS_OUT_Y")));

        // The command's second config list is the CONTROL list, which repeats the routine's sizes
        // and modes in ASIP registers.
        ConfigList asip = set.getCommands().get(0).getEngCfgList().get(1);
        assertEquals(EngineType.CONTROL, asip.getEngineType());
        String p = "DNN_RGN_SDSP_A0_SDSP_A_";
        assertEquals(6, Boxes.value(asip, p + "NCO2DU0_NITEMS_OUT_X"));
        assertEquals(10, Boxes.value(asip, p + "BILINU0_NITEMS_IN_Y"));
        assertEquals(0, Boxes.value(asip, p + "BILINU0_MODE_4BUFFERS"));
        assertEquals(1, Boxes.value(asip, p + "BILINU0_MODE_NEAREST"));
        // The third entry in that list must be written to the register address of
        // BILINU0_NITEMS_IN_X.
        assertEquals(HwDescApi.getInstance().getCrSysApi().getRegisterAddress(
                CfgConvRegisters.valueOf(p + "BILINU0_NITEMS_IN_X")), asip.getCfgList().get(2).addr);
    }

    /** ConstGenerator is registered for LYNX only with the hybrid (TIGER) engines. */
    @Test
    void constGeneratorL2FillsOfmapThroughDfmOnHybridLynx() {
        // The flag is set before the box is built, because the generator exists on LYNX only with
        // the hybrid engines.
        WorkInProcess.lynxHybridEngines = true;
        ConstGeneratorL2Tdb box = new ConstGeneratorL2Tdb("g");
        box.setOutPortData(ConstGeneratorL2Tdb.outPort, Boxes.port(L2, 0x5000, 16, 4, 6));
        box.setParamData(ConstGeneratorL2Tdb.constValue, 7);
        // The Etd is built directly from the box, without Tdb2Etd.
        ConstGeneratorL2Etd etd = new ConstGeneratorL2Etd(box);
        EtdConfigSet set = etd.getConfiguration();

        ConfigList r = Boxes.routine(set, "ConstGenerator");
        assertTrue(AcmlSdsp.getSdspA().isExist("ConstGenerator"));
        // 4*6 = 24 elements of 16 bit, the same count engine 0 copies out from its DFM window.
        assertEquals(24, Boxes.value(r, "LOOP_SIZE"));
        assertEquals(7, Boxes.value(r, "PARAMETER"));
        assertEquals(1, Boxes.value(r, "MODE_TYPE"));
        assertEquals(dfm(etd, 0, CopyType.DFM_SNK), Boxes.value(r, "OFMAP_PTR"));
        IEngines eng = EtdBox.getEng(0);
        assertEquals(lo(0x5000), sdma(set, eng, "SNK_ND_AGU_BASE_0_LOW").get(0));
        assertEquals(l2(0x5000) >> 16, sdma(set, eng, "SNK_ND_AGU_BASE_0_HIGH").get(0));
        assertEquals(24, sdma(set, eng, "SNK_ND_AGU_RPT_1").get(0));
    }
}
