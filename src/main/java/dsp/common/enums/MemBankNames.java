package dsp.common.enums;

/**
 * Memory banks a tensor can live in. NONE and VIRTUAL are not memory banks. The order is binding:
 * the ordinal feeds the split values of the copy engines.
 */
public enum MemBankNames {
    NONE,
    L2,
    L1_SDSPA,
    L1_SDSPC,
    L1_SDSPC_PSUM,
    PIPE,
    VIRTUAL
}
