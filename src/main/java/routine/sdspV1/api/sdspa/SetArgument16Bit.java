package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "SetArgument16Bit"; an argument's id is its position in the table. */
public class SetArgument16Bit extends AcmlBase {
    public SetArgument16Bit() {
        super("SetArgument16Bit", sdspType.SDSPA,
                "IN_VALUE_PTR", "MULTIPY_VALUE", "WRITE_TO_ARGUMENT_PTR");
    }
}
