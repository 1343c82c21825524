/*
 * Gives a size-constrained box two port keys, one input tensor and one output tensor, and no
 * params.
 */
package dsp.etdmodel.boxes;

/** Layer-norm mean. */
public class MuTdb extends SizeConstrainsTdb {
    // ports (EtensorDescriptor)
    public static final String inputPort = "input";
    public static final String outputPort = "output";

    public MuTdb(String name) {
        super(name);
    }
}
