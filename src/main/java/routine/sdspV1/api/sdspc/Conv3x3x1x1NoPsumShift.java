/*
 * Hands AcmlBase the routine name "Conv3x3x1x1NoPsumShift", the SDSPC type and an ordered table of
 * 33 argument names.
 */
package routine.sdspV1.api.sdspc;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPC routine "Conv3x3x1x1NoPsumShift"; an argument's id is its position in the table. */
public class Conv3x3x1x1NoPsumShift extends AcmlBase {
    public Conv3x3x1x1NoPsumShift() {
        // Unlike Conv2x2x1x2NoPsumShift, the PSUM_OUT dimension names (ids 13 to 19) come before
        // DELAY_LINE_DEPTH (20), CONV_LOOP_SIZE (21) and both PSUM bases (22, 23).
        // OUTPUT_PREDICATE is last at id 32.
        super("Conv3x3x1x1NoPsumShift", sdspType.SDSPC,
                "INVERT_MSB_MODE", "COEFF_LOOP_SIZE", "COEFF_COL0_BASE", "COEFF_COL1_BASE", "COEFF_COL2_BASE",
                "IFMAP_BASE", "IFMAP_INC_H", "IFMAP_RPT_H", "IFMAP_INC_W", "IFMAP_RPT_W", "IFMAP_INC_PHASE",
                "PSUM_IN_RPT_H", "PSUM_IN_RPT_W", "PSUM_OUT_INC_D1", "PSUM_OUT_RPT_D1", "PSUM_OUT_INC_D2",
                "PSUM_OUT_OFF_D2", "PSUM_OUT_MOD_D2", "PSUM_OUT_RPT_D2", "PSUM_OUT_INC_D3",
                "DELAY_LINE_DEPTH", "CONV_LOOP_SIZE", "PSUM_OUT_BASE", "PSUM_IN_BASE", "PSUM_IN_INC_H",
                "PSUM_IN_INC_W", "PSUM_IN_INC_PHASE", "PSUM_IN_OFF_W", "PSUM_IN_MOD_W", "PSUM_IN_PREDICATE",
                "SCMU_ENABLE_PATTERN", "SCMU_DISABLE_PATTERN", "OUTPUT_PREDICATE");
    }
}
