package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/**
 * Best element of the max vector. Also a port named FindMaxVectorTdb.inClassIndxPort; String
 * param "unitType" ("init" = first pass).
 */
public class BestElementTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String inMaxVectorPort = "inMaxVector";
    public static final String outMaxScoresPort = "outMaxScores";
    public static final String outMaxElementIndexPort = "outMaxElementIndex";

    public BestElementTdb(String name) {
        super(name);
    }
}
