package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "BatchNorm"; an argument's id is its position in the table. */
public class BatchNorm extends AcmlBase {
    public BatchNorm() {
        super("BatchNorm", sdspType.SDSPA,
                "IFMAP0_BASE", "IFMAP1_BASE", "IN_EXP", "ALPHA_BASE", "ALPHA_EXP_BASE", "BETA_BASE",
                "BETA_EXP_BASE", "LOOP_SIZE_H", "LOOP_SIZE_L", "QUANT_MODE_TYPE", "MUL0_MODE_TYPE",
                "MUL1_MODE_TYPE", "RELU_THR", "OFMAP_BASE", "OUT_EXP", "VQUANT_SHIFT");
    }
}
