package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Concatenates the first SIMD element of each vector. */
public class ConcatFirstSimdElementTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String inPort = "in";
    public static final String outPort = "out";

    public ConcatFirstSimdElementTdb(String name) {
        super(name);
    }
}
