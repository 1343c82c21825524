package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Unites dimensions (structural box; also the parameter type of UniteDimEtd). */
public class UniteDimTdb extends TdBox {
    public UniteDimTdb(String name) {
        super(name);
    }
}
