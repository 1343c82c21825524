/*
 * Hands AcmlBase the routine name "Conv1x1x4x2", the SDSPC type and an ordered table of 32
 * argument names.
 */
package routine.sdspV1.api.sdspc;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPC routine "Conv1x1x4x2"; an argument's id is its position in the table. */
public class Conv1x1x4x2 extends AcmlBase {
    public Conv1x1x4x2() {
        // The four per-channel INVERT_MSB_MODE names take ids 0 to 3, and COEFF_INVERT_MSB_MODE
        // takes id 4. The three predicates close the table, ending with COEFFS_PREDICATE at id 31.
        super("Conv1x1x4x2", sdspType.SDSPC,
                "INVERT_MSB_MODE_ICH0", "INVERT_MSB_MODE_ICH1", "INVERT_MSB_MODE_ICH2",
                "INVERT_MSB_MODE_ICH3", "COEFF_INVERT_MSB_MODE", "COEFF_OCH01_ICH0_BASE",
                "COEFF_OCH01_ICH1_BASE", "COEFF_OCH01_ICH2_BASE", "COEFF_OCH01_ICH3_BASE", "NUM_OF_REPITIONS",
                "FMAP_INPUT_ICH0_BASE", "FMAP_OFFSET_IN_INC", "PSUM_OUTPUT_OCH0_BASE",
                "PSUM_OUTPUT_OCH1_BASE", "PSUM_IN_OCH0_BASE", "PSUM_IN_OCH1_BASE", "IFMAP_INC_H",
                "IFMAP_RPT_H", "IFMAP_INC_W", "IFMAP_RPT_W", "PSUM_IN_RPT_H", "PSUM_IN_RPT_W",
                "SHIFT_VALUE_FOR_PSUM_IN", "OFMAP_INC_H", "OFMAP_RPT_H", "OFMAP_INC_W", "OFMAP_RPT_W",
                "PSUM_IN_INC_H", "PSUM_IN_INC_W", "PSUM_IN_PREDICATE", "IFMAP_PREDICATE", "COEFFS_PREDICATE");
    }
}
