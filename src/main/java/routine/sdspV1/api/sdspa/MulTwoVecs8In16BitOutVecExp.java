package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "MulTwoVecs8In16BitOutVecExp"; an argument's id is its position in the table. */
public class MulTwoVecs8In16BitOutVecExp extends AcmlBase {
    public MulTwoVecs8In16BitOutVecExp() {
        super("MulTwoVecs8In16BitOutVecExp", sdspType.SDSPA,
                "IFMAPA_BASE", "IFMAPB_BASE", "VEC_EXP_BASE", "OFMAP0_BASE", "OFMAP1_BASE", "IFMAPA_INC",
                "IFMAPA_MOD", "IFMAPB_INC", "IFMAPB_MOD", "OFMAP_INC_1D", "OFMAP_RPT_1D", "OFMAP_INC_2D",
                "OFMAP_RPT_2D", "LOOP_SIZE", "VEC_EXP_MODE_TYPE", "IFMAPB_MODE_TYPE", "IFMAPB_SHIFT",
                "VMUL0_MODE_TYPE", "VMUL1_MODE_TYPE");
    }
}
