package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "IOUThrValue"; an argument's id is its position in the table. */
public class IOUThrValue extends AcmlBase {
    public IOUThrValue() {
        super("IOUThrValue", sdspType.SDSPA,
                "LOOP_SIZE_PTR", "MEM_READ_INC_PTR", "MEM_READ_MOD_PTR", "MEM_WRITE_INC_PTR",
                "MEM_WRITE_MOD_PTR", "INC_IN", "IN_VEC_INTRS_SQR_LENGTH_PTR", "IN_VEC_INTRS_SQR_HEIGHT_PTR",
                "IN_VEC_SQR_A_SIZE_PTR", "IN_VEC_MAX_SQR_A_SIZE_PTR", "OUT_SCALAR_IOU_CONDITION_PTR",
                "VMUL_MODE_16L", "VMUL_MODE_16R", "VMUL_MODE_8UX16S", "THR_IOU", "VQUANTU16TO8_MODE_TYPE",
                "NUM_OF_OUTPUTS");
    }
}
