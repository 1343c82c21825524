package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "DivTwoVecs8bits"; an argument's id is its position in the table. */
public class DivTwoVecs8bits extends AcmlBase {
    public DivTwoVecs8bits() {
        super("DivTwoVecs8bits", sdspType.SDSPA,
                "IFMAPA_BASE", "IFMAPB_BASE", "LUT_BASE", "OFMAP_BASE", "IFMAPA_INC", "IFMAPA_MOD",
                "IFMAPB_INC", "IFMAPB_MOD", "OFMAP_INC", "OFMAP_MOD", "LOOP_SIZE", "OFMAP_MODE_TYPE",
                "IFMAPB_MODE_TYPE", "IFMAPB_SHIFT", "RELU_THR", "VMUL0_MODE_TYPE", "SCALAR_SHIFT_POS",
                "SCALAR_SHIFT_NEG", "VQUANT_SHIFT");
    }
}
