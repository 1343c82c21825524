package controlResources.common;

/** Modules of an SDMA engine: the two AGU sides and the optional data path modules. */
public enum SdmaModuls {
    AGU_SRC, AGU_SNK, ZPAD, INTERLEAVER, DECOMPRESS, DATA_MANIPULATION
}
