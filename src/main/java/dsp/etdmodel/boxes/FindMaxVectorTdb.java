package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Finds the max vector of scores. String param "unitType" ("init" = first pass). */
public class FindMaxVectorTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String inScoresPort = "inScores";
    public static final String inIOUConditionPort = "inIOUCondition";
    public static final String inClassIndxPort = "inClassIndx";
    public static final String outMaxVectorPort = "outMaxVector";
    public static final String outMaxClassIndexPort = "outMaxClassIndex";
    public static final String outFilteredScoredPort = "outFilteredScored";

    public FindMaxVectorTdb(String name) {
        super(name);
    }
}
