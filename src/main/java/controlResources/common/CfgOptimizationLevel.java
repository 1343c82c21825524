package controlResources.common;

/** Optional config optimisations, each with its on/off state. */
public enum CfgOptimizationLevel {
    /** Put the whole AGU address in base 0 instead of splitting it into local and global bases. */
    CancelGlobalLocalBasesOpt(false);

    private final boolean optimized;

    CfgOptimizationLevel(boolean optimized) {
        this.optimized = optimized;
    }

    public boolean isOptimized() {
        return optimized;
    }
}
