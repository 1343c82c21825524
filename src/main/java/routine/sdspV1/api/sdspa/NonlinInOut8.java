package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "NonlinInOut8"; an argument's id is its position in the table. */
public class NonlinInOut8 extends AcmlBase {
    public NonlinInOut8() {
        super("NonlinInOut8", sdspType.SDSPA,
                "INPUT_BASE", "INPUT_DEXP", "LOOP_SIZE", "LUT_BASE", "LUT_INC", "OUTPUT_BASE", "OUTPUT_DEXP",
                "OFMAP_MODE", "RELU_THR", "IFMAP_MODE_TYPE", "VACCU_ML_OUT");
    }
}
