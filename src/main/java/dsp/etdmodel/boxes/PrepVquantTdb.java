package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Vquant preparation box (lynx: converted to nothing). */
public class PrepVquantTdb extends TdBox {
    public PrepVquantTdb(String name) {
        super(name);
    }
}
