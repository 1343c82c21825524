package asminstruction;

/** Hardware opcodes of config writes. */
public enum ClirHwOpcodeSet {
    /** Write an ASIP argument into an immediate field. */
    WrArg2Imm
}
