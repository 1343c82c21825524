package dsp.etdmodel.boxes.lynx;

import dsp.etdmodel.general.TdBox;

/**
 * Lynx activation with residual add. Params "resBeforeReluFlag" (Boolean), "padding",
 * "residualExp" (Integer).
 */
public class ReluQResTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String ifmapPort = "ifmap";
    public static final String resPort = "res";
    public static final String lutPort = "lut";
    public static final String ofmapPort = "ofmap";
    // params
    public static final String convOutputExpParam = "convOutputExp";  // Integer
    public static final String activationOutExpParam = "activationOutExp";  // Integer
    public static final String ofmapExpParam = "ofmapExp";  // Integer
    public static final String nonLinearParam = "nonLinear";  // String

    public ReluQResTdb(String name) {
        super(name);
    }
}
