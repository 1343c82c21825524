package dsp.common.enums;

/** Box type codes written into the low byte of a hardware id. */
public enum EtdType {
    EndTdb(0x01);

    private final int value;

    EtdType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
