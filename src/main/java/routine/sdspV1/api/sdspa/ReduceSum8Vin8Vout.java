package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "ReduceSum8Vin8Vout"; an argument's id is its position in the table. */
public class ReduceSum8Vin8Vout extends AcmlBase {
    public ReduceSum8Vin8Vout() {
        super("ReduceSum8Vin8Vout", sdspType.SDSPA,
                "LOOP_SIZE", "IN_BASE", "OUT_BASE", "SUMMATION_SIZE", "NORM_FACTOR", "OFMAP_SIZE",
                "DISABLE_FIRST", "NUM_OF_DIS_CYC", "NUM_OF_EN_CYC", "VACCU_MODE_TYPE", "PROMOTE_MODE_TYPE",
                "PROMOTE_DELTA_EXP", "VACCU_ML_OUT_POS", "VACCU_ML_OUT_NEG", "QUANT_MODE_TYPE_OUT",
                "QUANT_SHIFT_OUT_POS", "QUANT_SHIFT_OUT_NEG", "RELU_THR");
    }
}
