/*
 * Registers 19 argument names for the SDSPA routine through AcmlBase and defines nothing beyond
 * that ordered list.
 */
package routine.sdspV2.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Argument table of the LYNX SDSPA routine ArgMax16BitIdx (argument id = position). */
public class ArgMax16BitIdx extends AcmlBase {
    public ArgMax16BitIdx() {
        // Each split count lists its HIGH half before its LOW half, and the OUT1 counts come
        // before the OUT0 counts. Swapping either pair swaps their ids.
        super("ArgMax16BitIdx", sdspType.SDSPA, "LOOP_SIZE_HIGH", "LOOP_SIZE_LOW", "IN_VEC_PTR", "INC_IN",
                "OUT_VEC_MAX_INDX0_PTR", "OUT_VEC_MAX_INDX1_PTR", "INC_OUT", "VARU_MODE_TYPE",
                "SCMU0_DIS_FIRST", "SCMU0_NUM_OF_EN", "SCMU0_NUM_OF_DIS", "SCMU1_DIS_FIRST",
                "SCMU1_NUM_OF_EN", "SCMU1_NUM_OF_DIS", "ACTUAL_NUM_OF_RES_OUT1_HIGH",
                "ACTUAL_NUM_OF_RES_OUT1_LOW", "ACTUAL_NUM_OF_RES_OUT0_HIGH", "ACTUAL_NUM_OF_RES_OUT0_LOW",
                "VARU_SIL_BLOCK_MODE");
    }
}
