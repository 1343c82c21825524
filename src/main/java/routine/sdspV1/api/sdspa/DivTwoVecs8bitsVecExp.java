package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "DivTwoVecs8bitsVecExp"; an argument's id is its position in the table. */
public class DivTwoVecs8bitsVecExp extends AcmlBase {
    public DivTwoVecs8bitsVecExp() {
        super("DivTwoVecs8bitsVecExp", sdspType.SDSPA,
                "IFMAPA_BASE", "IFMAPA_EXP_BASE", "IFMAPB_BASE", "LUT_BASE", "OFMAP_BASE", "IFMAPA_INC",
                "IFMAPA_MOD", "IFMAPB_INC", "IFMAPB_MOD", "OFMAP_INC", "OFMAP_MOD", "LOOP_SIZE",
                "OFMAP_MODE_TYPE", "IFMAPB_MODE_TYPE", "IFMAPA_EXP_MODE_TYPE", "IFMAPB_SHIFT", "RELU_THR",
                "VMUL0_MODE_TYPE", "VQUANT_SHIFT");
    }
}
