package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/**
 * Convolution with partial sums. Ports "coeff", "ifmap", "deltaQInfo", "bias" (optional), "psum",
 * "ofmap"; params "decompression_lut", "numOfShifts", "dw".
 */
public class ConvPsumTdb extends TdBox {
    // params
    public static final String backOffOptim = "backOffOptim";  // Integer pre-scale

    public ConvPsumTdb(String name) {
        super(name);
    }
}
