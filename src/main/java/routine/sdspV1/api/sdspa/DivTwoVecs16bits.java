package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "DivTwoVecs16bits"; an argument's id is its position in the table. */
public class DivTwoVecs16bits extends AcmlBase {
    public DivTwoVecs16bits() {
        super("DivTwoVecs16bits", sdspType.SDSPA,
                "LUT_BASE", "IFMAPA_BASE", "IFMAPB_BASE", "OFMAP_BASE", "IFMAPA_INC", "IFMAPA_MOD",
                "IFMAPB_INC", "IFMAPB_MOD", "OFMAP_INC", "OFMAP_MOD", "LOOP_SIZE", "VQUANT_SHIFT",
                "VACCU_SHIFT", "RELU_THR");
    }
}
