package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Fully connected layer. Param "decompression_lut" (List<Integer>). */
public class FullyConnectedTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String inPort = "in";
    public static final String coeffPort = "coeff";
    public static final String outPort = "out";

    public FullyConnectedTdb(String name) {
        super(name);
    }
}
