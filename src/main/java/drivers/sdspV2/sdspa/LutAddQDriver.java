package drivers.sdspV2.sdspa;

/**
 * LUT activation followed by the residual add and requantization; also the parallel ReLU mode of
 * ActivationQEtd, which has no residual (its residual addresses are 0). Its arguments are the
 * AddLutQ routine's.
 */
public class LutAddQDriver extends AddLutQDriver {

    public LutAddQDriver() {
        super("LutAddQ");
    }
}
