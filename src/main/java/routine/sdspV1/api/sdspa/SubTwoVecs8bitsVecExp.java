package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "SubTwoVecs8bitsVecExp"; an argument's id is its position in the table. */
public class SubTwoVecs8bitsVecExp extends AcmlBase {
    public SubTwoVecs8bitsVecExp() {
        super("SubTwoVecs8bitsVecExp", sdspType.SDSPA,
                "IFMAPA_BASE", "IFMAPB_BASE", "IFMAPB_EXP_BASE", "OFMAP_BASE", "IFMAPA_INC", "IFMAPA_MOD",
                "IFMAPB_INC", "IFMAPB_MOD", "OFMAP_INC", "OFMAP_MOD", "LOOP_SIZE", "IFMAPA_MODE_TYPE",
                "IFMAPB_MODE_TYPE", "IFMAPB_EXP_MODE_TYPE", "IFMAPA_SHIFT", "IFMAPB_SHIFT", "OFMAP_MODE_TYPE",
                "OFMAP_POS_SHIFT", "OFMAP_NEG_SHIFT", "RELU_THR", "INVERSE_OUT_SIGN_POS",
                "INVERSE_OUT_SIGN_NEG", "VSUB_ML_MODE");
    }
}
