package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "AvgPoolingNormFactor"; an argument's id is its position in the table. */
public class AvgPoolingNormFactor extends AcmlBase {
    public AvgPoolingNormFactor() {
        super("AvgPoolingNormFactor", sdspType.SDSPA,
                "KERNEL", "STRIDE", "PAD_BEFORE", "PAD_BEFORE_PLUS_SIDE", "NF_ML", "LUT_BASE", "NF_BASE",
                "OFMAP_SIZE", "MAX_INT_NUMBER", "OUT_SHIFT_POS", "OUT_SHIFT_NEG", "OUT_MODE_TYPE");
    }
}
