/*
 * Tests the SDMA configuration builders of CARACAL and TIGER: AGU source and sink patterns, zero
 * padding, the interleaver and data manipulation. Each case runs on both chips and reads the
 * ConfigList back as a map from register name to value. Expected absolute addresses are the bank
 * start from AddrSpaceApi plus the tensor base, and wide values are checked as 16-bit LOW and HIGH
 * halves. The public static helpers build descriptors and copy boxes and check runs of numbered
 * registers; PsumTest imports regs. The chip is static state: it is set inside each loop and reset
 * to undefined after every test.
 */
package routine.sdspV1.sdma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

import hwDescManager.common.CfgConst;
import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lynxWorkInProcess.WorkInProcess;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** SDMA modules of CARACAL and TIGER, driven as an Etd drives them; its helpers serve the LYNX and PSUM tests too. */
public class SdmaModulesV1Test {
    /**
     * Every test loops over these chips, so each expectation must hold for both.
     */
    private static final HwDescSystems[] CHIPS = {HwDescSystems.CARACAL, HwDescSystems.TIGER};
    /**
     * Copy-address-space starts of the SDSPA and SDSPC L1 banks; expected addresses add a tensor
     * base to these.
     */
    private static final int L1A = AddrSpaceApi.getCopyMemBankStartAddr(MemBankNames.L1_SDSPA);
    private static final int L1C = AddrSpaceApi.getCopyMemBankStartAddr(MemBankNames.L1_SDSPC);

    @AfterEach
    void reset() {
        // Only the chip needs resetting, since these tests touch no registry or hybrid flag.
        HwDescApi.getInstance().setCrSystem(HwDescSystems.UNDEFINED);
    }

    /**
     * Reorders the arguments for TensorDescriptor's constructor, which takes bits before the bank
     * and the base after a null; the 1 and 0 are fixed for every tensor built here.
     */
    public static TensorDescriptor tensor(Shape shape, List<Integer> meminc, int base, int bits, boolean unsigned,
                                   MemBankNames bank) {
        return new TensorDescriptor(shape, meminc, bits, 1, 0, bank, null, base, unsigned);
    }

    /** Register name to value; a register written twice keeps its last value. */
    public static Map<String, Integer> regs(ConfigList cl) {
        // LinkedHashMap keeps first-write order and a repeated put only updates the value, so
        // interleaverOfACopyBoxSplitsItsMasks can compare key and value lists in order.
        Map<String, Integer> m = new LinkedHashMap<>();
        for (Config c : cl.getCfgList()) {
            m.put(c.addrStr, c.value);
        }
        return m;
    }

    /** Checks registers prefix+first, prefix+(first+1), ... against values. */
    public static void seq(Map<String, Integer> r, String prefix, int first, int... values) {
        // Example: seq(r, "SRC_ND_AGU_INC_", 1, 1, 10, 64, 0) checks SRC_ND_AGU_INC_1 = 1, _2 =
        // 10, _3 = 64 and _4 = 0; a missing register fails the test.
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], r.get(prefix + (first + i)), prefix + (first + i));
        }
    }

    public static CopyEngTdb box(EtensorDescriptor in, EtensorDescriptor out, Object... params) {
        CopyEngTdb tdb = new CopyEngTdb("copy");
        tdb.setInPort(CopyEngTdb.inPort, in);
        tdb.setOutPortData(CopyEngTdb.outPort, out);
        // params are name/value pairs; an odd count throws ArrayIndexOutOfBoundsException and a
        // non-String name throws ClassCastException.
        for (int i = 0; i < params.length; i += 2) {
            tdb.setParamData((String) params[i], params[i + 1]);
        }
        return tdb;
    }

    @Test
    void aguSourceOfATensorSetsPatternAndSplitBases() {
        // 8x4x3 elements, rows 10 words apart, planes 64 apart, plus a trailing singleton dim
        TensorDescriptor t = tensor(Shape.of(8, 4, 3, 1), List.of(1, 10, 64, 192), 100, 8, false,
                MemBankNames.L1_SDSPA);
        for (HwDescSystems chip : CHIPS) {
            HwDescApi.getInstance().setCrSystem(chip);
            ConfigList cl = AguCopy.getAguCopyCfg(t, SdmaModuls.AGU_SRC, CopyType.SDMA, EnginesTigerCaracal.SDMA_A1,
                    false, false);
            Map<String, Integer> r = regs(cl);
            seq(r, "SRC_ND_AGU_INC_", 1, 1, 10, 64, 0);                // the singleton outer dim is dropped
            seq(r, "SRC_ND_AGU_RPT_", 1, 8, 4, 3, 0);
            seq(r, "SRC_ND_AGU_OFST_", 1, 0, 0, 0, 0);
            // With no local or global reference set, base 0 must carry the whole address while
            // bases 1 and 2 stay zero.
            int addr = L1A + 100;
            assertEquals(addr, new AddrSpaceApi(EngineType.COPY).getAddr(t));
            assertEquals(addr & 0xFFFF, r.get("SRC_ND_AGU_BASE_0_LOW"));
            assertEquals(addr >> 16, r.get("SRC_ND_AGU_BASE_0_HIGH"));
            assertEquals(0, r.get("SRC_ND_AGU_BASE_1_LOW") + r.get("SRC_ND_AGU_BASE_2_LOW"));
            assertEquals(CfgConst.COPY_ICM_NODFM, r.get("ICM"));
            assertEquals(0, r.get("SRAM_SRC_FLOW_SIZE"));
            assertEquals(EnginesTigerCaracal.SDMA_A1, cl.getEngAlloc());
            int engBase = HwDescApi.getInstance().getAddrManagerApi().getEngineBaseAddr(EnginesTigerCaracal.SDMA_A1);
            Map<SdmaRegsE, Integer> offsets = HwDescApi.getInstance().getCrSysApi().getSdmaRegs();
            // Each register address is the engine base plus its table offset shifted by
            // addressAdjust; valueOf throws for any register name that is not an SdmaRegsE
            // constant.
            for (Config c : cl.getCfgList()) {
                assertEquals(engBase + (offsets.get(SdmaRegsE.valueOf(c.addrStr)) << WorkInProcess.addressAdjust), c.addr);
            }

            // refs given after SetAgu: base 0 takes what the local and global bases leave
            AguCopy agu = new AguCopy(t, SdmaModuls.AGU_SRC, CopyType.SDMA);
            agu.SetAgu(t);
            agu.setBaseLocalRef(0x20);
            agu.setBaseGlobalRef(0x4);
            r = regs(agu.setGetConfigListParams(EnginesTigerCaracal.SDMA_A1));
            // 0x24 is the local 0x20 plus the global 0x4, so base 0 holds the address minus both
            // references and each reference sits alone in its own base.
            assertEquals(addr - 0x24, r.get("SRC_ND_AGU_BASE_0_LOW") + (r.get("SRC_ND_AGU_BASE_0_HIGH") << 16));
            assertEquals(0x20, r.get("SRC_ND_AGU_BASE_1_LOW"));
            assertEquals(0x4, r.get("SRC_ND_AGU_BASE_2_LOW"));
        }
    }

    @Test
    void fixedDriverPatternSqueezesUnitesAndSplitsDfmCopies() {
        for (HwDescSystems chip : CHIPS) {
            HwDescApi.getInstance().setCrSystem(chip);
            // [4,1,8] with meminc [1,4,4] is one dense run of 32: a single AGU dim on the DFM sink
            TensorDescriptor dense = tensor(Shape.of(4, 1, 8), List.of(1, 4, 4), 0x200, 16, false,
                    MemBankNames.L1_SDSPC);
            Map<String, Integer> r = regs(AguCopy.getAguCopyCfg(dense, SdmaModuls.AGU_SNK, CopyType.DFM_SNK,
                    EnginesTigerCaracal.SDMA_A2, true, false));
            seq(r, "SNK_ND_AGU_INC_", 1, 1, 0, 0, 0);
            seq(r, "SNK_ND_AGU_RPT_", 1, 32, 0, 0, 0);
            assertEquals((L1C + 0x200) & 0xFFFF, r.get("SNK_ND_AGU_BASE_0_LOW"));
            assertEquals((L1C + 0x200) >> 16, r.get("SNK_ND_AGU_BASE_0_HIGH"));
            // 32 = 4 x 1 x 8, the whole dense run.
            assertEquals(32, r.get("CPA_SRC_FLOW_SIZE"));
            assertEquals(CfgConst.COPY_ICM_DFM_WRITE, r.get("ICM"));
            assertEquals(CfgConst.COPY_RSTRT_MSK_DFM_WRITE, r.get("RSTRT_MSK"));

            // 20000 elements (stride 2) exceed one AGU dim: split into 2 x 10000, outer stride 4
            TensorDescriptor big = tensor(Shape.of(20000), List.of(2), 0, 8, false, MemBankNames.L2);
            // Trace: dim 0 repeats 2 with inc 2 and dim 1 repeats 10000 with inc 4, giving offsets
            // 2j + 4i that cover 0, 2, ..., 39998, the same 20000 stride-2 elements.
            r = regs(AguCopy.getAguCopyCfg(big, SdmaModuls.AGU_SRC, CopyType.DFM_SRC, EnginesTigerCaracal.SDMA_A0,
                    true, false));
            seq(r, "SRC_ND_AGU_INC_", 1, 2, 4, 0, 0);
            seq(r, "SRC_ND_AGU_RPT_", 1, 2, 10000, 0, 0);
            assertEquals(CfgConst.COPY_ICM_DFM_READ_OUT_PORT0, r.get("ICM"));
            assertEquals(CfgConst.COPY_RSTRT_MSK_DFM_READ, r.get("RSTRT_MSK"));
        }
    }

    @Test
    void aguSinkPatternOfACopyBoxMapsLogicalIncsToMeminc() {
        // output 4x8 stored with rows 16 words apart; the box writes 4 cols x 4 rows x 2 blocks of 4 rows
        TensorDescriptor out = tensor(Shape.of(4, 8), List.of(1, 16), 0x30, 8, false, MemBankNames.L1_SDSPC);
        // The box is built once, with the same tensor on both ports, and is shared by both chip
        // iterations; each iteration makes a fresh AguCopy from it.
        CopyEngTdb tdb = box(new EtensorDescriptor(out), new EtensorDescriptor(out), "aguSnkFlag", true,
                "offsetSnk", List.of(1, 0, 0), "incSnk", List.of(1, 4, 16), "lengthSnk", List.of(4, 4, 2));
        for (HwDescSystems chip : CHIPS) {
            HwDescApi.getInstance().setCrSystem(chip);
            AguCopy snk = new AguCopy(tdb, SdmaModuls.AGU_SNK, CopyType.SDMA);
            // Here the references come before SetAgu, the reverse of the source test, and base 0
            // still loses their sum 0x10 + 0x8 = 0x18, so the call order does not change the
            // split.
            snk.setBaseLocalRef(0x10);
            snk.setBaseGlobalRef(0x8);
            snk.SetAgu(out);
            Map<String, Integer> r = regs(snk.setGetConfigListParams(EnginesTigerCaracal.SDMA_A2));
            // 1 -> dim 0 (1), 4 -> dim 1 (16); 16 matches no dim: it steps over 4 rows = 16 * 4
            seq(r, "SNK_ND_AGU_INC_", 1, 1, 16, 64, 0);
            seq(r, "SNK_ND_AGU_RPT_", 1, 4, 4, 2, 0);
            // The 1 in dim 0 of offsetSnk is expected back unchanged, and the unused fourth dim is
            // 0.
            seq(r, "SNK_ND_AGU_OFST_", 1, 1, 0, 0, 0);
            assertEquals(L1C + 0x30 - 0x18, r.get("SNK_ND_AGU_BASE_0_LOW") + (r.get("SNK_ND_AGU_BASE_0_HIGH") << 16));
            assertEquals(0x10, r.get("SNK_ND_AGU_BASE_1_LOW"));
            assertEquals(0x8, r.get("SNK_ND_AGU_BASE_2_LOW"));
            // A plain SDMA sink leaves the flow size at 0, unlike the 32 of the DFM sink above.
            assertEquals(0, r.get("CPA_SRC_FLOW_SIZE"));
        }
    }

    @Test
    void zeroPaddingMapsAguDimsToPaddedAxesAndSetsThresholds() {
        // 5x3 input (rows 6 words apart), padded by [2,1] before and [1,0] after into 8x4
        TensorDescriptor in = tensor(Shape.of(5, 3), List.of(1, 6), 0, 16, false, MemBankNames.L2);
        // AGU dim 0 walks padded rows (inc 8 = one padded row, from row 1), dim 1 walks columns
        CopyEngTdb tdb = box(new EtensorDescriptor(in), new EtensorDescriptor(in), "zpadSliceFlag", true,
                "padValue", 0x12345, "beforePad", List.of(2, 1), "afterPad", List.of(1, 0), "aguSrcFlag", true,
                "offsetSrc", List.of(8, 0), "incSrc", List.of(8, 1), "lengthSrc", List.of(4, 8));
        for (HwDescSystems chip : CHIPS) {
            HwDescApi.getInstance().setCrSystem(chip);
            CopyZp zp = new CopyZp(tdb);
            assertEquals("[(1,1,4), (0,1,8)]", zp.getAguSrc().toString());   // counted in padded rows / columns
            Map<String, Integer> r = regs(zp.setGetConfigListParamsAndDefaults(EnginesTigerCaracal.SDMA_A0));
            assertEquals(0x1000 | 0x10 | 0x2, r.get("ZPAD_CFG"));            // agu0 -> axis 1, agu1 -> axis 0
            assertEquals(0x2345, r.get("ZPAD_PAD_WORD_LOW"));                 // 16-bit pad 0x2345 twice
            assertEquals(0x2345, r.get("ZPAD_PAD_WORD_HIGH"));
            // The thresholds equal beforePad and beforePad + size - 1 per axis: axis 0 gives 2 and
            // 2 + 5 - 1 = 6, and axis 1 gives 1 and 1 + 3 - 1 = 3. The multipliers are the meminc
            // 1 and 6, and the unused axis 2 gets 0, 0 and 1.
            seq(r, "ZPAD_THRESH_LW_AXIS_", 0, 2, 1, 0);
            seq(r, "ZPAD_THRESH_HGH_AXIS_", 0, 6, 3, 0);
            seq(r, "ZPAD_MULT_AXIS_", 0, 1, 6, 1);

            // a 1-D run of 4096 unpadded contiguous elements needs no zero-pad registers
            TensorDescriptor run = tensor(Shape.of(4096), List.of(1), 0, 8, false, MemBankNames.L2);
            ConfigList cl = new CopyZp(run, Shape.of(0), Shape.of(0), 0, true)
                    .setGetConfigListParams(EnginesTigerCaracal.SDMA_A0);
            // The only demand is that no register whose name starts with ZPAD appears for zero
            // pads on both sides.
            assertTrue(regs(cl).keySet().stream().noneMatch(n -> n.startsWith("ZPAD")));

            // a 32-bit pad is taken whole, and its bit 31 stays out of the high half's upper bits
            TensorDescriptor in32 = tensor(Shape.of(5, 3), List.of(1, 6), 0, 32, false, MemBankNames.L2);
            // This box sets only the padding, with no AGU source, and is checked for its pad words
            // alone; 0x89ABCDEF is a negative int literal in Java, which is why its high half is
            // the case checked.
            r = regs(new CopyZp(box(new EtensorDescriptor(in32), new EtensorDescriptor(in32), "zpadSliceFlag", true,
                    "padValue", 0x89ABCDEF, "beforePad", List.of(2, 1), "afterPad", List.of(1, 0)))
                    .setGetConfigListParamsAndDefaults(EnginesTigerCaracal.SDMA_A0));
            assertEquals(List.of(0xCDEF, 0x89AB), List.of(r.get("ZPAD_PAD_WORD_LOW"), r.get("ZPAD_PAD_WORD_HIGH")));
        }
    }

    @Test
    void interleaverOfACopyBoxSplitsItsMasks() {
        TensorDescriptor t = tensor(Shape.of(16), List.of(1), 0, 8, false, MemBankNames.L2);
        // One descriptor serves as both ports of every box in this test.
        EtensorDescriptor e = new EtensorDescriptor(t);
        for (HwDescSystems chip : CHIPS) {
            HwDescApi.getInstance().setCrSystem(chip);
            Interleaver on = new Interleaver(box(e, e, "interleaverFlag", true, "interleaverType", 7,
                    "interleaverMaskIn", 0x12345678, "interleaverMaskOut", -1));
            on.setEngAlloc(EnginesTigerCaracal.SDMA_A3);
            on.setConfigListParams();
            Map<String, Integer> r = regs(on.getConfigList(EnginesTigerCaracal.SDMA_A3));
            assertEquals(List.of("CORE_0_INTLV_CFG", "CORE_0_INTLV_MASK_IN_LOW", "CORE_0_INTLV_MASK_IN_HIGH",
                    "CORE_0_INTLV_MASK_OUT_LOW", "CORE_0_INTLV_MASK_OUT_HIGH"), List.copyOf(r.keySet()));
            assertEquals(List.of(7, 0x5678, 0x1234, 0xFFFF, 0xFFFF), List.copyOf(r.values()));

            // Without interleaverFlag, the type alone produces no registers at all.
            Interleaver off = new Interleaver(box(e, e, "interleaverType", 7));
            off.setEngAlloc(EnginesTigerCaracal.SDMA_A3);
            off.setConfigListParams();
            assertEquals(0, off.getConfigList(EnginesTigerCaracal.SDMA_A3).size());
        }
    }

    @Test
    void dataManipulationOfABoxAndOfATensor() {
        TensorDescriptor u8 = tensor(Shape.of(32), List.of(1), 0, 8, true, MemBankNames.L2);
        CopyEngTdb tdb = box(new EtensorDescriptor(u8), new EtensorDescriptor(u8), "dataManipFlag", true,
                "dataManipMask", 0x0000FF00, "mantShift", -3, GeneralParams.unsigned2Signed, true);
        for (HwDescSystems chip : CHIPS) {
            HwDescApi.getInstance().setCrSystem(chip);
            Map<String, Integer> r = regs(new DataManip(tdb).setGetConfigListParams(EnginesTigerCaracal.SDMA_A0));
            assertEquals(0x10 | 0x3 | 0x4, r.get("CORE_0_D_MANIP_CFG"));   // unsigned 8-bit, logic shift
            assertEquals(0x00FF, r.get("CORE_0_D_MANIP_BYTE_MASK_LOW"));    // kept bytes are written inverted
            assertEquals(0xFFFF, r.get("CORE_0_D_MANIP_BYTE_MASK_HIGH"));
            // The negative mantissa shift is expected as the signed int -3, not cut to a 16-bit
            // half like the masks.
            assertEquals(-3, r.get("CORE_0_D_MANIP_DATA_SHFT"));
            assertFalse(r.containsKey("CORE_0_CYC_SHFT"));

            TensorDescriptor s16 = tensor(Shape.of(32), List.of(1), 0, 16, false, MemBankNames.L2);
            // The static helper builds the data-manipulation registers from a tensor alone,
            // without a copy box.
            r = regs(DataManip.getUnsigne2SignCfg(s16, EnginesTigerCaracal.SDMA_A1));
            assertEquals(0x10 | 0x1 | 0x4, r.get("CORE_0_D_MANIP_CFG"));
            assertEquals(0, r.get("CORE_0_D_MANIP_BYTE_MASK_LOW") + r.get("CORE_0_D_MANIP_BYTE_MASK_HIGH"));
            assertEquals(-1, r.get("CORE_0_D_MANIP_DATA_SHFT"));

            // a cyclic shift also sets the interleaver to pass data through
            DataManip cyc = new DataManip(s16);
            cyc.setCyclicShift(2);
            r = regs(cyc.setGetConfigListParams(EnginesTigerCaracal.SDMA_A1));
            // CORE_0_CYC_SHFT appears only after setCyclicShift; the box-driven case above has
            // none.
            assertEquals(0x11, r.get("CORE_0_D_MANIP_CFG"));
            assertEquals(2, r.get("CORE_0_CYC_SHFT"));
            // DataManip itself emits these interleaver registers, with no Interleaver object or
            // interleaverFlag involved.
            assertEquals(5, r.get("CORE_0_INTLV_CFG"));
            assertEquals(0xFFFF, r.get("CORE_0_INTLV_MASK_OUT_HIGH"));
        }
    }
}
