package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Top-k. Integer param "simdInLogicSize". */
public class TopKTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String inPort = "in";
    public static final String outPort = "out";
    // params
    public static final String kSize = "kSize";  // Integer

    public TopKTdb(String name) {
        super(name);
    }
}
