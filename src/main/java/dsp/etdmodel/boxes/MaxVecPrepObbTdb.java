/*
 * Names nine input ports and four output ports of a TdBox subclass; the class holds no state of
 * its own and its constructor only forwards the name to TdBox.
 */
package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Prepares the max vector data of oriented boxes. */
public class MaxVecPrepObbTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String inMaxElementIndexPort = "inMaxElementIndex";
    public static final String inMaxClassIndexPort = "inMaxClassIndex";
    public static final String inMaxVectorIndexPort = "inMaxVectorIndex";
    /**
     * The four inSQR_ port names use the same a, b, c and scov suffixes as the CalcCMatrixTdb
     * output ports.
     */
    public static final String inSQRPort_a = "inSQR_a";
    public static final String inSQRPort_b = "inSQR_b";
    public static final String inSQRPort_c = "inSQR_c";
    public static final String inSQRPort_scov = "inSQR_scov";
    public static final String inCordinatePort = "inCordinate";
    public static final String inAnglesPort = "inAngles";
    public static final String outMaxClassIndexPort = "outMaxClassIndex";
    public static final String outMaxSQRPort = "outMaxSQR";
    public static final String outMaxCordinatePort = "outMaxCordinate";
    public static final String outMaxAnglePort = "outMaxAngle";

    public MaxVecPrepObbTdb(String name) {
        super(name);
    }
}
