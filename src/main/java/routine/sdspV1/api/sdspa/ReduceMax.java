package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "ReduceMax"; an argument's id is its position in the table. */
public class ReduceMax extends AcmlBase {
    public ReduceMax() {
        super("ReduceMax", sdspType.SDSPA,
                "LOOP_SIZE", "IN_BASE", "OUT_BASE", "OFMAP_SIZE", "DISABLE_FIRST", "NUM_OF_DIS_CYC",
                "NUM_OF_EN_CYC", "VARU_SIL_BLOCK", "VARU_MODE_TYPE", "SIMD_SUM");
    }
}
