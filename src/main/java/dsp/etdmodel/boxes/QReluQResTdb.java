package dsp.etdmodel.boxes;

/**
 * QReluQ with a residual add (Q32FusedOpQ16). Boolean param "resBeforeReluFlag" and Integer params
 * "ofmapExp", "reluThHigh", "residualExp", "reluOutputExp", "convOutputExp", "addOutputExp", "padding".
 */
public class QReluQResTdb extends QReluQTdb {
    // ports (EtensorDescriptor); ifmap, ofmap and deltaQInfo are inherited
    public static final String resPort = "res";

    public QReluQResTdb(String name) {
        super(name);
    }
}
