package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "ConstGenerator"; an argument's id is its position in the table. */
public class ConstGenerator extends AcmlBase {
    public ConstGenerator() {
        super("ConstGenerator", sdspType.SDSPA,
                "LOOP_SIZE", "INC", "PARAMETER", "MODE_TYPE", "OFMAP_PTR");
    }
}
