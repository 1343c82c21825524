/*
 * Registers 17 argument names for the SDSPA routine with AcmlBase; only their order is defined
 * here.
 */
package routine.sdspV2.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Argument table of the LYNX SDSPA routine AvgPoolingNormFactor (argument id = position). */
public class AvgPoolingNormFactor extends AcmlBase {
    public AvgPoolingNormFactor() {
        // The four LUT base names take the 9th to 12th positions, between LUT_INC and NF_BASE.
        super("AvgPoolingNormFactor", sdspType.SDSPA, "KERNEL", "STRIDE", "PAD_BEFORE",
                "PAD_BEFORE_PLUS_SIDE", "NF_ML", "INIT_LUT_LOOP_SIZE", "LUT_MODE", "LUT_INC", "LUT0_BASE",
                "LUT1_BASE", "LUT2_BASE", "LUT3_BASE", "NF_BASE", "OFMAP_SIZE", "MAX_INT_NUMBER", "OUT_SHIFT",
                "OUT_MODE_TYPE");
    }
}
