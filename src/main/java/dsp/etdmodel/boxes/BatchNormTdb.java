package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/**
 * Batch norm 16 bit. Ports "input", "gamma", "beta", "output"; Integer params "reluThr",
 * "ifmapExp", "ofmapExp".
 */
public class BatchNormTdb extends TdBox {
    public BatchNormTdb(String name) {
        super(name);
    }
}
