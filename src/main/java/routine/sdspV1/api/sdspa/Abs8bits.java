package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "Abs8bits"; an argument's id is its position in the table. */
public class Abs8bits extends AcmlBase {
    public Abs8bits() {
        super("Abs8bits", sdspType.SDSPA,
                "INPUT_BASE", "LOOP_SIZE", "OUTPUT_BASE", "IFMAP_MODE_TYPE", "OFMAP_MODE_TYPE", "VACCU_SHIFT",
                "VQUANT_SHIFT");
    }
}
