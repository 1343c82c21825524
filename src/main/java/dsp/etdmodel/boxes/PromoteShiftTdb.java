package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Promotes the element width with a shift. */
public class PromoteShiftTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String inPort = "in";
    public static final String outPort = "out";
    // params
    public static final String doubleDimIdx = "doubleDimIdx";  // Integer
    public static final String deltaExp = "deltaExp";  // Integer
    public static final String shiftFlag = "shiftFlag";  // Boolean

    public PromoteShiftTdb(String name) {
        super(name);
    }
}
