package drivers.sdspV2.sdspc;

/**
 * Driver of the SDSPC routine ConvDW5x5_8x8b: 5x5 depthwise convolution, 8-bit data and coefficients,
 * eight coefficient ports, four psum ports active, ports 4..7 repeat port 0.
 */
public class ConvDW5x5_8x8bDriver extends SdspcConvDriver {
    public ConvDW5x5_8x8bDriver() {
        super("ConvDW5x5_8x8b");
    }
}
