package routine.sdspV2.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Argument table of the LYNX SDSPA routine boot_code (argument id = position). */
public class boot_code extends AcmlBase {
    public boot_code() {
        super("boot_code", sdspType.SDSPA);
    }
}
