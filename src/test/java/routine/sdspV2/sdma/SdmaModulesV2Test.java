/*
 * Checks, on the LYNX system, the SDMA register values that the AguCopy, CopyZp, Interleaver and
 * DataManip modules produce. Each test builds tensor descriptors or copy boxes with the shared
 * helpers from the V1 test, then asks a module for its config list on one SDMA engine. It turns
 * that list into a map keyed by register name and compares values. The modules read register
 * offsets and engine bases from the global HwDescApi system, so the per-test setup and reset
 * bracket every test.
 */
package routine.sdspV2.sdma;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static routine.sdspV1.sdma.SdmaModulesV1Test.box;
import static routine.sdspV1.sdma.SdmaModulesV1Test.regs;
import static routine.sdspV1.sdma.SdmaModulesV1Test.seq;
import static routine.sdspV1.sdma.SdmaModulesV1Test.tensor;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Config;
import cfgModel.ConfigList;

import controlResources.common.EngCapabilities.CopyType;
import controlResources.common.EngCapabilities.EngineType;
import controlResources.common.EnginesTigerCaracal;
import controlResources.common.SdmaModuls;
import controlResources.common.SdmaRegsE;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.CopyEngTdb;
import dsp.etdmodel.params.GeneralParams;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.util.List;
import java.util.Map;

import lynxWorkInProcess.WorkInProcess;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** SDMA modules of LYNX (byte-addressed bases, physical meminc registers), driven as an Etd drives them. */
class SdmaModulesV2Test {
    /**
     * Copy-space start addresses of the two L1 banks. Expected byte addresses below add a word
     * offset shifted left by 2, that is multiplied by 4.
     */
    private static final int L1A = AddrSpaceApi.getCopyMemBankStartAddr(MemBankNames.L1_SDSPA);
    private static final int L1C = AddrSpaceApi.getCopyMemBankStartAddr(MemBankNames.L1_SDSPC);

    /**
     * Switches the shared HwDescApi singleton to LYNX before any module is built, since the
     * register names, offsets and engine bases come from it.
     */
    @BeforeEach
    void lynx() {
        HwDescApi.getInstance().setCrSystem(HwDescSystems.LYNX);
    }

    /**
     * Puts the singleton back to UNDEFINED so later tests that share it do not inherit LYNX.
     */
    @AfterEach
    void reset() {
        HwDescApi.getInstance().setCrSystem(HwDescSystems.UNDEFINED);
    }

    @Test
    void aguSourceOfATensorInPhysicalAndLogicMode() {
        // 16x8 elements, rows 16 words apart, two trailing singleton dims, at word 0x40 of L1 SDSP-A
        TensorDescriptor t = tensor(Shape.of(16, 8, 1, 1), List.of(1, 16, 128, 128), 0x40, 8, false,
                MemBankNames.L1_SDSPA);
        // Physical mode is the default; the two reference bases are set before SetAgu so it can
        // take them into account.
        AguCopy phys = new AguCopy(t, SdmaModuls.AGU_SRC, CopyType.SDMA);
        phys.setBaseLocalRef(0x10);
        phys.setBaseGlobalRef(0x4);
        phys.SetAgu(t);
        // The "AndDefaults" variant is the one used here, and its list is also what the address
        // loop below walks.
        ConfigList cl = phys.setGetConfigListParamsAndDefaults(EnginesTigerCaracal.SDMA_A3);
        Map<String, Integer> r = regs(cl);
        assertEquals(0x2222, r.get("SRC_MULT_EXP"));
        seq(r, "SRC_ND_AGU_INC_", 1, 1, 1, 1, 1);                      // physical: inc 1, stride in meminc
        seq(r, "ZPAD_MULT_AXIS_", 0, 1, 16, 0, 0);
        seq(r, "SRC_ND_AGU_RPT_", 1, 16, 8, 0, 0);
        seq(r, "SRC_ND_AGU_OFST_", 1, 0, 0, 0, 0);
        // bases in bytes: word refs 0x10 and 0x4 are 0x40 and 0x10, base 0 takes the rest
        int addr = L1A + (0x40 << 2);
        assertEquals(addr, new AddrSpaceApi(EngineType.COPY).getAddr(t));
        // Each base is split into a 16-bit LOW half and a HIGH half; recombining them gives the
        // full base. The two reference bases add up to 0x40 + 0x10 = 0x50, so base 0 holds the
        // address minus 0x50.
        assertEquals(addr - 0x50, r.get("SRC_ND_AGU_BASE_0_LOW") + (r.get("SRC_ND_AGU_BASE_0_HIGH") << 16));
        assertEquals(0x40, r.get("SRC_ND_AGU_BASE_1_LOW"));
        assertEquals(0x10, r.get("SRC_ND_AGU_BASE_2_LOW"));
        int engBase = HwDescApi.getInstance().getAddrManagerApi().getEngineBaseAddr(EnginesTigerCaracal.SDMA_A3);
        Map<SdmaRegsE, Integer> offsets = HwDescApi.getInstance().getCrSysApi().getSdmaRegs();
        // Every config address must equal the engine base plus its register offset shifted by
        // addressAdjust. A config whose addrStr is not an SdmaRegsE name would make valueOf throw.
        for (Config c : cl.getCfgList()) {
            assertEquals(engBase + (offsets.get(SdmaRegsE.valueOf(c.addrStr)) << WorkInProcess.addressAdjust), c.addr);
        }

        // Logic mode without reference bases, so base 0 must carry the whole tensor address.
        AguCopy logic = new AguCopy(t, SdmaModuls.AGU_SRC, CopyType.SDMA);
        logic.setLogic(true);
        logic.SetAgu(t);
        r = regs(logic.setGetConfigListParams(EnginesTigerCaracal.SDMA_A3));
        seq(r, "SRC_ND_AGU_INC_", 1, 1, 16, 0, 0);                     // logic: the stride goes to inc
        // Logic mode emits no zero-pad axis registers at all.
        assertFalse(r.containsKey("ZPAD_MULT_AXIS_0"));
        assertEquals(addr, r.get("SRC_ND_AGU_BASE_0_LOW") + (r.get("SRC_ND_AGU_BASE_0_HIGH") << 16));
    }

    @Test
    void aguSinkOfACopyBoxAndOfADfmWindow() {
        // output 4x6 with rows 8 words apart; the box writes 4 cols x 3 rows x 2 blocks of 3 rows
        TensorDescriptor out = tensor(Shape.of(4, 6), List.of(1, 8), 0x30, 8, false, MemBankNames.L1_SDSPC);
        // The box helper takes alternating parameter-name and value pairs after the two
        // descriptors.
        CopyEngTdb tdb = box(new EtensorDescriptor(out), new EtensorDescriptor(out), "aguSnkFlag", true,
                "offsetSnk", List.of(0, 0, 0), "incSnk", List.of(1, 4, 12), "lengthSnk", List.of(4, 3, 2));
        AguCopy snk = new AguCopy(tdb, SdmaModuls.AGU_SNK, CopyType.SDMA);
        snk.SetAgu(out);
        Map<String, Integer> r = regs(snk.setGetConfigListParams(EnginesTigerCaracal.SDMA_A2));
        assertEquals(0x2222, r.get("SNK_MULT_EXP"));
        seq(r, "SNK_ND_AGU_INC_", 1, 1, 1, 1, 1);
        // An inc of 4 is one full row of the 4-column box, so it maps to the output row stride of
        // 8.
        seq(r, "SNK_MULT_AXIS_", 0, 1, 8, 24, 0);                      // 12 matches no dim: 3 rows = 8 * 3
        seq(r, "SNK_ND_AGU_RPT_", 1, 4, 3, 2, 0);
        int addr = L1C + (0x30 << 2);
        // 0xFFFF keeps the low 16 bits and >> 16 gives the high half of the byte address.
        assertEquals(addr & 0xFFFF, r.get("SNK_ND_AGU_BASE_0_LOW"));
        assertEquals(addr >> 16, r.get("SNK_ND_AGU_BASE_0_HIGH"));

        // a DFM window: 64 words into one fixed address given as its two halves
        r = regs(new AguCopy(0x6050, 0x1, 64, SdmaModuls.AGU_SNK).setGetConfigListParamsDfm(EnginesTigerCaracal.SDMA_A2));
        seq(r, "SNK_MULT_AXIS_", 0, 0, 0, 0, 0);
        seq(r, "SNK_ND_AGU_RPT_", 1, 64, 0, 0, 0);
        assertEquals(0x6050, r.get("SNK_ND_AGU_BASE_0_LOW"));
        assertEquals(0x1, r.get("SNK_ND_AGU_BASE_0_HIGH"));
        assertEquals(0, r.get("SNK_ND_AGU_BASE_1_LOW") + r.get("SNK_ND_AGU_BASE_2_HIGH"));
    }

    @Test
    void zeroPaddingWritesEachAguDimWithItsPaddedAxis() {
        // 5x3 input (rows 6 words apart), padded by [2,1] before and [1,0] after into 8x4
        TensorDescriptor in = tensor(Shape.of(5, 3), List.of(1, 6), 0, 16, false, MemBankNames.L2);
        // AGU dim 0 walks padded rows (inc 8 = one padded row), dim 1 walks columns
        CopyEngTdb tdb = box(new EtensorDescriptor(in), new EtensorDescriptor(in), "zpadSliceFlag", true,
                "padValue", 0x12345, "beforePad", List.of(2, 1), "afterPad", List.of(1, 0), "aguSrcFlag", true,
                "offsetSrc", List.of(8, 0), "incSrc", List.of(8, 1), "lengthSrc", List.of(4, 8));
        CopyZp zp = new CopyZp(tdb);
        // Axes 0 and 1 are swapped because AGU dim 0 walks padded rows, which is tensor axis 1.
        assertArrayEquals(new int[] {1, 0, 2, 3}, zp.getPermutlist());
        assertEquals("[(1,1,4), (0,1,8)]", zp.getAguSrc().toString());
        Map<String, Integer> r = regs(zp.setGetConfigListParams(EnginesTigerCaracal.SDMA_A0));
        assertEquals(0x79, r.get("ZPAD_CFG"));
        // Only the low 16 bits of 0x12345 survive for 16-bit data, and the same 0x2345 goes into
        // both halves.
        assertEquals(0x2345, r.get("ZPAD_PAD_WORD_LOW"));
        assertEquals(0x2345, r.get("ZPAD_PAD_WORD_HIGH"));
        // AGU dim 0 gets axis 1 (3 rows, 1 before, stride 6), dim 1 axis 0 (5 columns, 2 before)
        seq(r, "ZPAD_MULT_AXIS_", 0, 6, 1, 1, 1);
        // The low thresholds equal the before-pads of the mapped axes: 1 for axis 1, 2 for axis 0.
        seq(r, "ZPAD_THRESH_LW_AXIS_", 0, 1, 2, 0, 0);
        // The high thresholds are before + size - 1: 1 + 3 - 1 = 3 for the rows and 2 + 5 - 1 = 6
        // for the columns.
        seq(r, "ZPAD_THRESH_HGH_AXIS_", 0, 3, 6, 0, 0);
        assertEquals(0, r.get("SRC_AGU_SUM_CFG"));

        // a 32-bit pad is taken whole, and its bit 31 stays out of the high half's upper bits
        TensorDescriptor in32 = tensor(Shape.of(5, 3), List.of(1, 6), 0, 32, false, MemBankNames.L2);
        r = regs(new CopyZp(box(new EtensorDescriptor(in32), new EtensorDescriptor(in32), "zpadSliceFlag", true,
                "padValue", 0x89ABCDEF, "beforePad", List.of(2, 1), "afterPad", List.of(1, 0)))
                .setGetConfigListParams(EnginesTigerCaracal.SDMA_A0));
        // 0x89ABCDEF splits into 0xCDEF and 0x89AB; the high register holds no sign extension from
        // bit 31.
        assertEquals(List.of(0xCDEF, 0x89AB), List.of(r.get("ZPAD_PAD_WORD_LOW"), r.get("ZPAD_PAD_WORD_HIGH")));
    }

    @Test
    void interleaverOfACopyBoxAndOfAMode() {
        TensorDescriptor t = tensor(Shape.of(16), List.of(1), 0, 8, false, MemBankNames.L2);
        EtensorDescriptor e = new EtensorDescriptor(t);
        Interleaver ofBox = new Interleaver(box(e, e, "interleaverFlag", true, "interleaverType", 7,
                "interleaverMaskIn", 0x12345678, "interleaverMaskOut", 0x00FF00FF));
        Interleaver ofMode = new Interleaver(9);
        // Box masks are split into 16-bit low and high halves. The mode-only interleaver gets
        // all-ones masks.
        int[][] expected = {{7, 0x5678, 0x1234, 0x00FF, 0x00FF}, {9, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF}};
        Interleaver[] modules = {ofBox, ofMode};
        for (int i = 0; i < 2; i++) {
            // The engine must be allocated before setConfigListParams and getConfigList.
            modules[i].setEngAlloc(EnginesTigerCaracal.SDMA_A1);
            modules[i].setConfigListParams();
            Map<String, Integer> r = regs(modules[i].getConfigList(EnginesTigerCaracal.SDMA_A1));
            // Comparing the key set as a list also checks the order in which registers are
            // emitted. That only works if regs keeps insertion order.
            assertEquals(List.of("CORE_0_INTLV_CFG", "CORE_0_INTLV_MASK_IN_LOW", "CORE_0_INTLV_MASK_IN_HIGH",
                    "CORE_0_INTLV_MASK_OUT_LOW", "CORE_0_INTLV_MASK_OUT_HIGH"), List.copyOf(r.keySet()));
            assertArrayEquals(expected[i], r.values().stream().mapToInt(Integer::intValue).toArray());
        }
    }

    @Test
    void dataManipulationOfABoxAndOfATensorWithCyclicShift() {
        TensorDescriptor u8 = tensor(Shape.of(32), List.of(1), 0, 8, true, MemBankNames.L2);
        CopyEngTdb tdb = box(new EtensorDescriptor(u8), new EtensorDescriptor(u8), "dataManipFlag", true,
                "dataManipMask", 0x0000FF00, "mantShift", -3, GeneralParams.unsigned2Signed, true);
        Map<String, Integer> r = regs(new DataManip(tdb).setGetConfigListParams(EnginesTigerCaracal.SDMA_A0));
        assertEquals(3 | 1 << 3, r.get("CORE_0_D_MANIP_CFG"));          // mode type of unsigned 8-bit, logic shift
        // Each register half is the complement of the matching box-mask half: the low half 0xFF00
        // becomes 0x00FF and the high half 0x0000 becomes 0xFFFF.
        assertEquals(0x00FF, r.get("CORE_0_D_MANIP_BYTE_MASK_LOW"));
        assertEquals(0xFFFF, r.get("CORE_0_D_MANIP_BYTE_MASK_HIGH"));
        // A negative mantissa shift is written as is, without masking.
        assertEquals(-3, r.get("CORE_0_D_MANIP_DATA_SHFT"));
        // With no cyclic shift set, no cyclic-shift register is emitted.
        assertFalse(r.containsKey("CORE_0_CYC_SHFT"));

        // 16-bit: a cyclic shift of 2 elements moves 2 * 16/4 nibbles, from bit 6 of the shift word
        DataManip cyc = new DataManip(tensor(Shape.of(32), List.of(1), 0, 16, false, MemBankNames.L2));
        cyc.setDataShift(3);
        cyc.setCyclicShift(2);
        r = regs(cyc.setGetConfigListParams(EnginesTigerCaracal.SDMA_A1));
        assertEquals(1, r.get("CORE_0_D_MANIP_CFG"));
        // Without a data-manipulation mask, both mask halves are zero.
        assertEquals(0, r.get("CORE_0_D_MANIP_BYTE_MASK_LOW") + r.get("CORE_0_D_MANIP_BYTE_MASK_HIGH"));
        // Here 3 + (8 << 6) = 515: the data shift of 3 sits in the low bits and the 8 nibbles sit
        // from bit 6 up.
        assertEquals(3 + (8 << 6), r.get("CORE_0_D_MANIP_DATA_SHFT"));
        assertEquals(2, r.get("CORE_0_CYC_SHFT"));
    }
}
