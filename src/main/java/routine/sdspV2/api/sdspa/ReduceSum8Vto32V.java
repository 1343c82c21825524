/*
 * Supplies AcmlBase with this SDSPA routine's name and its eighteen argument names in order.
 */
package routine.sdspV2.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Argument table of the LYNX SDSPA routine ReduceSum8Vto32V (argument id = position). */
public class ReduceSum8Vto32V extends AcmlBase {
    public ReduceSum8Vto32V() {
        // The four output bases OUT_BASE1 to OUT_BASE4 are the fourth to seventh names, so
        // inserting a name before them shifts all four ids.
        super("ReduceSum8Vto32V", sdspType.SDSPA, "LOOP_SIZE", "OFMAP_SIZE", "IN_BASE", "OUT_BASE1",
                "OUT_BASE2", "OUT_BASE3", "OUT_BASE4", "SUMMATION_SIZE", "DISABLE_FIRST", "NUM_OF_DIS_CYC",
                "NUM_OF_EN_CYC", "PROMOTE_MODE_TYPE", "PROMOTE_DELTA_EXP", "OFMAP_INC_D1", "OFMAP_INC_D2",
                "OFMAP_INC_D3", "OFMAP_RPT_D1", "OFMAP_RPT_D2");
    }
}
