package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "MaxVecPrep16BitP1Obb"; an argument's id is its position in the table. */
public class MaxVecPrep16BitP1Obb extends AcmlBase {
    public MaxVecPrep16BitP1Obb() {
        super("MaxVecPrep16BitP1Obb", sdspType.SDSPA,
                "IN_MAX_INDX0_VEC_BASE", "IN_ELEMENT_INDX_BASE", "IN_CLASS_INDX0_BASE", "MAX_BOX_OFFSET_BASE",
                "MAX_COVA_OFFSET_BASE", "MAX_COVB_OFFSET_BASE", "MAX_COVC_OFFSET_BASE",
                "MAX_COVS_OFFSET_BASE", "OUT_MAX_BOX_VEC_BASE", "OUT_COV_BASE", "OUT_BOX_INC", "OUT_COV_INC",
                "MAX_ANGLE_OFFSET_BASE", "OUT_MAX_ANGLE_VEC_BASE");
    }
}
