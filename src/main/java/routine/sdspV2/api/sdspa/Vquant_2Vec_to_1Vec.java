package routine.sdspV2.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Argument table of the LYNX SDSPA routine Vquant_2Vec_to_1Vec (argument id = position). */
public class Vquant_2Vec_to_1Vec extends AcmlBase {
    public Vquant_2Vec_to_1Vec() {
        super("Vquant_2Vec_to_1Vec", sdspType.SDSPA, "IFMAP0_PTR", "IFMAP1_PTR", "IFMAP_INC_D1", "IFMAP_INC_D2",
                "IFMAP_INC_D3", "IFMAP_RPT_D1", "IFMAP_RPT_D2", "S2V_MODE_TYPE", "INPUT1_NUM_OF_EN",
                "INPUT1_NUM_OF_DIS", "INPUT1_PREDICAT_VAL", "LOOP_SIZE_PTR", "OFMAP_PTR", "VMANIPU_MODE_PTR",
                "VQUANT_SHIFT_DELTA_ML_POS", "VQUANT_SHIFT_DELTA_ML_NEG", "RELU_MODE_TYPE", "RELU_THR",
                "IS_OFMAP_DFM");
    }
}
