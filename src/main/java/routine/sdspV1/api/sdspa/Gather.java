package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "Gather"; an argument's id is its position in the table. */
public class Gather extends AcmlBase {
    public Gather() {
        super("Gather", sdspType.SDSPA,
                "IFMAP_BASE", "IFMAP_LENGTH", "IFMAP_MODE_TYPE", "INDEXES_BASE", "LOOP_SIZE", "OFMAP_BASE",
                "SCMU_LW_DIS_CNT", "SCMU_LW_EN_CNT", "SCMU_SW_DIS_CNT", "SCMU_SW_EN_CNT", "OUTPUT_PREDICATE",
                "IN_INDEX_PREDICATE");
    }
}
