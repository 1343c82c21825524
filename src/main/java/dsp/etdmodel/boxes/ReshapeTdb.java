package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Reshape without data movement (structural box: no engine task of its own). */
public class ReshapeTdb extends TdBox {
    public ReshapeTdb(String name) {
        super(name);
    }
}
