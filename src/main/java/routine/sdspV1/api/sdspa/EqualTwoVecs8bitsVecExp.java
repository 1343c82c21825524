package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "EqualTwoVecs8bitsVecExp"; an argument's id is its position in the table. */
public class EqualTwoVecs8bitsVecExp extends AcmlBase {
    public EqualTwoVecs8bitsVecExp() {
        super("EqualTwoVecs8bitsVecExp", sdspType.SDSPA,
                "IFMAPA_BASE", "IFMAPB_BASE", "IFMAPB_EXP_BASE", "OFMAP_BASE", "IFMAPA_INC", "IFMAPA_MOD",
                "IFMAPB_INC", "IFMAPB_MOD", "OFMAP_INC", "OFMAP_MOD", "LOOP_SIZE", "IFMAPA_MODE_TYPE",
                "IFMAPB_MODE_TYPE", "IFMAPA_SHIFT", "IFMAPB_SHIFT");
    }
}
