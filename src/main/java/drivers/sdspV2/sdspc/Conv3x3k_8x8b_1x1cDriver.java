package drivers.sdspV2.sdspc;

/**
 * Driver of the SDSPC routine Conv3x3k_8x8b_1x1c:
 * 3x3 convolution, 8-bit data and coefficients, one input channel into one output channel per call.
 */
public class Conv3x3k_8x8b_1x1cDriver extends SdspcConvDriver {
    public Conv3x3k_8x8b_1x1cDriver() {
        super("Conv3x3k_8x8b_1x1c", 1, "OUT_SHIFT_VAL", "outShiftVal", "TAKE_LEFT_CH", "takeLeftCh",
                "COEFF_INC1", "coeff_inc1", "COEFF_RPT1", "coeff_rpt1",
                "COEFF_INC2", "coeff_inc2", "COEFF_RPT2", "coeff_rpt2");
    }
}
