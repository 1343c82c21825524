package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Fills an L2 tensor with a constant. */
public class ConstGeneratorL2Tdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String outPort = "out";
    // params
    public static final String constValue = "constValue";  // Integer

    public ConstGeneratorL2Tdb(String name) {
        super(name);
    }
}
