/*
 * Names the ports of a soft-max preparation box. The feature map, a per-channel max tensor and a
 * LUT come in, and two outputs, expOutput and accOutput, go out.
 */
package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Soft-max preparation. Integer param "simdInLogicSize". */
public class SoftMaxPrepTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String ifmapPort = "ifmap";
    public static final String maxPerChDimPort = "maxPerChDim";
    public static final String lutPort = "lut";
    public static final String expOutputPort = "expOutput";
    public static final String accOutputPort = "accOutput";
    // params
    public static final String chIdxParam = "chIdx";  // Integer
    public static final String simdIdxParam = "simdIdx";  // Integer

    public SoftMaxPrepTdb(String name) {
        super(name);
    }
}
