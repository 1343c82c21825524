package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Unites tensors (structural box: no engine task of its own). */
public class UniteTdb extends TdBox {
    public UniteTdb(String name) {
        super(name);
    }
}
