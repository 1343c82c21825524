package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Counts the scores above a threshold. Integer param "inScoreThr". */
public class NumOfScoresAboveThrTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String inScoresPort = "inScores";
    public static final String outScoresPort = "outScores";
    public static final String outNofScoresAboveThrPort = "outNofScoresAboveThr";

    public NumOfScoresAboveThrTdb(String name) {
        super(name);
    }
}
