package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "OneDivSqrt"; an argument's id is its position in the table. */
public class OneDivSqrt extends AcmlBase {
    public OneDivSqrt() {
        super("OneDivSqrt", sdspType.SDSPA,
                "LOOP_SIZE", "OFMAP_PREDICAT", "LUT_BASE", "LUT_MODE_TYPE", "VARIANCE_BASE",
                "OFMAP_MANT_BASE", "OFMAP_EXP_BASE", "EPSILON_16BIT_HIGH", "EPSILON_16BIT_LOW", "IN_EXP");
    }
}
