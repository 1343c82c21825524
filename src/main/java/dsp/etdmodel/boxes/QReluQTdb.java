package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/**
 * Requantise, activation, requantise. String param "nonLinear" ("Relu" or a LUT function) and
 * Integer params "convOutputExp", "ofmapExp", "reluThHigh", "activationOutExp", "padding".
 */
public class QReluQTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String ifmapPort = "ifmap";
    public static final String ofmapPort = "ofmap";
    public static final String deltaQInfoPort = "deltaQInfo";
    public static final String lutPort = "lut";

    public QReluQTdb(String name) {
        super(name);
    }
}
