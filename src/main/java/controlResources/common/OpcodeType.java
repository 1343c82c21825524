package controlResources.common;

import asminstruction.ClirHwOpcodeSet;

/** The opcode a config is written with, when it is not a plain register write. */
public class OpcodeType {
    private final ClirHwOpcodeSet opcode;

    public OpcodeType(ClirHwOpcodeSet opcode) {
        this.opcode = opcode;
    }
}
