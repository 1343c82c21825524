/*
 * Hands AcmlBase the routine name "Conv1x1x1x4_Bias", the SDSPC type and an ordered table of 25
 * argument names.
 */
package routine.sdspV1.api.sdspc;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPC routine "Conv1x1x1x4_Bias"; an argument's id is its position in the table. */
public class Conv1x1x1x4_Bias extends AcmlBase {
    public Conv1x1x1x4_Bias() {
        // Ids run from 0 for INVERT_MSB_MODE_ICH to 24 for OFMAP_RPT_W_PTR. Inserting a name
        // before BIAS_BASE_PTR (id 15) would shift it and every later id up by one.
        super("Conv1x1x1x4_Bias", sdspType.SDSPC,
                "INVERT_MSB_MODE_ICH", "COEFF_LOOP_SIZE_PTR", "COEFF_BASE_OCH01_ICH0_PTR",
                "COEFF_BASE_OCH23_ICH0_PTR", "COEFF_INC_PTR", "COEFF_MOD_PTR", "SIMD_OUT_PTR",
                "NUM_OF_REPITIONS_PTR", "OUTPUT_1_PREDICATE", "OUTPUT_2_3_PREDICATE",
                "FMAP_INPUT_ICH_BASE_PTR", "FSUM_OUTPUT_OCH0_BASE_PTR", "FSUM_OUTPUT_OCH1_BASE_PTR",
                "FSUM_OUTPUT_OCH2_BASE_PTR", "FSUM_OUTPUT_OCH3_BASE_PTR", "BIAS_BASE_PTR",
                "BIAS_OFFSET_IN_INC", "IFMAP_INC_H_PTR", "IFMAP_RPT_H_PTR", "IFMAP_INC_W_PTR",
                "IFMAP_RPT_W_PTR", "OFMAP_INC_H_PTR", "OFMAP_RPT_H_PTR", "OFMAP_INC_W_PTR",
                "OFMAP_RPT_W_PTR");
    }
}
