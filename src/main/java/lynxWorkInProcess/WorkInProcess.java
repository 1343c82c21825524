package lynxWorkInProcess;

/** Global switches for work in progress; non-final so tests can toggle them. */
public final class WorkInProcess {
    /** Left shift from a word offset or argument id to a config address. */
    public static int addressAdjust = 2;
    /** When set, LYNX runs the Tiger engine task drivers and binaries. */
    public static boolean lynxHybridEngines = false;

    private WorkInProcess() {
    }
}
