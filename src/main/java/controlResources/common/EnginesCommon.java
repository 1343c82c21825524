package controlResources.common;

/** Engine identities shared by every chip. */
public enum EnginesCommon implements IEngines {
    /** No engine allocated yet. */
    UNDEFINED;

    /** Flag bit set in the high half of a DFM address seen from the TDMA memory view. */
    public static final int virtualEngineAddressLowMask = 0x8000;
}
