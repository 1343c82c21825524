package dsp.etdmodel.boxes;

/**
 * Element-wise binary op of "input0" and "input1" into "output0". Also reads "reluThHigh"
 * (Double), "ofmapQinfoLog2Ml" and "maxExp" (Integer).
 */
public class BinaryOpTdb extends SizeConstrainsTdb {
    // ports (EtensorDescriptor)
    public static final String lutPort = "lut";
    // params
    public static final String binaryOpType = "binaryOpType";  // String: Add/Sub/Mul/Div/Max/Min/Equal
    public static final String input0Shift = "input0Shift";  // Integer
    public static final String input1Shift = "input1Shift";  // Integer
    public static final String outputShift = "outputShift";  // Integer
    public static final String vectorExponentIndicator = "vectorExponentIndicator";  // Integer: 0 none, 1 input0, 2 input1
    public static final String simdBroadcastIndicator = "simdBroadcastIndicator";  // Integer

    public BinaryOpTdb(String name) {
        super(name);
    }
}
