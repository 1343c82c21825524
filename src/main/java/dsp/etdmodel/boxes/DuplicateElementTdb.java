/*
 * Names the ports and two Integer params of a TdBox subclass whose constructor only forwards the
 * name.
 */
package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Duplicates an element along SIMD. */
public class DuplicateElementTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String inPort = "in";
    public static final String outPort = "out";
    // params
    public static final String vectorExponentIndicator = "vectorExponentIndicator";  // Integer
    public static final String simdBroadcastIndicator = "simdBroadcastIndicator";  // Integer

    public DuplicateElementTdb(String name) {
        super(name);
    }
}
