package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "TransposeSlice"; an argument's id is its position in the table. */
public class TransposeSlice extends AcmlBase {
    public TransposeSlice() {
        super("TransposeSlice", sdspType.SDSPA,
                "LOOP_SIZE_PTR", "IN_VEC_ADDR_PTR", "OUT_VEC_ADDR_PTR", "NUM_OF_EN_OUT_PTR",
                "NUM_OF_DIS_OUT_PTR", "NUM_OF_ELEMENTS", "NUM_OF_ELEMENTS_PAD", "MODE_TYPE", "SIMD");
    }
}
