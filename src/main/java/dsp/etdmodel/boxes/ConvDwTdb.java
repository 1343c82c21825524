package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/**
 * Depth-wise convolution. Ports "ifmap", "coeff", "bias", "ofmap"; params "decompression_lut"
 * (List<Integer>), "strideH" (Integer).
 */
public class ConvDwTdb extends TdBox {
    public ConvDwTdb(String name) {
        super(name);
    }
}
