package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Max over a dim. Integer param "simdInLogicSize". */
public class MaxVectorTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String inputPort = "input";
    public static final String outputPort = "output";
    // params
    public static final String simdIdxParam = "simdIdx";  // Integer
    public static final String chIdxParam = "chIdx";  // Integer

    public MaxVectorTdb(String name) {
        super(name);
    }
}
