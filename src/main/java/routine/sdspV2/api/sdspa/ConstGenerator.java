package routine.sdspV2.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Argument table of the LYNX SDSPA routine ConstGenerator (argument id = position). */
public class ConstGenerator extends AcmlBase {
    public ConstGenerator() {
        super("ConstGenerator", sdspType.SDSPA, "LOOP_SIZE", "INC", "PARAMETER", "MODE_TYPE", "OFMAP_PTR");
    }
}
