package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Shift by a tensor. Integer param "extraShift". */
public class ShiftTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String inPort = "in";
    public static final String shiftPort = "shift";
    public static final String outPort = "out";

    public ShiftTdb(String name) {
        super(name);
    }
}
