package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** End of a graph; EndEtd emits its end task. */
public class EndTdb extends TdBox {
    public EndTdb(String name) {
        super(name);
    }
}
