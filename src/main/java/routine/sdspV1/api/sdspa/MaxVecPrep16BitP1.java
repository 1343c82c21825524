package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "MaxVecPrep16BitP1"; an argument's id is its position in the table. */
public class MaxVecPrep16BitP1 extends AcmlBase {
    public MaxVecPrep16BitP1() {
        super("MaxVecPrep16BitP1", sdspType.SDSPA,
                "IN_MAX_INDX0_VEC_PTR", "IN_ELEMENT_INDX_PTR", "IN_CLASS_INDX0_PTR",
                "MAX_ELEMENT_OFFSET_BASE", "MAX_SQR_OFFSET_BASE", "OUT_MAX_CORDINATE_VEC_PTR", "OUT_SQR_PTR",
                "OUT_CODINATE_INC");
    }
}
