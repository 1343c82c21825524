/*
 * Hands AcmlBase the routine name "Conv1x1x2x4_Bias", the SDSPC type and an ordered table of 28
 * argument names.
 */
package routine.sdspV1.api.sdspc;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPC routine "Conv1x1x2x4_Bias"; an argument's id is its position in the table. */
public class Conv1x1x2x4_Bias extends AcmlBase {
    public Conv1x1x2x4_Bias() {
        // Unlike Conv1x1x1x4_Bias, the bias names sit near the end here: BIAS_BASE is at id 25,
        // and OUTPUT_2_3_PREDICATE is last at id 27. As a result, similar names carry different
        // ids in the two routines.
        super("Conv1x1x2x4_Bias", sdspType.SDSPC,
                "INVERT_MSB_MODE_ICH0", "INVERT_MSB_MODE_ICH1", "COEFF_LOOP_SIZE", "COEFF_OCH01_ICH0_BASE",
                "COEFF_OCH01_ICH1_BASE", "COEFF_OCH23_ICH0_BASE", "COEFF_OCH23_ICH1_BASE", "INC_COEFF",
                "MOD_COEFF", "SIMD_OUT", "NUM_OF_REPITIONS", "FMAP_INPUT_ICH0_BASE", "FMAP_INPUT_ICH1_BASE",
                "FSUM_OUTPUT_OCH0_BASE", "FSUM_OUTPUT_OCH1_BASE", "FSUM_OUTPUT_OCH2_BASE",
                "FSUM_OUTPUT_OCH3_BASE", "IFMAP_INC_H", "IFMAP_RPT_H", "IFMAP_INC_W", "IFMAP_RPT_W",
                "OFMAP_INC_H", "OFMAP_RPT_H", "OFMAP_INC_W", "OFMAP_RPT_W", "BIAS_BASE", "IN_INC_BIAS",
                "OUTPUT_2_3_PREDICATE");
    }
}
