package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Appends tensors (structural box: no engine task of its own). */
public class AppendTdb extends TdBox {
    public AppendTdb(String name) {
        super(name);
    }
}
