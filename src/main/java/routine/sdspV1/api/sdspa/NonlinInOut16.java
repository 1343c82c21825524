package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "NonlinInOut16"; an argument's id is its position in the table. */
public class NonlinInOut16 extends AcmlBase {
    public NonlinInOut16() {
        super("NonlinInOut16", sdspType.SDSPA,
                "MODE_TYPE", "LUT_BASE", "LOOP_SIZE", "IN_VEC_BASE", "OUT_VEC_BASE", "INPUT_INC",
                "OUTPUT_INC", "DELTA_SHIFT_IN_ML_POS", "DELTA_SHIFT_IN_ML_NEG", "DELTA_SHIFT_OUT_ML_POS",
                "DELTA_SHIFT_OUT_ML_NEG");
    }
}
