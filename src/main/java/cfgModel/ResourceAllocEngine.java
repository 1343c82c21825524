package cfgModel;

import controlResources.common.EngCapabilities;

/** A request for allocation slot {@code slot} of an engine of the given type and copy capability. */
public class ResourceAllocEngine {
    private final EngCapabilities.EngineType type;
    private final EngCapabilities.CopyType copyType;
    private final int slot;

    public ResourceAllocEngine(EngCapabilities.EngineType type, EngCapabilities.CopyType copyType, int slot) {
        this.type = type;
        this.copyType = copyType;
        this.slot = slot;
    }
}
