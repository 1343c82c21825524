/*
 * Builds the argument table for this SDSPA routine by handing its name, its unit type and its
 * ordered argument names to the AcmlBase constructor.
 */
package routine.sdspV2.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Argument table of the LYNX SDSPA routine FindMaxVector16BitIdx (argument id = position). */
public class FindMaxVector16BitIdx extends AcmlBase {
    public FindMaxVector16BitIdx() {
        // There are twenty names. LOOP_SIZE_HIGH comes first and LOOP_SIZE_LOW second, so
        // inserting or reordering a name shifts the id of every later one.
        super("FindMaxVector16BitIdx", sdspType.SDSPA, "LOOP_SIZE_HIGH", "LOOP_SIZE_LOW",
                "IN_VEC_SCORES_VALUES_PTR", "FILTERED_SCORES_OUT_VEC_PTR", "IN_VEC_IOU_CONDITION_PTR",
                "OUT_VEC_MAX_PTR", "OUT_VEC_MAX_INDX0_PTR", "OUT_VEC_MAX_INDX1_PTR", "NUM_OF_EN_CYC_PTR",
                "ACTUAL_NUM_OF_RES", "FIND_MAX_VEC_1ST_OR_2SD", "NUM_OF_DIS_CYC_PTR", "SCMU_DIS_FIRST",
                "VARU_SIL_BLOCK_MODE", "IN_VEC_SCORES_INC", "IN_IOU_VEC_INC", "OUT_INDEX_INC",
                "VARU_MODE_TYPE", "IN_IOU_CONDITION_VEC_NUM_OF_ENABLES", "IN_CLASS_INDEX_ARGUMENT");
    }
}
