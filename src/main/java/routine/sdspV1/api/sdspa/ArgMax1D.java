package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "ArgMax1D"; an argument's id is its position in the table. */
public class ArgMax1D extends AcmlBase {
    public ArgMax1D() {
        super("ArgMax1D", sdspType.SDSPA,
                "IFMAP_MODE_TYPE", "IN_BASE", "INC_IN", "VARU_MODE_TYPE", "VARU_SIL_BLOCK_MODE", "LOOP_SIZE",
                "OUT_VEC_MAX_INDX0_BASE", "MAX_INDEX_MODE_TYPE", "RUNOVER_MAX_PREDICATE", "RUN_OVER_VALUE",
                "SHIFT_VALUE", "INIT_LOOP_SIZE", "MUX_VAL_H", "MUX_VAL_L");
    }
}
