package dsp.etdmodel.boxes.lynx;

import dsp.etdmodel.general.TdBox;

/**
 * Lynx convolution reading partial sums, writing the final sum. Ports "coeff", "ifmap",
 * "deltaQInfo", "bias" (optional), "psum", "ofmap"; Integer params "numOfShifts",
 * ConvPsumTdb.backOffOptim.
 */
public class ConvPsumInFsumOutTdb extends TdBox {
    public ConvPsumInFsumOutTdb(String name) {
        super(name);
    }
}
