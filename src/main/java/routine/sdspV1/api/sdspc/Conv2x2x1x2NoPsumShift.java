/*
 * Hands AcmlBase the routine name "Conv2x2x1x2NoPsumShift", the SDSPC type and an ordered table of
 * 35 argument names.
 */
package routine.sdspV1.api.sdspc;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPC routine "Conv2x2x1x2NoPsumShift"; an argument's id is its position in the table. */
public class Conv2x2x1x2NoPsumShift extends AcmlBase {
    public Conv2x2x1x2NoPsumShift() {
        // Here the PSUM_OUT names alternate per dimension: INC_D1 is at 26 and RPT_D1 at 27, then
        // OFF_D2 and MOD_D2 sit at 29 and 30, between INC_D2 and RPT_D2. This layout differs from
        // Conv2x2x1x1_2Path.
        super("Conv2x2x1x2NoPsumShift", sdspType.SDSPC,
                "INVERT_MSB_MODE", "COEFF_LOOP_SIZE", "COEFF_COL0ROW0_BASE", "COEFF_COL0ROW1_BASE",
                "COEFF_COL1ROW0_BASE", "COEFF_COL1ROW1_BASE", "IFMAP_BASE", "IFMAP_INC_H", "IFMAP_RPT_H",
                "CONV_LOOP_SIZE", "IFMAP_INC_W", "IFMAP_RPT_W", "IFMAP_INC_PHASE", "PSUM_OUTPUT_OCH0_BASE",
                "PSUM_OUTPUT_OCH1_BASE", "PSUM_INPUT_OCH0_BASE", "PSUM_INPUT_OCH1_BASE", "PSUM_IN_RPT_H",
                "PSUM_IN_RPT_W", "PSUM_IN_INC_H", "PSUM_IN_INC_W", "PSUM_IN_OFF_W", "PSUM_IN_MOD_W",
                "PSUM_IN_INC_PHASE", "PSUM_IN_PREDICATE", "OFMAP_NOFRES", "PSUM_OUT_INC_D1",
                "PSUM_OUT_RPT_D1", "PSUM_OUT_INC_D2", "PSUM_OUT_OFF_D2", "PSUM_OUT_MOD_D2", "PSUM_OUT_RPT_D2",
                "PSUM_OUT_INC_D3", "SCMU_ENABLE_PATTERN", "SCMU_DISABLE_PATTERN");
    }
}
