/*
 * Tests the PSUM engine configuration that Psum builds for the convolution box on LYNX. The cases
 * are a final sum with bias, scale and quant, a sum that reads and writes the ofmap itself, and a
 * sum sent to the DFM pipe. Each case reads the ConfigList back through SdmaModulesV1Test.regs. It
 * then checks MODE, LENGTH and six L1 port addresses with check(). The chip is set before and
 * reset after every test.
 */
package routine.sdspV2.psum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static routine.sdspV1.sdma.SdmaModulesV1Test.regs;

import cfgModel.Config;
import cfgModel.ConfigList;
import cfgModel.EtdBox;

import controlResources.common.EngCapabilities.EngineType;
import controlResources.lynx.PseRegsE;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.ConvTdb;

import hwDescManager.common.AddrManagerApi;
import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.util.List;
import java.util.Map;

import lynxWorkInProcess.WorkInProcess;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** PSUM engine configuration of a convolution on LYNX: 7x7 outputs, 4 output channels 49 words apart. */
class PsumTest {
    private final EtdBox<ConvTdb> conv = new EtdBox<>(new ConvTdb("conv"));
    private final EtensorDescriptor psum = new EtensorDescriptor(t(1000, MemBankNames.L1_SDSPC_PSUM));
    private final TensorDescriptor ofmap = t(3000, MemBankNames.L1_SDSPC);
    /**
     * Four 32-bit bias words at 500, one per output channel.
     */
    private final TensorDescriptor bias = new TensorDescriptor(Shape.of(4), List.of(1), 500, 32, 1, 0,
            MemBankNames.L1_SDSPC);
    // scale (mantissa) and quant (exponent) at addresses above 16 bits
    private final EtensorDescriptor deltaQ = new EtensorDescriptor(
            new TensorDescriptor(Shape.of(4), List.of(1), 0x12345, 16, 1, 0, MemBankNames.L1_SDSPC),
            new TensorDescriptor(Shape.of(4), List.of(1), 0x10020, 8, 1, 0, MemBankNames.L1_SDSPC));

    /**
     * Every 7x7x4 tensor here has planes 49 words apart, so channel c of a tensor at base b starts
     * at b + 49c.
     */
    private static TensorDescriptor t(int base, MemBankNames bank) {
        return new TensorDescriptor(Shape.of(7, 7, 4), List.of(1, 7, 49), base, 32, 1, 0, bank);
    }

    @BeforeEach
    void lynx() {
        HwDescApi.getInstance().setCrSystem(HwDescSystems.LYNX);
    }

    @AfterEach
    void reset() {
        HwDescApi.getInstance().setCrSystem(HwDescSystems.UNDEFINED);
    }

    /**
     * Expected port values follow the order of ports; passing fewer than six throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void check(Map<String, Integer> r, int mode, int... l1Rd0Rd1Wr0Wr1RdWr0RdWr1) {
        assertEquals(mode, r.get("MODE"));
        assertEquals(49, r.get("LENGTH"));                            // H*W of the ofmap
        String[] ports = {"L1RD0", "L1RD1", "L1WR0", "L1WR1", "L1RDWR0", "L1RDWR1"};
        for (int i = 0; i < ports.length; i++) {
            assertEquals(l1Rd0Rd1Wr0Wr1RdWr0RdWr1[i], r.get(ports[i]), ports[i]);
        }
    }

    @Test
    void finalSumOfEightInputChannelsReadsPsumAndWritesOfmapSlices() {
        ConfigList cl = new Psum(conv, deltaQ, bias, psum, ofmap, 8, true, true, 2, 1, 0, 8).getConfigList();
        // op 2, width log2(8)=3, offset 1, cout_simd_bqs, high_128, fsum_inc, pre-scale 8/4=2
        int mode = 2 + (3 << 2) + (1 << 4) + (1 << 6) + (1 << 8) + (1 << 10) + (2 << 12);
        // read psum channels 0 and 2, write ofmap channels 0,1 and (8 inputs) 2,3 through the RDWR ports
        check(regs(cl), mode, 1000, 1098, 3000, 3049, 3098, 3147);
        // The ports are bases plus 49 per channel: psum 1000 + 2 x 49 = 1098, and ofmap 3000 + 49k
        // for k = 1, 2, 3.
        Map<String, Integer> r = regs(cl);
        assertEquals(500, r.get("BIAS"));
        assertEquals(0, r.get("BIAS_H"));
        // Values above 16 bits split into halves: scale 0x12345 gives 0x2345 and 0x1, and quant
        // 0x10020 gives 0x0020 and 0x1. Bias 500 fits the low half, and all of them are the bare
        // tensor bases with no bank start added.
        assertEquals(0x2345, r.get("SCALE"));
        assertEquals(0x1, r.get("SCALE_H"));
        assertEquals(0x0020, r.get("QUANT"));
        assertEquals(0x1, r.get("QUANT_H"));
        assertEquals(EngineType.PSUM, cl.getEngineType());
        Map<PseRegsE, Integer> offsets = HwDescApi.getInstance().getCrSysApi().getPseRegs();
        for (Config c : cl.getCfgList()) {                                 // no engine base on PSUM
            assertEquals(offsets.get(PseRegsE.valueOf(c.addrStr)) << WorkInProcess.addressAdjust, c.addr);
        }
    }

    @Test
    void sumsWithoutPsumInput() {
        // mode 1 without read-modify-write: read and write the ofmap itself; no bias, scale or quant
        Map<String, Integer> r = regs(new Psum(conv, deltaQ, bias, psum, ofmap, 1, false, false, 1, 0, 0, 6)
                .getConfigList());
        // The mode is 1 + 64 + 1024 + 4096 = 5185; reads and writes both hit ofmap channels 0 and
        // 2 (3000, 3098), and the RDWR ports hit channels 1 and 3.
        check(r, 1 + (1 << 6) + (1 << 10) + (1 << 12), 3000, 3098, 3000, 3098, 3049, 3147);
        assertEquals(0, r.get("BIAS") + r.get("SCALE") + r.get("SCALE_H") + r.get("QUANT") + r.get("QUANT_H"));

        // mode 0 into the pipe: no psum read, outputs go to DFM pipe channels 0 and 1, one output at a time
        TensorDescriptor pipe = t(0, MemBankNames.PIPE);
        // With the same two false flags as the mode 1 call above, BIAS is still expected at 500
        // here, so those flags alone do not decide the bias write.
        r = regs(new Psum(conv, deltaQ, bias, psum, pipe, 4, false, false, 0, 0, 0, 0).getConfigList());
        AddrManagerApi am = HwDescApi.getInstance().getAddrManagerApi();
        // The mode is (2 << 2) + (1 << 6) = 72; the write ports take pipe channel addresses from
        // AddrManagerApi instead of the pipe tensor's base 0.
        check(r, (2 << 2) + (1 << 6), 0, 0, am.getDfmPipeChannelAddr(EtdBox.getPipeDfm(0)),
                am.getDfmPipeChannelAddr(EtdBox.getPipeDfm(1)), 0, 0);
        assertEquals(500, r.get("BIAS"));
    }
}
