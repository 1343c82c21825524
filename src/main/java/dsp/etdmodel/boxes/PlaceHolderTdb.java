package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Place holder for a graph input (structural box: no engine task of its own). */
public class PlaceHolderTdb extends TdBox {
    public PlaceHolderTdb(String name) {
        super(name);
    }
}
