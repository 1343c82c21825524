package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Requantises two elements into one. Integer param "deltaExp". */
public class Vquant2to1Tdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String inPort = "in";
    public static final String outPort = "out";
    // params
    public static final String reluThHighName = "reluThHigh";  // Integer; 0 = default for the output signedness

    public Vquant2to1Tdb(String name) {
        super(name);
    }
}
