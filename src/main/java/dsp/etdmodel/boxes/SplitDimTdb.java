package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Splits one dimension (structural box: no engine task of its own). */
public class SplitDimTdb extends TdBox {
    public SplitDimTdb(String name) {
        super(name);
    }
}
