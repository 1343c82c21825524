package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Fills an L1 tensor with a constant. */
public class ConstGeneratorL1Tdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String outPort = "out";
    // params
    public static final String constValue = "constValue";  // Integer

    public ConstGeneratorL1Tdb(String name) {
        super(name);
    }
}
