package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Scheduling marker (structural box: no engine task of its own). */
public class ScheduleTdb extends TdBox {
    public ScheduleTdb(String name) {
        super(name);
    }
}
