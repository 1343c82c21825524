package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Variance box; listed as converted by Tdb2Etd.isExist, no Etd builds it. */
public class CalcVarTdb extends TdBox {
    public CalcVarTdb(String name) {
        super(name);
    }
}
