package dsp.etdmodel.boxes;

/** ReLU of "input0" into "output0". */
public class ReluTdb extends SizeConstrainsTdb {
    // params
    public static final String funcName = "func";  // String: Relu/Prelu
    public static final String reluThHigh = "reluThHigh";  // Integer upper clamp

    public ReluTdb(String name) {
        super(name);
    }
}
