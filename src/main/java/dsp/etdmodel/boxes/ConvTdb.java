package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/**
 * Convolution. Ports "coeff", "ifmap", "psum", "ofmap"; params "decompression_lut"
 * (List<Integer>), "numOfShifts", "dw" (Integer).
 */
public class ConvTdb extends TdBox {
    public ConvTdb(String name) {
        super(name);
    }
}
