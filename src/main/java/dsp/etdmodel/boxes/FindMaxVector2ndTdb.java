package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Second pass of the max vector search. String param "unitType". */
public class FindMaxVector2ndTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String inScoresPort = "inScores";
    public static final String inIOUConditionPort = "inIOUCondition";
    public static final String outMaxVectorPort = "outMaxVector";
    public static final String outMaxClassIndexPort = "outMaxClassIndex";

    public FindMaxVector2ndTdb(String name) {
        super(name);
    }
}
