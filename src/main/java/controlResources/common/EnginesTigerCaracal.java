package controlResources.common;

/**
 * Engines of the CARACAL/TIGER engine set, also used on LYNX. Constants have no bodies, so
 * {@code getClass() == EnginesTigerCaracal.class} holds for each of them.
 */
public enum EnginesTigerCaracal implements IEngines {
    SDMA_A0(false),
    SDMA_A1(false),
    SDMA_A2(false),
    SDMA_A3(false),
    SDMA_A4(false),
    SDMA_A5(false),
    SDMA_A6(false),
    SDMA_A7(false),
    SDSP_A(false),
    SDSP_C(false),
    SCPU(false);

    private final boolean lowEngineC;

    EnginesTigerCaracal(boolean lowEngineC) {
        this.lowEngineC = lowEngineC;
    }

    /** True for a "low" SDMA engine on the SDSP-C side (DFM reads then use out port 1). */
    public boolean isLowEngineC() {
        return lowEngineC;
    }
}
