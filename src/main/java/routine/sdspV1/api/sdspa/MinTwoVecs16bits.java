package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "MinTwoVecs16bits"; an argument's id is its position in the table. */
public class MinTwoVecs16bits extends AcmlBase {
    public MinTwoVecs16bits() {
        super("MinTwoVecs16bits", sdspType.SDSPA,
                "IFMAP0_BASE", "IFMAP1_BASE", "OFMAP_BASE", "IFMAPA_INC", "IFMAPB_INC", "OFMAP_INC",
                "IFMAP_MOD", "OFMAP_MOD", "LOOP_SIZE", "IFMAP_A_PREDICAT_VALUE", "IFMAP_B_PREDICAT_VALUE",
                "SHIFT_IN_A", "SHIFT_IN_B", "DELTA_SHIFT", "RELU_THR", "VACCU_SIZE_OUT");
    }
}
