package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Constant tensor (structural box: no engine task of its own). */
public class ConstTdb extends TdBox {
    public ConstTdb(String name) {
        super(name);
    }
}
