package drivers.sdspV2.sdspa;

/**
 * Add, Sub, Min or Max (param arithmeticType) of two 16-bit inputs, one of them with a vector
 * exponent, with the ReLU bound reluThr computed by BinaryOpEtd; its arguments are the 8-bit
 * routine's.
 */
public class ArithmeticTwoVecs16bitsVecExpWithParamDriver extends ArithmeticTwoVecs8bitsVecExpWithParamDriver {

    public ArithmeticTwoVecs16bitsVecExpWithParamDriver() {
        super("ArithmeticTwoVecs16bitsVecExpWithParam");
    }
}
