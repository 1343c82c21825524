package routine.sdspV2.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Argument table of the LYNX SDSPA routine MaxVecPrep16BitP1 (argument id = position). */
public class MaxVecPrep16BitP1 extends AcmlBase {
    public MaxVecPrep16BitP1() {
        super("MaxVecPrep16BitP1", sdspType.SDSPA, "IN_MAX_INDX0_VEC_BASE", "IN_ELEMENT_INDX_BASE",
                "IN_CLASS_INDX0_BASE", "MAX_ELEMENT_OFFSET_BASE", "MAX_SQR_OFFSET_BASE",
                "OUT_MAX_CORDINATE_VEC_BASE", "OUT_SQR_PTR", "OUT_CODINATE_INC");
    }
}
