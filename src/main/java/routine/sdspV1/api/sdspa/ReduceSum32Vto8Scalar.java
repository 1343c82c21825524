package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "ReduceSum32Vto8Scalar"; an argument's id is its position in the table. */
public class ReduceSum32Vto8Scalar extends AcmlBase {
    public ReduceSum32Vto8Scalar() {
        super("ReduceSum32Vto8Scalar", sdspType.SDSPA,
                "LOOP_SIZE", "IFMAP_BASE", "OUT_BASE", "OFMAP_MODE_TYPE", "NORM_FACTOR", "DISABLE_FIRST",
                "NUM_OF_DIS_CYC", "NUM_OF_EN_CYC", "VQUANT_16BIT_SHIFT", "VQUANT_8BIT_SHIFT", "RELU_THR");
    }
}
