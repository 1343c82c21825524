package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/**
 * Max pooling. Integer params "kernelH", "kernelW", "strideH", "strideW", "zpHTop", "zpHLow",
 * "zpWLeft", "zpWRight".
 */
public class MaxPoolingTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String inPort = "in";
    public static final String outPort = "out";

    public MaxPoolingTdb(String name) {
        super(name);
    }
}
