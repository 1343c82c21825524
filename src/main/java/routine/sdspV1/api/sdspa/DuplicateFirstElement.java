package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "DuplicateFirstElement"; an argument's id is its position in the table. */
public class DuplicateFirstElement extends AcmlBase {
    public DuplicateFirstElement() {
        super("DuplicateFirstElement", sdspType.SDSPA,
                "IN_BASE", "INOUT_MODE_TYPE", "OUT_BASE", "LOOP_SIZE");
    }
}
