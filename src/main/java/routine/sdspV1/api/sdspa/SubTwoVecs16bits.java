package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "SubTwoVecs16bits"; an argument's id is its position in the table. */
public class SubTwoVecs16bits extends AcmlBase {
    public SubTwoVecs16bits() {
        super("SubTwoVecs16bits", sdspType.SDSPA,
                "SHIFT_IN_B", "DELTA_SHIFT", "LOOP_SIZE", "IFMAPA_INC", "IFMAPB_INC", "IFMAP_MOD",
                "OFMAP_INC", "OFMAP_MOD", "IFMAP0_BASE", "IFMAP1_BASE", "OFMAP_BASE",
                "IFMAP_A_PREDICAT_VALUE", "IFMAP_B_PREDICAT_VALUE", "MODE_ML", "RELU_THR", "SHIFT_IN_A",
                "VACCU_SIZE_OUT");
    }
}
