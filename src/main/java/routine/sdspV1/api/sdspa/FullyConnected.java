/*
 * Declares the 31-argument table of the SDSPA routine FullyConnected by passing its name, type and
 * ordered argument names to AcmlBase.
 */
package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "FullyConnected"; an argument's id is its position in the table. */
public class FullyConnected extends AcmlBase {
    public FullyConnected() {
        // Ids follow list order. OFMAP_PREDICATE is id 24, but IFMAP_PREDICATE comes last, at id
        // 30. With addressAdjust at 2, id 30 is shifted to config address 120.
        super("FullyConnected", sdspType.SDSPA,
                "INPUT_INC1", "INPUT_RPT1", "INPUT_INC2", "INPUT_RPT2", "INPUT1_OFFSET", "S2V_SHIFT_MOD",
                "ACCU_MOD", "ACCU_SIL", "ACCU_SIZE_OUT", "IFMAP_READ_DIS_CYC", "IFMAP_READ_EN_CYC",
                "OFMAP_READ_DIS_CYC", "OFMAP_READ_EN_CYC", "INVERT_MSB_MODE", "IN_VEC_BASE",
                "IN_VECA_COEFF_L_BASE", "IN_VECA_COEFF_R_BASE", "IN_VECB_COEFF_L_BASE",
                "IN_VECB_COEFF_R_BASE", "LOOP_SIZE", "OUT_VEC0_BASE", "OUT_VEC1_BASE", "OUT_VEC2_BASE",
                "OUT_VEC3_BASE", "OFMAP_PREDICATE", "S2VU_MOD", "V2SU_MOD", "VALU_ML_OUT", "VALU_MOD",
                "VMULU_MOD", "IFMAP_PREDICATE");
    }
}
