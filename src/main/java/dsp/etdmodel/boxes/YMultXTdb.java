/*
 * Keys for a two-input product box, inputX and inputY into output, plus Integer chIdx and simdIdx
 * params that MaxVectorTdb and SoftMaxPrepTdb also declare with the same strings.
 */
package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** y * x. */
public class YMultXTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String inputXPort = "inputX";
    public static final String inputYPort = "inputY";
    public static final String outputPort = "output";
    // params
    public static final String chIdxParam = "chIdx";  // Integer
    public static final String simdIdxParam = "simdIdx";  // Integer

    public YMultXTdb(String name) {
        super(name);
    }
}
