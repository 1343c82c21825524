/*
 * Size-constrained box keys: the feature map under "input", the mean under "mu", and the result
 * under "output".
 */
package dsp.etdmodel.boxes;

/** Layer-norm variance. */
public class VarTdb extends SizeConstrainsTdb {
    // ports (EtensorDescriptor)
    public static final String ifmapPort = "input";
    public static final String muInputPort = "mu";
    public static final String outputPort = "output";

    public VarTdb(String name) {
        super(name);
    }
}
