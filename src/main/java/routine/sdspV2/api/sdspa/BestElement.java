package routine.sdspV2.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Argument table of the LYNX SDSPA routine BestElement (argument id = position). */
public class BestElement extends AcmlBase {
    public BestElement() {
        super("BestElement", sdspType.SDSPA, "LOOP_SIZE", "MEM_READ_INC", "MEM_READ_MOD", "MEM_WRITE_INC",
                "MEM_WRITE_MOD", "IN_VEC_BASE", "OUT_SCORE_INDEX_BASE", "OUT_SCORE_BASE",
                "WRITE_PTR_OFFSET_ARGUMENT");
    }
}
