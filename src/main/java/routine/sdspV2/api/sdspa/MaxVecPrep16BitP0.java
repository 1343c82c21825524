package routine.sdspV2.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Argument table of the LYNX SDSPA routine MaxVecPrep16BitP0 (argument id = position). */
public class MaxVecPrep16BitP0 extends AcmlBase {
    public MaxVecPrep16BitP0() {
        super("MaxVecPrep16BitP0", sdspType.SDSPA, "IN_MAX_INDX0_VEC_PTR", "IN_ELEMENT_INDX_PTR",
                "IN_CLASS_INDX0_PTR", "OUT_MAX_CLASS_INDX_PTR", "WRITE_TO_ARGUMENT_PTR_HIGH",
                "WRITE_TO_ARGUMENT_PTR_LOW", "OUT_LOGIC_INDX_BASE");
    }
}
