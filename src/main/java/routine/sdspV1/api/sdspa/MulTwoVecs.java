package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "MulTwoVecs"; an argument's id is its position in the table. */
public class MulTwoVecs extends AcmlBase {
    public MulTwoVecs() {
        super("MulTwoVecs", sdspType.SDSPA,
                "IFMAP0_BASE", "IFMAP_BASE", "VMULU_MODE_TYPE", "IFMAPA_INC", "IFMAPB_INC", "IFMAP_MOD",
                "VRELU_MODE_TYPE", "VRELU_UPPER_BOUND_TH", "LOOP_SIZE", "OFMAP_BASE", "OFMAP_INC",
                "OFMAP_MOD", "VQUANT_MODE_TYPE", "VQUANT_DELTA_SHIFT_IN_ML_POS",
                "VQUANT_DELTA_SHIFT_IN_ML_NEG", "LOGIC_SHIFT_VALUE");
    }
}
