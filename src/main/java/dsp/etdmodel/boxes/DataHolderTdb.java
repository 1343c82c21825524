package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Holds data in memory (structural box: no engine task of its own). */
public class DataHolderTdb extends TdBox {
    public DataHolderTdb(String name) {
        super(name);
    }
}
