package routine.sdspV2.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Argument table of the LYNX SDSPA routine CpDfm (argument id = position). */
public class CpDfm extends AcmlBase {
    public CpDfm() {
        super("CpDfm", sdspType.SDSPA, "INPUT_BASE", "OUTPUT_BASE", "LOOP_SIZE");
    }
}
