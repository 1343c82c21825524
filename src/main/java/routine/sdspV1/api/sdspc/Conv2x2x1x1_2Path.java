/*
 * Hands AcmlBase the routine name "Conv2x2x1x1_2Path", the SDSPC type and an ordered table of 30
 * argument names.
 */
package routine.sdspV1.api.sdspc;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPC routine "Conv2x2x1x1_2Path"; an argument's id is its position in the table. */
public class Conv2x2x1x1_2Path extends AcmlBase {
    public Conv2x2x1x1_2Path() {
        // DELAY_LOOP_SIZE_PTR (id 9) sits between IFMAP_INC_H_PTR (8) and IFMAP_RPT_H_PTR (10).
        // The PSUM_OUT names list both INC ids (23, 24) before both RPT ids (25, 26), so ids
        // follow this order rather than the pairing of the names.
        super("Conv2x2x1x1_2Path", sdspType.SDSPC,
                "INVERT_MSB_MODE", "COEFF_LOOP_SIZE_PTR", "COEFF_BASE_COL0ROW0_PTR",
                "COEFF_BASE_COL0ROW1_PTR", "COEFF_BASE_COL1ROW0_PTR", "COEFF_BASE_COL1ROW1_PTR",
                "IFMAP_PATH0_BASE_PTR", "IFMAP_PATH1_BASE_PTR", "IFMAP_INC_H_PTR", "DELAY_LOOP_SIZE_PTR",
                "IFMAP_RPT_H_PTR", "CONV_LOOP_SIZE_PTR", "IFMAP_INC_W_PTR", "IFMAP_RPT_W_PTR",
                "PSUM_OUTPUT_OCH0_BASE_PTR", "PSUM_OUTPUT_OCH1_BASE_PTR", "PSUM_INPUT_OCH0_BASE_PTR",
                "PSUM_INPUT_OCH1_BASE_PTR", "PSUM_IN_RPT_H_PTR", "PSUM_IN_RPT_W_PTR", "PSUM_IN_INC_H_PTR",
                "PSUM_IN_INC_W_PTR", "PSUM_IN_PREDICATE", "PSUM_OUT_INC_D1_PTR", "PSUM_OUT_INC_D2_PTR",
                "PSUM_OUT_RPT_D1_PTR", "PSUM_OUT_RPT_D2_PTR", "SCMU_ENABLE_PATTERN_PTR",
                "SCMU_DISABLE_PATTERN_PTR", "OUTPUT_PREDICATE");
    }
}
