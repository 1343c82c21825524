package dsp.etdmodel.boxes.lynx;

import dsp.etdmodel.general.TdBox;

/**
 * Lynx convolution writing the final sum. Ports "coeff", "ifmap", "deltaQInfo", "bias"
 * (optional), "psum", "ofmap"; Integer params "numOfShifts", ConvPsumTdb.backOffOptim.
 */
public class ConvFsumOutTdb extends TdBox {
    public ConvFsumOutTdb(String name) {
        super(name);
    }
}
