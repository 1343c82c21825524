package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "CalcSQR"; an argument's id is its position in the table. */
public class CalcSQR extends AcmlBase {
    public CalcSQR() {
        super("CalcSQR", sdspType.SDSPA,
                "LOOP_SIZE", "IN_TOP_RIGHT_X_PTR", "IN_TOP_RIGHT_Y_PTR", "IN_BOTTOM_LEFT_X_PTR",
                "IN_BOTTOM_LEFT_Y_PTR", "SQR_VEC0_PTR", "MODE_TYPE_16Lx16L", "MODE_TYPE_16Rx16R", "INC_IN",
                "INC_OUT");
    }
}
