package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Exploration copy. Ports "input", "output"; String param "funcName" ("copy"/"sequence"). */
public class ExplorationTdb extends TdBox {
    public ExplorationTdb(String name) {
        super(name);
    }
}
