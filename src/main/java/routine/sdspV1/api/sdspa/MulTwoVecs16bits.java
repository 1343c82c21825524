package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "MulTwoVecs16bits"; an argument's id is its position in the table. */
public class MulTwoVecs16bits extends AcmlBase {
    public MulTwoVecs16bits() {
        super("MulTwoVecs16bits", sdspType.SDSPA,
                "IFMAPA_BASE", "IFMAPB_BASE", "OFMAP_BASE", "IFMAPA_INC", "IFMAPA_MOD", "IFMAPB_INC",
                "IFMAPB_MOD", "OFMAP_INC", "OFMAP_MOD", "LOOP_SIZE", "RELU_THR", "VQUANT_SHIFT");
    }
}
