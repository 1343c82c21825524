package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "EqualTwoVecs8bits"; an argument's id is its position in the table. */
public class EqualTwoVecs8bits extends AcmlBase {
    public EqualTwoVecs8bits() {
        super("EqualTwoVecs8bits", sdspType.SDSPA,
                "IFMAPA_BASE", "IFMAPB_BASE", "IFMAPA_INC", "IFMAPB_INC", "IFMAPA_MOD", "IFMAPB_MOD",
                "IFMAPA_SHIFT", "IFMAPB_SHIFT", "LOOP_SIZE", "IFMAPA_MODE_TYPE", "IFMAPB_MODE_TYPE",
                "OFMAP_BASE", "OFMAP_INC", "OFMAP_MOD");
    }
}
