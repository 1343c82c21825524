/*
 * Keys for a two-input box with one output, plus two separate Integer shift params whose suffixes
 * match in0 and in1.
 */
package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Subtracts two vectors. */
public class Sub2VecsTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String inPort0 = "in0";
    public static final String inPort1 = "in1";
    public static final String outPort = "out";
    // params
    public static final String shift0 = "shift0";  // Integer
    public static final String shift1 = "shift1";  // Integer

    public Sub2VecsTdb(String name) {
        super(name);
    }
}
