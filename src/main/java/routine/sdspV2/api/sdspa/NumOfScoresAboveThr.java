package routine.sdspV2.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Argument table of the LYNX SDSPA routine NumOfScoresAboveThr (argument id = position). */
public class NumOfScoresAboveThr extends AcmlBase {
    public NumOfScoresAboveThr() {
        super("NumOfScoresAboveThr", sdspType.SDSPA, "LOOP_SIZE", "IN_MAX_SCORES_PTR",
                "OUT_MAX_FILTERED_SCORES_PTR", "VACCU_SHIFT", "SCORE_THR_VALUE", "OUT_SCORE_COUNTER_PTR");
    }
}
