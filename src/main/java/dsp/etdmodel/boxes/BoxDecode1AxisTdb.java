package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/**
 * Box decoding along one axis. Integer params "factorX", "factorWX", "thrXlow", "thrXhigh",
 * "expIn", "expDelta".
 */
public class BoxDecode1AxisTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String ifmapPort = "ifmap";
    public static final String anchorsPort = "anchors";
    public static final String lutPort = "lut";
    public static final String ofmapPort = "ofmap";
    public static final String loops1c3cPort = "loops1c3c";
    public static final String loops1w3wPort = "loops1w3w";
    public static final String loops2Qtx4lowPort = "loops2Qtx4low";
    public static final String loops2ExpLut4hghPort = "loops2ExpLut4hgh";

    public BoxDecode1AxisTdb(String name) {
        super(name);
    }
}
