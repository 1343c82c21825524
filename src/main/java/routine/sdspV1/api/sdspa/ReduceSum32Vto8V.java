package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "ReduceSum32Vto8V"; an argument's id is its position in the table. */
public class ReduceSum32Vto8V extends AcmlBase {
    public ReduceSum32Vto8V() {
        super("ReduceSum32Vto8V", sdspType.SDSPA,
                "LOOP_SIZE", "OFMAP_SIZE", "IFMAP0_BASE", "IFMAP1_BASE", "IFMAP2_BASE", "IFMAP3_BASE",
                "OFMAP_BASE", "NORM_FACTOR", "DISABLE_FIRST", "NUM_OF_DIS_CYC", "NUM_OF_EN_CYC",
                "OFMAP_MODE_TYPE", "QUANT32_TO_16_SHIFT", "QUANT_SHIFT_OUT", "RELU_THR", "IFMAP_INC_D1",
                "IFMAP_INC_D2", "IFMAP_INC_D3", "IFMAP_RPT_D1", "IFMAP_RPT_D2");
    }
}
