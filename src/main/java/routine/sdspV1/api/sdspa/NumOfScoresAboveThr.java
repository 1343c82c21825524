package routine.sdspV1.api.sdspa;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

/** Arguments of the SDSPA routine "NumOfScoresAboveThr"; an argument's id is its position in the table. */
public class NumOfScoresAboveThr extends AcmlBase {
    public NumOfScoresAboveThr() {
        super("NumOfScoresAboveThr", sdspType.SDSPA,
                "LOOP_SIZE", "IN_MAX_SCORES_PTR", "OUT_MAX_FILTERED_SCORES_PTR", "SCORE_THR_VALUE",
                "OUT_SCORE_COUNTER_PTR");
    }
}
