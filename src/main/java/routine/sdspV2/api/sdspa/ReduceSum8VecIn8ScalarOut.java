/*
 * Supplies AcmlBase with this SDSPA routine's name and its thirteen argument names in order.
 */
package routine.sdspV2.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Argument table of the LYNX SDSPA routine ReduceSum8VecIn8ScalarOut (argument id = position). */
public class ReduceSum8VecIn8ScalarOut extends AcmlBase {
    public ReduceSum8VecIn8ScalarOut() {
        // PROMOTE_DELTA_EXP is fourth here but thirteenth in ReduceSum8Vto32V, so a shared name
        // does not mean a shared id.
        super("ReduceSum8VecIn8ScalarOut", sdspType.SDSPA, "LOOP_SIZE", "IN_BASE", "OUT_BASE",
                "PROMOTE_DELTA_EXP", "NORM_FACTOR", "DISABLE_FIRST", "PROMOTE_MODE_TYPE", "OFMAP_MODE_TYPE",
                "VQUANT_16BIT_SHIFT", "VQUANT_8BIT_SHIFT", "QUANT_SHIFT_OUT_POS", "QUANT_SHIFT_OUT_NEG",
                "RELU_THR");
    }
}
