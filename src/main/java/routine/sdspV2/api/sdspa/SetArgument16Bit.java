package routine.sdspV2.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Argument table of the LYNX SDSPA routine SetArgument16Bit (argument id = position). */
public class SetArgument16Bit extends AcmlBase {
    public SetArgument16Bit() {
        super("SetArgument16Bit", sdspType.SDSPA, "IN_VALUE_PTR", "MULTIPY_VALUE",
                "WRITE_TO_ARGUMENT_PTR_HIGH", "WRITE_TO_ARGUMENT_PTR_LOW");
    }
}
