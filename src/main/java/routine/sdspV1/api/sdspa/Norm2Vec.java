package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "Norm2Vec"; an argument's id is its position in the table. */
public class Norm2Vec extends AcmlBase {
    public Norm2Vec() {
        super("Norm2Vec", sdspType.SDSPA,
                "IFMAP0_BASE", "IFMAP1_BASE", "OFMAP0_BASE", "OFMAP1_BASE", "OFMAP2_BASE", "LOOP_SIZE",
                "IFMAP_INC", "OFMAP_INC");
    }
}
