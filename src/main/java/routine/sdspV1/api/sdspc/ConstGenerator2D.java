package routine.sdspV1.api.sdspc;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPC routine "ConstGenerator2D"; an argument's id is its position in the table. */
public class ConstGenerator2D extends AcmlBase {
    public ConstGenerator2D() {
        super("ConstGenerator2D", sdspType.SDSPC,
                "LOOP_SIZE", "INC_1D", "INC_2D", "RPT_1D", "RPT_2D", "PARAMETER", "MODE_TYPE", "OFMAP_PTR");
    }
}
