/*
 * Registers 35 argument names for the SDSPA routine with AcmlBase; as in the other tables, only
 * their order is defined.
 */
package routine.sdspV2.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Argument table of the LYNX SDSPA routine BoxDecoding (argument id = position). */
public class BoxDecoding extends AcmlBase {
    public BoxDecoding() {
        // The first seven names match AvgPoolingNormFactor's 6th to 12th, INIT_LUT_LOOP_SIZE
        // through LUT3_BASE, but here they sit at positions 1 to 7. A name shared by two routines
        // therefore does not share an id. LOOP_SIZE is 22nd, after 21 LUT setting and base names.
        super("BoxDecoding", sdspType.SDSPA, "INIT_LUT_LOOP_SIZE", "LUT_MODE", "LUT_INC", "LUT0_BASE",
                "LUT1_BASE", "LUT2_BASE", "LUT3_BASE", "B0_BASE", "B2_BASE", "TX_BASE", "TW_BASE",
                "FINAL_LOW_BASE", "FINAL_HIGH_BASE", "MIDDLEB_C_BASE", "MIDDLEB_W_BASE", "MIDDLET_X_BASE",
                "MIDDLET_W_BASE", "MIDDLEP_C_BASE", "MIDDLEP_W_BASE", "REVERSE_LOW_BASE", "REVERSE_HIGH_BASE",
                "LOOP_SIZE", "LOOP_PREDICATE", "ZERO_OR_ONE", "ZERO_OR_ONE2", "FACTOR_TX", "FACTOR_TW",
                "THRESH_LOW", "THRESH_HIGH", "VQUANTU_SHIFT_X", "VQUANTU_SHIFT_W", "VQUANTU_SHIFT_C_OUT_POS",
                "VQUANTU_SHIFT_C_OUT_NEG", "VQUANTU_SHIFT_W_OUT", "FINAL_AGU_WR_INC");
    }
}
