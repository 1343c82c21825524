/*
 * Records what a config list needs from its engine as three insertion-ordered sets: data-path
 * functions, copy types and memory connections. Each add call puts its varargs values into one
 * set. addAll merges another instance into this one, as ConfigList does when one program is
 * appended to another.
 */
package controlResources.common;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/** The capabilities a config list requires from the engine it is allocated to. */
public class EngCapabilities {

    public enum EngineType {
        CONTROL, COPY, DSPA, DSPC, PSUM, SCPU
    }

    public enum CopyType {
        SDMA, DFM_SRC, DFM_SNK, DFM_SRC_SNK, DFML2snk_to_TDMAsrc_CH0, TDMAsnk_to_DFML2src_CH0
    }

    public enum MemoryConnectivity {
        SRC_L2, SRC_L1C_FMAP, SRC_L1A, SNK_L2, SNK_L1C_FMAP, SNK_L1C_PSUM, SNK_L1A
    }

    public enum Functionality {
        DataManipulation, Decompression, Interleaver, ZeroPadding
    }

    /**
     * A LinkedHashSet drops repeats and keeps first-insertion order, so adding a value twice
     * changes nothing.
     */
    private final Set<Functionality> functionalities = new LinkedHashSet<>();
    private final Set<CopyType> copyTypes = new LinkedHashSet<>();
    private final Set<MemoryConnectivity> connectivities = new LinkedHashSet<>();

    public void add(Functionality... f) {
        functionalities.addAll(Arrays.asList(f));
    }

    public void add(CopyType... c) {
        copyTypes.addAll(Arrays.asList(c));
    }

    public void add(MemoryConnectivity... m) {
        connectivities.addAll(Arrays.asList(m));
    }

    /** Union of this and {@code other}. */
    public void addAll(EngCapabilities other) {
        functionalities.addAll(other.functionalities);
        copyTypes.addAll(other.copyTypes);
        connectivities.addAll(other.connectivities);
    }
}
