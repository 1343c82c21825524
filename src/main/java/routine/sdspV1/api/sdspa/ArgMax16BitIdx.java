/*
 * Declares the 22-argument table of the SDSPA routine ArgMax16BitIdx by passing its name, type and
 * ordered argument names to AcmlBase.
 */
package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "ArgMax16BitIdx"; an argument's id is its position in the table. */
public class ArgMax16BitIdx extends AcmlBase {
    public ArgMax16BitIdx() {
        // Order fixes each id: SCMU1_DIS_FIRST comes after its two counts, at id 15, while
        // SCMU0_DIS_FIRST precedes them at id 10; moving any name renumbers all later ones.
        super("ArgMax16BitIdx", sdspType.SDSPA,
                "LOOP_SIZE_HIGH", "LOOP_SIZE_LOW", "IN_VEC_PTR", "INC_IN", "OUT_VEC_MAX_INDX0_PTR",
                "OUT_VEC_MAX_INDX1_PTR", "INC_OUT", "NUM_OF_LOGIC_ELEMENTS", "VARU_MODE_TYPE",
                "SMAX_INDEX_MODE_TYPE", "SCMU0_DIS_FIRST", "SCMU0_NUM_OF_EN", "SCMU0_NUM_OF_DIS",
                "SCMU1_NUM_OF_EN", "SCMU1_NUM_OF_DIS", "SCMU1_DIS_FIRST", "ACTUAL_NUM_OF_RES_OUT1_HIGH",
                "ACTUAL_NUM_OF_RES_OUT1_LOW", "ACTUAL_NUM_OF_RES_OUT0_HIGH", "ACTUAL_NUM_OF_RES_OUT0_LOW",
                "ACTUAL_NUM_OF_RES_OUT_1DIM", "VARU_SIL_BLOCK_MODE");
    }
}
