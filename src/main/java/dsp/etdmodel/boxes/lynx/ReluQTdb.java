package dsp.etdmodel.boxes.lynx;

import dsp.etdmodel.general.TdBox;

/** Lynx activation with requantisation. Integer param "padding". */
public class ReluQTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String ifmapPort = "ifmap";
    public static final String lutPort = "lut";
    public static final String ofmapPort = "ofmap";
    // params
    public static final String convOutputExpParam = "convOutputExp";  // Integer
    public static final String activationInExpParam = "activationInExp";  // Integer
    public static final String activationOutExpParam = "activationOutExp";  // Integer
    public static final String ofmapExpParam = "ofmapExp";  // Integer
    public static final String nonLinearParam = "nonLinear";  // String: Relu, Prelu or a LUT function

    public ReluQTdb(String name) {
        super(name);
    }
}
