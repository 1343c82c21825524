/*
 * Holds the keys of a box that maps an input tensor through a LUT tensor into an output.
 */
package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Non-linear function with float output. */
public class NonLinOutFloatTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String inputPort = "input";
    public static final String lutPort = "lut";
    public static final String outputPort = "output";
    // params
    public static final String epsilonParam = "epsilon";  // Integer
    public static final String inputExpParam = "inputExp";  // Integer

    public NonLinOutFloatTdb(String name) {
        super(name);
    }
}
