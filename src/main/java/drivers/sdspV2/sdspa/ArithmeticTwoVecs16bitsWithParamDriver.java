package drivers.sdspV2.sdspa;

/**
 * Add, Sub, Min or Max (param arithmeticType) of two 16-bit inputs, with the ReLU bound reluThr
 * computed by BinaryOpEtd; its arguments are the 8-bit routine's.
 */
public class ArithmeticTwoVecs16bitsWithParamDriver extends ArithmeticTwoVecs8bitsWithParamDriver {

    public ArithmeticTwoVecs16bitsWithParamDriver() {
        super("ArithmeticTwoVecs16bitsWithParam");
    }
}
