package drivers.sdspV2.scpu;

/** Driver of the SCPU routine ExplorationCopy: copies the input tensor to the output tensor. */
public class ExplorationCopyDriver extends ExplorationDriver {
    public ExplorationCopyDriver() {
        super("ExplorationCopy");
    }
}
