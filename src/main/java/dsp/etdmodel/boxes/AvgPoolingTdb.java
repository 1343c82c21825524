package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/**
 * Average pooling. Integer params "kernelH", "kernelW", "strideH", "strideW", "zpHTop", "zpHLow",
 * "zpWLeft", "zpWRight", "outShift".
 */
public class AvgPoolingTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String inPort = "in";
    public static final String outPort = "out";
    public static final String lutHPort = "lutH";
    public static final String lutWPort = "lutW";
    public static final String nfHoutPort = "nfHout";
    public static final String nfWoutPort = "nfWout";

    public AvgPoolingTdb(String name) {
        super(name);
    }
}
