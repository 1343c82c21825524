package routine.sdspV2.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Argument table of the LYNX SDSPA routine ArgMax1D (argument id = position). */
public class ArgMax1D extends AcmlBase {
    public ArgMax1D() {
        super("ArgMax1D", sdspType.SDSPA, "IFMAP_BASE", "INC_IN", "LOOP_SIZE", "VARU_SIL_BLOCK",
                "VARU_MODE_TYPE", "VQUANT_SHIFT", "IFMAP_MT", "VACCU_MT", "VACCU_SHIF", "VACCU_BYPASS",
                "OFMAP_MT", "OFMAP_BASE", "ADD_FACTOR", "SMUL_ML", "SIMD_SIZE", "RUNOVER_MAX_PREDICATE",
                "RUN_OVER_VALUE", "SHIFT_VALUE");
    }
}
