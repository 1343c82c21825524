package routine.sdspV1.api.sdspc;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** The SDSPC boot routine; it takes no arguments. */
public class boot_code extends AcmlBase {
    public boot_code() {
        super("boot_code", sdspType.SDSPC);
    }
}
