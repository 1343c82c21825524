/*
 * Keys of a box with a data input, a subtract-argument tensor, a multiply-argument tensor and one
 * output, matching the (x - a) * b of the class comment.
 */
package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** (x - a) * b with float output. */
public class SubAndMulFloatTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String inputPort = "input";
    public static final String subArgumentPort = "subArgument";
    public static final String mulArgumentPort = "mulArgument";
    public static final String outputPort = "output";
    // params
    public static final String inputExpParam = "inputExp";  // Integer
    public static final String outputExpParam = "outputExp";  // Integer

    public SubAndMulFloatTdb(String name) {
        super(name);
    }
}
