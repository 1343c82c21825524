/*
 * Declares only string keys, thirty ports and no params of its own. There are four SQR inputs, a
 * max-score SQR input, and max and target X/Y inputs. There are fourteen constant ports, five LUT
 * ports, iouTemp, and the outIOUCond result. The Integer and Double params named in the class
 * comment have no constants here.
 */
package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** IOU of oriented boxes against a threshold. Params "ThrIOU" (Integer), "mlBoxes" (Double). */
public class ThrIOUValueObbTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String inSqrPort_a = "inSqr_a";
    public static final String inSqrPort_b = "inSqr_b";
    public static final String inSqrPort_c = "inSqr_c";
    public static final String inSqrPort_scov = "inSqr_scov";
    public static final String inMaxScoreSqrPort = "inMaxScoreSqr";
    public static final String outIOUCondPort = "outIOUCond";
    public static final String maxXPort = "maxX";
    public static final String maxYPort = "maxY";
    public static final String targetXPort = "targetX";
    public static final String targetYPort = "targetY";
    /**
     * These constant ports are keys only; the values they carry come from the descriptor bound to
     * each port, not from this class.
     */
    public static final String const0Port = "const0";
    public static final String const1Port = "const1";
    public static final String const2Port = "const2";
    public static final String const4Port = "const4";
    public static final String const7Port = "const7";
    public static final String const0x4000Port = "const0x4000";
    public static final String const1e7Port = "const1e7";
    public static final String constlog2Port = "constlog2";
    public static final String constminus2Port = "constminus2";
    public static final String constminus23Port = "constminus23";
    public static final String constswh4Port = "constswh4";
    public static final String constswh4_1Port = "constswh4_1";
    public static final String constswh8Port = "constswh8";
    public static final String constsxy4Port = "constsxy4";
    /**
     * Five LUT ports, where ThrIOUValueTdb has none.
     */
    public static final String lutSqrt1Port = "lutSqrt1";
    public static final String lutExpMsbPort = "lutExpMsb";
    public static final String lutExpLsbPort = "lutExpLsb";
    public static final String lutDiv1Port = "lutDiv1";
    public static final String lutLogPort = "lutLog";
    public static final String iouTempPort = "iouTemp";

    public ThrIOUValueObbTdb(String name) {
        super(name);
    }
}
