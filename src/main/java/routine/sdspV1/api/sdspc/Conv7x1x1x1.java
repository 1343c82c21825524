package routine.sdspV1.api.sdspc;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPC routine "Conv7x1x1x1"; an argument's id is its position in the table. */
public class Conv7x1x1x1 extends AcmlBase {
    public Conv7x1x1x1() {
        super("Conv7x1x1x1", sdspType.SDSPC,
                "INVERT_MSB_MODE", "COEFF_LOOP_SIZE", "COEFF0_BASE", "COEFF1_BASE", "COEFF2_BASE",
                "COEFF3_BASE", "IFMAP_BASE", "PSUM_BASE", "OFMAP_BASE", "LOOP_SIZE", "SCMU_ENABLE",
                "SCMU_DISABLE", "OFMAP_PREDICATE", "IFMAP_INC_D1", "IFMAP_LENGTH_D1", "IFMAP_INC_D2",
                "PSUM_LENGTH_D1", "OFMAP_INC_D1", "OFMAP_LENGTH_D1", "OFMAP_INC_D2", "PSUM_INC_D1",
                "PSUM_INC_D2", "PSUM_PREDICATE");
    }
}
