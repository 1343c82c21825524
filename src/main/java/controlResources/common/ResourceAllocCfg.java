package controlResources.common;

/** Resource allocation settings (non-final so that a caller can tune them). */
public class ResourceAllocCfg {
    /** Initial value of each copy's ForceSingleCopy flag; false keeps parallel copies possible. */
    public static boolean ForceSingleCopyDefault = false;
    /** Number of copy engines an L2 to L1_SDSPC copy may use in parallel. */
    public static int ParallelCopyEng = 4;

    private ResourceAllocCfg() {
    }
}
