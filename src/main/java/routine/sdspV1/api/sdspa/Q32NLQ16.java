package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "Q32NLQ16"; an argument's id is its position in the table. */
public class Q32NLQ16 extends AcmlBase {
    public Q32NLQ16() {
        super("Q32NLQ16", sdspType.SDSPA,
                "IFMAP0_BASE", "IFMAP1_BASE", "IFMAP2_BASE", "IFMAP3_BASE", "ML_REFACTOR_BASE",
                "CONV_DELTA_EXP_BASE", "LUT_BASE", "OFMAP_BASE", "LOOP_SIZE", "IFMAP_SIZE",
                "QUANT_16_TO_8_SHIFT", "OFMAP_MODE_TYPE", "FMAP_INC_D1", "FMAP_INC_D2", "FMAP_RPT_D1",
                "FMAP_RPT_D2");
    }
}
