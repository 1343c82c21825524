package drivers.sdspV2.sdspc;

/**
 * Driver of the SDSPC routine ConvDW3x3_4x4b: 3x3 depthwise convolution, 4-bit data and coefficients,
 * eight coefficient ports, all eight psum ports active.
 */
public class ConvDW3x3_4x4bDriver extends SdspcConvDriver {
    public ConvDW3x3_4x4bDriver() {
        super("ConvDW3x3_4x4b");
    }
}
