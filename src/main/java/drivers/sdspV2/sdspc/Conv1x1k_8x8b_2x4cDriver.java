package drivers.sdspV2.sdspc;

/**
 * Driver of the SDSPC routine Conv1x1k_8x8b_2x4c:
 * 1x1 convolution, 8-bit data and coefficients, two input channels into four output channels (one input
 * channel when SINGLE_IFMAP_PORT is 1).
 */
public class Conv1x1k_8x8b_2x4cDriver extends SdspcConvDriver {
    public Conv1x1k_8x8b_2x4cDriver() {
        super("Conv1x1k_8x8b_2x4c", 1, "TAKE_LEFT_CH", "takeLeftCh", "OUT_SHIFT_VAL", "outShiftVal",
                "SINGLE_IFMAP_PORT", "singleIfmapPort", "COEFF_INC", "coeffInc");
    }
}
