package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "CalcShiftForSqrt"; an argument's id is its position in the table. */
public class CalcShiftForSqrt extends AcmlBase {
    public CalcShiftForSqrt() {
        super("CalcShiftForSqrt", sdspType.SDSPA,
                "IFMAP0_BASE", "IFMAP1_BASE", "OFMAP0_BASE", "OFMAP1_BASE", "LOOP_SIZE", "IFMAP_INC",
                "OFMAP_INC", "IFMAP1_SIZE");
    }
}
