/*
 * The simpler counterpart of ThrIOUValueObbTdb. It has one SQR input, intersection height and
 * length inputs, the max-score SQR and the outIOUCond result, with no constant or LUT ports.
 */
package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** IOU against a threshold. Integer param "ThrIOU". */
public class ThrIOUValueTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String inSqrPort = "inSqr";
    public static final String heightIntersPort = "heightInters";
    public static final String lengthIntersPort = "lengthInters";
    public static final String inMaxScoreSqrPort = "inMaxScoreSqr";
    public static final String outIOUCondPort = "outIOUCond";

    public ThrIOUValueTdb(String name) {
        super(name);
    }
}
