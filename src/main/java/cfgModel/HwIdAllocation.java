package cfgModel;

/** Reserved hardware-id codes (low byte of a hw id; the FLN id goes above it). */
public enum HwIdAllocation {
    // Distinct from every dsp.common.enums.EtdType value.
    ProfileStopCountersHwId(0xFF);

    private final int value;

    HwIdAllocation(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
