package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/**
 * Gather along one dim. Ports "inputSlice", "indicesSlice", "output"; Integer param "numOfElems".
 */
public class Gather1DTdb extends TdBox {
    public Gather1DTdb(String name) {
        super(name);
    }
}
