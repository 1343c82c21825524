package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "VecAndScalarShiftNew"; an argument's id is its position in the table. */
public class VecAndScalarShiftNew extends AcmlBase {
    public VecAndScalarShiftNew() {
        super("VecAndScalarShiftNew", sdspType.SDSPA,
                "IFMAP_BASE", "VECTOR_SHIFT_BASE", "OFMAP_BASE", "IFMAP_NODE_TYPE", "IFMAP_SIZE",
                "SCALAR_SHIFT_VALUE", "INC_IFMAP", "INC_VECTOR_SHIFT", "INC_OUT", "VECTOR_SHIFT_SIZE");
    }
}
