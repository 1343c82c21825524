package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "IOUThrValueObb"; an argument's id is its position in the table. */
public class IOUThrValueObb extends AcmlBase {
    public IOUThrValueObb() {
        super("IOUThrValueObb", sdspType.SDSPA,
                "IN_VEC_IOU_BASE", "OUT_SCALAR_IOU_CONDITION_BASE", "LOOP_SIZE", "THR_IOU", "INC_IN",
                "INC_OUT");
    }
}
