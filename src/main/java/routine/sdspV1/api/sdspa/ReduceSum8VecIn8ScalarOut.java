package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "ReduceSum8VecIn8ScalarOut"; an argument's id is its position in the table. */
public class ReduceSum8VecIn8ScalarOut extends AcmlBase {
    public ReduceSum8VecIn8ScalarOut() {
        super("ReduceSum8VecIn8ScalarOut", sdspType.SDSPA,
                "LOOP_SIZE", "IN_BASE", "OUT_BASE", "PROMOTE_DELTA_EXP", "NORM_FACTOR", "DISABLE_FIRST",
                "PROMOTE_MODE_TYPE", "OFMAP_MODE_TYPE", "VQUANT_16BIT_SHIFT", "VQUANT_8BIT_SHIFT",
                "QUANT_SHIFT_OUT_POS", "QUANT_SHIFT_OUT_NEG", "RELU_THR");
    }
}
