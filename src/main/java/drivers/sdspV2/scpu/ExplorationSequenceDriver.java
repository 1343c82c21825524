package drivers.sdspV2.scpu;

/** Driver of the SCPU routine ExplorationSequence: an exploration sequence from the input to the output tensor. */
public class ExplorationSequenceDriver extends ExplorationDriver {
    public ExplorationSequenceDriver() {
        super("ExplorationSequence");
    }
}
