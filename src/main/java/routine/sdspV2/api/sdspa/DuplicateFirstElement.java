package routine.sdspV2.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Argument table of the LYNX SDSPA routine DuplicateFirstElement (argument id = position). */
public class DuplicateFirstElement extends AcmlBase {
    public DuplicateFirstElement() {
        super("DuplicateFirstElement", sdspType.SDSPA, "IN_BASE", "INOUT_MODE_TYPE", "OUT_BASE", "LOOP_SIZE");
    }
}
