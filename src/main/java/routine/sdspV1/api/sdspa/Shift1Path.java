package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "Shift1Path"; an argument's id is its position in the table. */
public class Shift1Path extends AcmlBase {
    public Shift1Path() {
        super("Shift1Path", sdspType.SDSPA,
                "IFMAP_PTR", "OFMAP_PTR", "SHIFT_PTR", "VALU_ML_OUT_PTR", "VALU_MOD_PTR", "LOOP_SIZE_PTR",
                "EXTRA_SHIFT_POS", "EXTRA_SHIFT_NEG");
    }
}
