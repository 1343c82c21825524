package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "PromoteShift"; an argument's id is its position in the table. */
public class PromoteShift extends AcmlBase {
    public PromoteShift() {
        super("PromoteShift", sdspType.SDSPA,
                "LOOP_SIZE_PTR", "IFMAP_BASE", "OFMAP0_BASE", "OFMAP1_BASE", "SHIFT_CONST", "IFMAP_INC",
                "OFMAP_INC_D1", "OFMAP_INC_D2", "OFMAP_INC_D3", "OFMAP_RPT_D1", "OFMAP_RPT_D2",
                "IN_MODE_TYPE_PTR", "IFMAP_WRITE_EN_CYC_PTR", "IFMAP_WRITE_DIS_CYC_PTR",
                "OUTPUT1_PREDICATE_VAL", "S2V_MODE_TYPE");
    }
}
