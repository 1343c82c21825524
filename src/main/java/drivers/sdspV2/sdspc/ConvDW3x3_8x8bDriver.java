package drivers.sdspV2.sdspc;

/**
 * Driver of the SDSPC routine ConvDW3x3_8x8b: 3x3 depthwise convolution, 8-bit data and coefficients,
 * eight coefficient ports, four psum ports active, ports 4..7 repeat port 0.
 */
public class ConvDW3x3_8x8bDriver extends SdspcConvDriver {
    public ConvDW3x3_8x8bDriver() {
        super("ConvDW3x3_8x8b");
    }
}
