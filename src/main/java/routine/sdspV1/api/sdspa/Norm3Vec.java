package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "Norm3Vec"; an argument's id is its position in the table. */
public class Norm3Vec extends AcmlBase {
    public Norm3Vec() {
        super("Norm3Vec", sdspType.SDSPA,
                "IFMAP0_BASE", "IFMAP1_BASE", "IFMAP2_BASE", "OFMAP0_BASE", "OFMAP1_BASE", "OFMAP2_BASE",
                "OFMAP3_BASE", "LOOP_SIZE", "OFMAP0_INC", "OFMAP1_INC");
    }
}
