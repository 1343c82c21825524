package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "CpDfm"; an argument's id is its position in the table. */
public class CpDfm extends AcmlBase {
    public CpDfm() {
        super("CpDfm", sdspType.SDSPA,
                "INPUT_BASE", "OUTPUT_BASE", "LOOP_SIZE");
    }
}
