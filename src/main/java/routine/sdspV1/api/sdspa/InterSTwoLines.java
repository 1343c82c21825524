package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "InterSTwoLines"; an argument's id is its position in the table. */
public class InterSTwoLines extends AcmlBase {
    public InterSTwoLines() {
        super("InterSTwoLines", sdspType.SDSPA,
                "LOOP_SIZE_PTR", "MEM_READ_INC_PTR", "MEM_READ_MOD_PTR", "MEM_WRITE_INC_PTR",
                "MEM_WRITE_MOD_PTR", "IN_VEC_RIGHT_POINT_A_PTR", "IN_VEC_LEFT_POINT_B_PTR",
                "OUT_VEC_INTERS_RESULT_PTR", "IN_VEC_MAX_RIGHT_POINT_PTR", "IN_VEC_MAX_LEFT_POINT_PTR",
                "INC_IN", "INC_OUT");
    }
}
