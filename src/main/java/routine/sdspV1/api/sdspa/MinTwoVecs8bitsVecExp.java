package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "MinTwoVecs8bitsVecExp"; an argument's id is its position in the table. */
public class MinTwoVecs8bitsVecExp extends AcmlBase {
    public MinTwoVecs8bitsVecExp() {
        super("MinTwoVecs8bitsVecExp", sdspType.SDSPA,
                "IFMAP0_BASE", "IFMAP1_BASE", "IFMAPA_INC", "IFMAPB_INC", "IFMAPA_MOD", "IFMAPB_MOD",
                "IFMAPA_SHIFT", "IFMAPB_SHIFT", "LOOP_SIZE", "IFMAPA_MODE_TYPE", "IFMAPB_MODE_TYPE",
                "OFMAP_MODE_TYPE", "OFMAP_BASE", "OFMAP_INC", "OFMAP_MOD", "RELU_MODE_TYPE", "VQUANT_SHIFT",
                "IFMAPB_EXP_BASE", "RELU_THR");
    }
}
