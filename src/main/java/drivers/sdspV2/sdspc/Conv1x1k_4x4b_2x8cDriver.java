package drivers.sdspV2.sdspc;

/**
 * Driver of the SDSPC routine Conv1x1k_4x4b_2x8c:
 * 1x1 convolution, 4-bit data and coefficients, two input channels into eight output channels.
 */
public class Conv1x1k_4x4b_2x8cDriver extends SdspcConvDriver {
    public Conv1x1k_4x4b_2x8cDriver() {
        super("Conv1x1k_4x4b_2x8c", 1, "COEFF_INC", "coeffInc");
    }
}
