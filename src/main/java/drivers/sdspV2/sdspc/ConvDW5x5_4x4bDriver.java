package drivers.sdspV2.sdspc;

/**
 * Driver of the SDSPC routine ConvDW5x5_4x4b: 5x5 depthwise convolution, 4-bit data and coefficients,
 * eight coefficient ports, all eight psum ports active.
 */
public class ConvDW5x5_4x4bDriver extends SdspcConvDriver {
    public ConvDW5x5_4x4bDriver() {
        super("ConvDW5x5_4x4b");
    }
}
