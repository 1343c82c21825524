package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Unites mantissas (structural box: no engine task of its own). */
public class MantUniteTdb extends TdBox {
    public MantUniteTdb(String name) {
        super(name);
    }
}
