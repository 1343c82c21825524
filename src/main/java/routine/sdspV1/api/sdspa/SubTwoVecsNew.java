package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "SubTwoVecsNew"; an argument's id is its position in the table. */
public class SubTwoVecsNew extends AcmlBase {
    public SubTwoVecsNew() {
        super("SubTwoVecsNew", sdspType.SDSPA,
                "IFMAP_ch0_BASE_PTR", "IFMAP_ch1_BASE_PTR", "IFMAPA_INC0_PTR", "IFMAPA_INC1_PTR",
                "IFMAPB_INC0_PTR", "IFMAPB_INC1_PTR", "IFMAP_RPT0_PTR", "IFMAP_RPT1_PTR", "SHIFT_A_PTR",
                "SHIFT_B_PTR", "LOOP_SIZE_PTR", "MODE_TYPE_PTR", "OFMAP_BASE_PTR", "OFMAP_INC_PTR",
                "OFMAP_MOD_PTR");
    }
}
