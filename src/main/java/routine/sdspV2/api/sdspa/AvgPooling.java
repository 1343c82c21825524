package routine.sdspV2.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Argument table of the LYNX SDSPA routine AvgPooling (argument id = position). */
public class AvgPooling extends AcmlBase {
    public AvgPooling() {
        super("AvgPooling", sdspType.SDSPA, "NF_BASE_W", "NF_BASE_H", "OFMAP_H", "LOOP_SIZE_LOW",
                "LOOP_SIZE_HIGH", "IFMAP_BASE", "OFMAP_BASE", "OFMAP_SIZE", "KERNEL_SIZE", "IFMAP_MODE_TYPE",
                "OFMAP_MODE_TYPE", "OFMAP_SHIFT", "VACCU_OUT_ML", "SCMU_NUM_ENABLE", "SCMU_NUM_DISABLE",
                "SCMU_DISABLE_FISRT");
    }
}
