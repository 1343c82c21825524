package routine.sdspV2.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Argument table of the LYNX SDSPA routine TransposeSlice (argument id = position). */
public class TransposeSlice extends AcmlBase {
    public TransposeSlice() {
        super("TransposeSlice", sdspType.SDSPA, "LOOP_SIZE_PTR", "IN_VEC_ADDR_PTR", "OUT_VEC_ADDR_PTR",
                "NUM_OF_EN_OUT_PTR", "NUM_OF_DIS_OUT_PTR", "NUM_OF_ELEMENTS", "NUM_OF_ELEMENTS_PAD",
                "MODE_TYPE", "SIMD");
    }
}
