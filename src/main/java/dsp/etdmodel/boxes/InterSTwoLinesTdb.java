/*
 * Names two input ports and one output port of a TdBox subclass; the constants are keys, and the
 * constructor only forwards the name.
 */
package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Intersection of two lines. */
public class InterSTwoLinesTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String inMaxCordinatePort = "inMaxCordinate";
    public static final String inCordinatePort = "inCordinate";
    public static final String outIntersectionPort = "outIntersection";

    public InterSTwoLinesTdb(String name) {
        super(name);
    }
}
