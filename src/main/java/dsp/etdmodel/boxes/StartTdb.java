package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Start of a graph (structural box: no engine task of its own). */
public class StartTdb extends TdBox {
    public StartTdb(String name) {
        super(name);
    }
}
