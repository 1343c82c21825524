package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/**
 * Batch norm (optimised). Ports "input", "gamma", "beta", "betaShift", "mulShift", "ststMlShift",
 * "output".
 */
public class BatchNormOptTdb extends TdBox {
    public BatchNormOptTdb(String name) {
        super(name);
    }
}
