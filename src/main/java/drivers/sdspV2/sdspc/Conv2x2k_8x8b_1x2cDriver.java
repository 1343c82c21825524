package drivers.sdspV2.sdspc;

/**
 * Driver of the SDSPC routine Conv2x2k_8x8b_1x2c:
 * 2x2 convolution, 8-bit data and coefficients, one input channel into two output channels.
 */
public class Conv2x2k_8x8b_1x2cDriver extends SdspcConvDriver {
    public Conv2x2k_8x8b_1x2cDriver() {
        super("Conv2x2k_8x8b_1x2c", 1, "OUT_SHIFT_VAL", "outShiftVal", "COEFF_INC", "coeffInc");
    }
}
