package asminstruction;

/** Argument addresses of the ASIP argument space (16 bits). */
public class CSMAddresses {
    /** Plus an argument id: the value that makes a field be read from that ASIP argument. */
    public static final int READING_ARGUMENT_FROM_ASIP = 0x0;
    /** Plus an argument id: the address a routine writes to set that argument. */
    public static final int ASIP_TO_ARGUMENT_ADDRESS = 0x7F00;

    private CSMAddresses() {
    }
}
