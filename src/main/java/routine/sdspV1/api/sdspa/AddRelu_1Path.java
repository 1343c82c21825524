package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "AddRelu_1Path"; an argument's id is its position in the table. */
public class AddRelu_1Path extends AcmlBase {
    public AddRelu_1Path() {
        super("AddRelu_1Path", sdspType.SDSPA,
                "IFMAP0_BASE", "IFMAP1_BASE", "CYCLIC_SHIFT_VAL", "LOOP_SIZE", "RESIDUE_MODE_TYPE",
                "CONV_DELTA_EXP_BASE", "OFMAP_BASE", "OFMAP_MODE_TYPE", "RESIDUE_BASE",
                "RESIDUE_PROMOTE_8_TO_16_SHIFT", "QUANT_16_TO_8_SHIFT", "RELU_THR", "FMAP_INC_D1",
                "FMAP_INC_D2", "FMAP_RPT_D1", "FMAP_RPT_D2", "ALIGN_ML_SHIFT", "ML_REFACTOR_BASE");
    }
}
