package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "MulTwoVecs8bitsVecExp"; an argument's id is its position in the table. */
public class MulTwoVecs8bitsVecExp extends AcmlBase {
    public MulTwoVecs8bitsVecExp() {
        super("MulTwoVecs8bitsVecExp", sdspType.SDSPA,
                "IFMAPA_BASE", "IFMAPB_BASE", "VEC_EXP_BASE", "OFMAP_BASE", "IFMAPA_INC", "IFMAPA_MOD",
                "IFMAPB_INC", "IFMAPB_MOD", "OFMAP_INC", "OFMAP_MOD", "LOOP_SIZE", "VEC_EXP_MODE_TYPE",
                "OFMAP_MODE_TYPE", "IFMAPB_MODE_TYPE", "IFMAPB_SHIFT", "RELU_THR", "VMUL0_MODE_TYPE",
                "VMUL1_MODE_TYPE", "VQUANT_SHIFT");
    }
}
