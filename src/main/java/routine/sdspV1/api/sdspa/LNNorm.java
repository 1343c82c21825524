package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "LNNorm"; an argument's id is its position in the table. */
public class LNNorm extends AcmlBase {
    public LNNorm() {
        super("LNNorm", sdspType.SDSPA,
                "LOOP_SIZE", "IFMAP_PREDICATE", "IFMAP_BASE", "OFMAP_BASE", "MU_BASE", "NORM_FACTOR_BASE",
                "NORM_FACTOR_EXP_BASE", "MUL0_MODE_TYPE", "MUL1_MODE_TYPE", "QUANT_MODE_TYPE", "OUT_EXP",
                "IFMAP_EXP", "X_DIM_SIZE", "IFMAP_MODE_TYPE", "PROMOTE_SHIFT");
    }
}
