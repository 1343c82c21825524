package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Identity (structural box: no engine task of its own). */
public class IdentityTdb extends TdBox {
    public IdentityTdb(String name) {
        super(name);
    }
}
