package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "LNVar"; an argument's id is its position in the table. */
public class LNVar extends AcmlBase {
    public LNVar() {
        super("LNVar", sdspType.SDSPA,
                "IFMAP_BASE", "IFMAP_COPY_BASE", "MU_BASE", "IFMAP_MT", "IFMAP_PROMOTE_SHIFT", "MUL_VALUE",
                "LOOP_SIZE_H", "LOOP_SIZE_L", "VACCU_SIL_BLOCK", "VACCU_SHIFT", "MU_DIS", "OFMAP_LL_BASE",
                "OFMAP_LR_BASE", "OFMAP_RL_BASE", "OFMAP_RR_BASE", "SCMU_DIS_FIRST_MODE", "SCMU_NUM_OF_EN",
                "SCMU_NUM_OF_DIS", "OFMAP_SIZE");
    }
}
