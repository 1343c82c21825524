package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "LNMu"; an argument's id is its position in the table. */
public class LNMu extends AcmlBase {
    public LNMu() {
        super("LNMu", sdspType.SDSPA,
                "IFMAP_BASE", "OFMAP_L_BASE", "OFMAP_R_BASE", "MUL_VALUE", "LOOP_SIZE_H", "LOOP_SIZE_L",
                "VMUL_L_MODE_TYPE", "VMUL_R_MODE_TYPE", "VACCU_SIL_BLOCK", "VACCU_SHIFT",
                "SCMU_DIS_FIRST_MODE", "SCMU_NUM_OF_EN", "SCMU_NUM_OF_DIS", "OFMAP_SIZE");
    }
}
