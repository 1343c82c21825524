package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Unites mantissa and exponent (structural box: no engine task of its own). */
public class MantExpUniteTdb extends TdBox {
    public MantExpUniteTdb(String name) {
        super(name);
    }
}
