package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "Norm1Vec"; an argument's id is its position in the table. */
public class Norm1Vec extends AcmlBase {
    public Norm1Vec() {
        super("Norm1Vec", sdspType.SDSPA,
                "IFMAP0_BASE", "OFMAP0_BASE", "OFMAP1_BASE", "LOOP_SIZE", "IFMAP_INC", "OFMAP_INC",
                "SHIFT_OFFSET");
    }
}
