package dsp.etdmodel.boxes;

/**
 * Non-linear activation of "input0" into "output0". V1 also reads Integer "inputExp",
 * "outputExp", "inLutExp", "outLutExp", "mask" and Boolean "isOfmapUnsigned".
 */
public class NonLinActFuncTdb extends SizeConstrainsTdb {
    // ports (EtensorDescriptor)
    public static final String lutPort = "lut";
    // params
    public static final String nonLinType = "nonLinType";  // String: Abs/Cos/Exp/Exp2Lut/Gelu/HardSigmoid/HardSwish/Prelu/Rsqrt/Sigmoid/Sin/Sqrt/Swish/Tanh

    public NonLinActFuncTdb(String name) {
        super(name);
    }
}
