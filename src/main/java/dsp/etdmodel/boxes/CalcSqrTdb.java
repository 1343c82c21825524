/*
 * Names one input port and one output port of a TdBox subclass whose constructor only forwards the
 * name.
 */
package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Box areas from coordinates. */
public class CalcSqrTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String cordinatePort = "cordinate";
    public static final String outSqrPort = "outSqr";

    public CalcSqrTdb(String name) {
        super(name);
    }
}
