/*
 * Hands AcmlBase the routine name, the SDSPA type and 23 argument names. The class adds no fields
 * or methods, so the order of the names is all it defines.
 */
package routine.sdspV2.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Argument table of the LYNX SDSPA routine AddSimd32With16VecExp (argument id = position). */
public class AddSimd32With16VecExp extends AcmlBase {
    public AddSimd32With16VecExp() {
        // IFMAPA1_BASE comes before IFMAPA0_BASE, so input 1 gets the lower id of the pair.
        // Inserting a name anywhere shifts the id of every name after it.
        super("AddSimd32With16VecExp", sdspType.SDSPA, "IFMAPA1_BASE", "IFMAPA0_BASE", "IFMAPB_BASE",
                "IFMAPB_EXP_BASE", "OFMAP_BASE", "IFMAPA_INC_1D", "IFMAPA_RPT_1D", "IFMAPA_INC_2D",
                "IFMAPA_RPT_2D", "IFMAPB_INC", "IFMAPB_MOD", "OFMAP_INC", "OFMAP_MOD", "LOOP_SIZE",
                "IFMAPB_MODE_TYPE", "IFMAPB_EXP_MODE_TYPE", "IFMAPA_SHIFT", "IFMAPB_SHIFT", "OFMAP_MODE_TYPE",
                "OFMAP_POS_SHIFT", "OFMAP_NEG_SHIFT", "RELU_THR", "VADD_ML_MODE");
    }
}
