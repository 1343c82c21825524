package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "SubTwoVecs8bits"; an argument's id is its position in the table. */
public class SubTwoVecs8bits extends AcmlBase {
    public SubTwoVecs8bits() {
        super("SubTwoVecs8bits", sdspType.SDSPA,
                "IFMAP_ch0_BASE_PTR", "IFMAP_ch1_BASE_PTR", "IFMAPA_INC_PTR", "IFMAPB_INC_PTR",
                "IFMAP_MOD_PTR", "SHIFT_IN_A_PTR", "SHIFT_IN_B_PTR", "DELTA_SHIFT_IN_ML_POS",
                "DELTA_SHIFT_IN_ML_NEG", "LOOP_SIZE_PTR", "IN_A_MODE_TYPE_PTR", "IN_B_MODE_TYPE_PTR",
                "OUT_MODE_TYPE_PTR", "MODE_ML_PTR", "OFMAP_BASE_PTR", "OFMAP_INC_PTR", "OFMAP_MOD_PTR",
                "IFMAP_A_PREDICAT_VALUE", "IFMAP_B_PREDICAT_VALUE", "RELU_THR");
    }
}
