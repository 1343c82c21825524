package dsp.etdmodel.boxes.lynx;

import dsp.etdmodel.general.TdBox;

/**
 * Lynx convolution writing partial sums. Ports "coeff", "ifmap", "deltaQInfo", "bias" (optional),
 * "psum", "ofmap"; Integer params "numOfShifts", ConvPsumTdb.backOffOptim.
 */
public class ConvPsumOutTdb extends TdBox {
    public ConvPsumOutTdb(String name) {
        super(name);
    }
}
