/*
 * Registers 16 argument names for the SDSPA routine through AcmlBase's constructor and defines
 * nothing else.
 */
package routine.sdspV2.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Argument table of the LYNX SDSPA routine AddTwoVecsNew (argument id = position). */
public class AddTwoVecsNew extends AcmlBase {
    public AddTwoVecsNew() {
        // The two predicate values sit last, as the 15th and 16th names, so adding a name before
        // them moves their ids.
        super("AddTwoVecsNew", sdspType.SDSPA, "IFMAP_ch0_BASE", "IFMAP_ch1_BASE", "IFMAPA_INC", "IFMAPB_INC",
                "IFMAP_MOD", "SHIFT_IN_B", "DELTA_SHIFT_IN_ML_POS", "DELTA_SHIFT_IN_ML_NEG", "LOOP_SIZE",
                "MODE_TYPER", "MODE_ML", "OFMAP_BASE", "OFMAP_INC", "OFMAP_MOD", "IFMAP_A_PREDICAT_VALUE",
                "IFMAP_B_PREDICAT_VALUE");
    }
}
