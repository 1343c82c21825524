package dsp.etdmodel.boxes.lynx;

import dsp.etdmodel.general.TdBox;

/**
 * Lynx depth-wise convolution writing the final sum. Ports "coeff", "ifmap", "deltaQInfo", "bias"
 * (optional), "psum", "ofmap"; Integer params "kernelSize", ConvPsumTdb.backOffOptim.
 */
public class ConvDwFsumOutTdb extends TdBox {
    public ConvDwFsumOutTdb(String name) {
        super(name);
    }
}
