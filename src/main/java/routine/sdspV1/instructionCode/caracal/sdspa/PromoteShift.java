// Placeholder for the DSP assembler's output (the routine image is not in this code base).
package routine.sdspV1.instructionCode.caracal.sdspa;

public final class PromoteShift {
    public static String[] getBin() {
        return new String[]{"0".repeat(32)};
    }
}
