package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "MaxPooling"; an argument's id is its position in the table. */
public class MaxPooling extends AcmlBase {
    public MaxPooling() {
        super("MaxPooling", sdspType.SDSPA,
                "LOOP_SIZE_LOW", "LOOP_SIZE_HIGH", "IN_BASE", "OUT_BASE", "VARU_SIL_BLOCK_MODE",
                "VARU_MODE_TYPE", "OFMAP_SIZE", "SCMU_DISABLED_FIRST", "NUM_OF_EN_CYC_PTR",
                "NUM_OF_DIS_CYC_PTR");
    }
}
