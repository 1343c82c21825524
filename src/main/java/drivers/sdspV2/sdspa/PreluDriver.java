package drivers.sdspV2.sdspa;

/**
 * Parametric ReLU of signed data, streamed DFM to DFM with the upper bound ReluTdb.reluThHigh; its
 * arguments are the ReLU routine's.
 */
public class PreluDriver extends ReluDriver {

    public PreluDriver() {
        super("Prelu");
    }
}
