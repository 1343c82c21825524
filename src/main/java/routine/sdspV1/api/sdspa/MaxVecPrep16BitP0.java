package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "MaxVecPrep16BitP0"; an argument's id is its position in the table. */
public class MaxVecPrep16BitP0 extends AcmlBase {
    public MaxVecPrep16BitP0() {
        super("MaxVecPrep16BitP0", sdspType.SDSPA,
                "IN_MAX_INDX0_VEC_BASE", "IN_ELEMENT_INDX_BASE", "IN_CLASS_INDX0_BASE",
                "OUT_MAX_CLASS_INDX_BASE", "WRITE_TO_ARGUMENT_BASE", "OUT_LOGIC_INDX_BASE");
    }
}
