package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** The SDSPA boot routine; it takes no arguments. */
public class boot_code extends AcmlBase {
    public boot_code() {
        super("boot_code", sdspType.SDSPA);
    }
}
