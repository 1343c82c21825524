package cfgModel;

import controlResources.common.OpcodeType;

/** One write of a configuration: final address, register or argument name, and value. */
public class Config {
    public final int addr;
    public final String addrStr;
    public final int value;
    // Explicit opcode of the write; null for a plain register write.
    private final OpcodeType opcode;
    // True when the write carries a run-time routine argument.
    private boolean argument;

    public Config(int addr, String addrStr, int value) {
        this(addr, addrStr, value, (OpcodeType) null);
    }

    public Config(int addr, String addrStr, int value, boolean argument) {
        this(addr, addrStr, value, (OpcodeType) null);
        this.argument = argument;
    }

    public Config(int addr, String addrStr, int value, OpcodeType opcode) {
        this.addr = addr;
        this.addrStr = addrStr;
        this.value = value;
        this.opcode = opcode;
    }

    public void setArgumentConfig(boolean argument) {
        this.argument = argument;
    }

    public boolean isArgumentConfig() {
        return argument;
    }

    @Override
    public String toString() {
        return String.format("0x%x %s = 0x%x", addr, addrStr, value);
    }
}
