package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "AvgPooling"; an argument's id is its position in the table. */
public class AvgPooling extends AcmlBase {
    public AvgPooling() {
        super("AvgPooling", sdspType.SDSPA,
                "NF_BASE_W", "NF_BASE_H", "OFMAP_H", "LOOP_SIZE_LOW", "LOOP_SIZE_HIGH", "IFMAP_BASE",
                "OFMAP_BASE", "OFMAP_SIZE", "KERNEL_SIZE", "IFMAP_MODE_TYPE", "OFMAP_MODE_TYPE",
                "OFMAP_SHIFT_POS", "OFMAP_SHIFT_NEG", "ZERO", "ONE", "VACCU_OUT_ML", "SCMU_NUM_ENABLE",
                "SCMU_NUM_DISABLE", "SCMU_DISABLE_FISRT", "RELU_THR");
    }
}
