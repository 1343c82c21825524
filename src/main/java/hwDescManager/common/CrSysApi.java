package hwDescManager.common;

import configRegs.common.CfgConvRegisters;

import controlResources.common.ControlRegsE;
import controlResources.common.SdmaRegsE;
import controlResources.lynx.PseRegsE;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Register maps and limits. Every map holds all of its registers on every chip (hybrid LYNX runs
 * the V1 modules), each at a word offset equal to its ordinal within the block.
 */
public class CrSysApi {
    /** Word offset of the control register block. */
    private static final int CONTROL_REGS_WORD_BASE = 0x40;
    /** Address of the first SDSP configuration register; the registers are one word apart. */
    private static final int CONV_REGS_BASE = 0x200;
    /** Largest slice size of a zero-pad threshold (12 bits). */
    private static final int SDMA_MAX_DIM_SIZE_ZP = 4095;

    private final Map<SdmaRegsE, Integer> sdmaRegs = offsets(SdmaRegsE.class, 0);
    private final Map<PseRegsE, Integer> pseRegs = offsets(PseRegsE.class, 0);
    private final Map<ControlRegsE, Integer> controlRegs =
            offsets(ControlRegsE.class, CONTROL_REGS_WORD_BASE);

    CrSysApi() {
    }

    private static <E extends Enum<E>> Map<E, Integer> offsets(Class<E> type, int first) {
        Map<E, Integer> map = new EnumMap<>(type);
        for (E reg : type.getEnumConstants()) {
            map.put(reg, first + reg.ordinal());
        }
        return Collections.unmodifiableMap(map);
    }

    /** SDMA register word offsets from the engine's base. */
    public Map<SdmaRegsE, Integer> getSdmaRegs() {
        return sdmaRegs;
    }

    /** PSUM engine register word offsets (no engine base). */
    public Map<PseRegsE, Integer> getPseRegs() {
        return pseRegs;
    }

    /** Control register word offsets. */
    public Map<ControlRegsE, Integer> getControlRegs() {
        return controlRegs;
    }

    public int getSdmaMaxDimSizeZp() {
        return SDMA_MAX_DIM_SIZE_ZP;
    }

    /** Final (unshifted) address of an SDSP configuration register. */
    public int getRegisterAddress(CfgConvRegisters reg) {
        return CONV_REGS_BASE + reg.ordinal() * 4;
    }
}
