/*
 * Hands AcmlBase the routine name "Conv3x1_2paths_Bias_Stride2", the SDSPC type and an ordered
 * table of 22 argument names.
 */
package routine.sdspV1.api.sdspc;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPC routine "Conv3x1_2paths_Bias_Stride2"; an argument's id is its position in the table. */
public class Conv3x1_2paths_Bias_Stride2 extends AcmlBase {
    public Conv3x1_2paths_Bias_Stride2() {
        // The FMAP names give only RPT_D1 (id 7) and INC_D2 (id 8), while the PSUM names give all
        // four at ids 9 to 12. STRIDE2_ENABLE_PATTERN comes last at id 21.
        super("Conv3x1_2paths_Bias_Stride2", sdspType.SDSPC,
                "INVERT_MSB_MODE", "COEFF_LOOP_SIZE", "COEFF_BASE_ROW0_PTR", "COEFF_BASE_ROW1_PTR",
                "COEFF_BASE_ROW2_PTR", "FMAP_ICH0_BASE_PTR", "FMAP_ICH1_BASE_PTR", "FMAP_RPT_D1_PTR",
                "FMAP_INC_D2_PTR", "PSUM_INC_D1_PTR", "PSUM_INC_D2_PTR", "PSUM_RPT_D1_PTR", "PSUM_RPT_D2_PTR",
                "CONV_LOOP_SIZE_PTR", "OFMAP_NOFRES", "OUTPUT_OCH0_BASE_PTR", "OUTPUT_OCH1_BASE_PTR",
                "BIAS_OCH0_BASE_PTR", "BIAS_OCH1_BASE_PTR", "SCMU_ENABLE_PATTERN_PTR",
                "SCMU_DISABLE_PATTERN_PTR", "STRIDE2_ENABLE_PATTERN");
    }
}
