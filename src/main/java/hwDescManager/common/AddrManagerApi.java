package hwDescManager.common;

import addrSpace.lynx.DfmPipeChannel;

import controlResources.common.ControlRegsE;
import controlResources.common.EngCapabilities.CopyType;
import controlResources.common.EnginesTigerCaracal;
import controlResources.common.IEngines;

import dsp.common.enums.MemBankNames;

import lynxWorkInProcess.WorkInProcess;

/**
 * Address map of the chip, kept in this one place: engine register blocks, DFM windows and pipe
 * channels, PSUM engine ports and memory bank starts. The same map serves every chip.
 */
public class AddrManagerApi {
    /** Engine i of EnginesTigerCaracal has its register block at (i + 1) * ENGINE_BASE_STEP. */
    private static final int ENGINE_BASE_STEP = 0x1000;
    /** SDSP-view DFM windows: engine i's source window at base + i * step, sink at +step/2. */
    private static final int DFM_WINDOW_BASE = 0x6000;
    private static final int DFM_WINDOW_STEP = 0x100;
    /** DFM pipe channel k (PSUM output k to the next box's input k), after the 8 engine windows. */
    private static final int DFM_PIPE_BASE = 0x6800;
    private static final int DFM_PIPE_STEP = 0x80;
    /** DFM-L2 pipe channel 0, written by a TDMA sink and read by a TDMA source; after the pipes. */
    private static final int DFM_L2_CH0 = 0x6C00;
    /** SDSP-C view of the PSUM engine input ports, one address each. */
    private static final int PSUM_ENG_PORT_BASE = 0xF000;
    /** Bank starts in the SDMA (COPY) address space. */
    private static final int L2_START = 0x0;
    private static final int L1_SDSPA_START = 0x100000;
    private static final int L1_SDSPC_START = 0x200000;
    private static final int L1_SDSPC_PSUM_START = 0x300000;

    AddrManagerApi() {
    }

    /** Base of the engine's register block, or -1 for an engine not allocated yet. */
    public int getEngineBaseAddr(IEngines engine) {
        if (engine instanceof EnginesTigerCaracal) {
            return (((EnginesTigerCaracal) engine).ordinal() + 1) * ENGINE_BASE_STEP;
        }
        return -1;
    }

    /** Address of the BREAKPOINT control register. */
    public int getBreakPoint() {
        return HwDescApi.getInstance().getCrSysApi().getControlRegs().get(ControlRegsE.BREAKPOINT)
                << WorkInProcess.addressAdjust;
    }

    /** Fixed DFM window of a copy engine: the one its AGU fills (DFM_SRC) or drains (DFM_SNK). */
    public int getDfmAddr(IEngines engine, CopyType type) {
        if (type == CopyType.DFML2snk_to_TDMAsrc_CH0 || type == CopyType.TDMAsnk_to_DFML2src_CH0) {
            return DFM_L2_CH0; // both ends of the channel name one buffer
        }
        boolean sdma = engine instanceof EnginesTigerCaracal
                && ((EnginesTigerCaracal) engine).name().startsWith("SDMA");
        if (!sdma || type == CopyType.SDMA) {
            throw new IllegalArgumentException("No DFM window for " + engine + " / " + type);
        }
        int window = DFM_WINDOW_BASE + ((EnginesTigerCaracal) engine).ordinal() * DFM_WINDOW_STEP;
        return type == CopyType.DFM_SNK ? window + DFM_WINDOW_STEP / 2 : window;
    }

    /** DFM address of a pipe channel; writer and reader use the same value. */
    public int getDfmPipeChannelAddr(DfmPipeChannel channel) {
        return DFM_PIPE_BASE + channel.ordinal() * DFM_PIPE_STEP;
    }

    public int getPsumEngPortAddr(int port) {
        return PSUM_ENG_PORT_BASE + port;
    }

    /** Start of a memory bank in the COPY address space; 0 for banks without an address. */
    public int getCopyMemBankStartAddr(MemBankNames bank) {
        if (bank == MemBankNames.L1_SDSPA) {
            return L1_SDSPA_START;
        } else if (bank == MemBankNames.L1_SDSPC) {
            return L1_SDSPC_START;
        } else if (bank == MemBankNames.L1_SDSPC_PSUM) {
            return L1_SDSPC_PSUM_START;
        }
        return L2_START;
    }
}
