/*
 * Same three port keys as NonLinOutFloatTdb (input, LUT and output) but with no params, so only
 * the box type tells the two apart.
 */
package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** 1/x with float output. */
public class OneDivXOutFloatTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String inputPort = "input";
    public static final String lutPort = "lut";
    public static final String outputPort = "output";

    public OneDivXOutFloatTdb(String name) {
        super(name);
    }
}
