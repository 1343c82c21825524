package routine.sdspV2.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Argument table of the LYNX SDSPA routine MaxPooling (argument id = position). */
public class MaxPooling extends AcmlBase {
    public MaxPooling() {
        super("MaxPooling", sdspType.SDSPA, "LOOP_SIZE_LOW", "LOOP_SIZE_HIGH", "IN_BASE", "OUT_BASE",
                "VARU_SIL_BLOCK_MODE", "VARU_MODE_TYPE", "OFMAP_SIZE", "SCMU_DISABLED_FIRST", "NUM_OF_EN_CYC",
                "NUM_OF_DIS_CYC");
    }
}
