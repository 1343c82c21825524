package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "BestElement"; an argument's id is its position in the table. */
public class BestElement extends AcmlBase {
    public BestElement() {
        super("BestElement", sdspType.SDSPA,
                "LOOP_SIZE_PTR", "MEM_READ_INC_PTR", "MEM_READ_MOD_PTR", "MEM_WRITE_INC_PTR",
                "MEM_WRITE_MOD_PTR", "IN_VEC_ADDR_PTR", "OUT_SCORE_INX_PTR", "OUT_SCORE_PTR",
                "NUM_OF_EN_CYC_PTR", "NUM_OF_DIS_CYC_PTR", "VSLIDE_SEL_MOD_PTR", "VARU_SIL_BLOCK_PTR",
                "VARU_MODE_TYPE", "WRITE_PTR_OFFSET_ARGUMENT");
    }
}
