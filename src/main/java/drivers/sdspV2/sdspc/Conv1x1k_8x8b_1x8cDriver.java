package drivers.sdspV2.sdspc;

/**
 * Driver of the SDSPC routine Conv1x1k_8x8b_1x8c:
 * 1x1 convolution, 8-bit data and coefficients, one input channel into eight output channels.
 */
public class Conv1x1k_8x8b_1x8cDriver extends SdspcConvDriver {
    public Conv1x1k_8x8b_1x8cDriver() {
        super("Conv1x1k_8x8b_1x8c", 1);
    }
}
