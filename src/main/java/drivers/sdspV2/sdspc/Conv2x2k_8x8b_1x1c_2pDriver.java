package drivers.sdspV2.sdspc;

/**
 * Driver of the SDSPC routine Conv2x2k_8x8b_1x1c_2p:
 * 2x2 convolution, 8-bit data and coefficients, one channel on each of two ifmap paths.
 */
public class Conv2x2k_8x8b_1x1c_2pDriver extends SdspcConvDriver {
    public Conv2x2k_8x8b_1x1c_2pDriver() {
        super("Conv2x2k_8x8b_1x1c_2p", 2, "OUT_SHIFT_VAL", "outShiftVal", "COEFF_INC", "coeffInc");
    }
}
