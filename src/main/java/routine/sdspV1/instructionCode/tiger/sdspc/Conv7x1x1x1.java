// Placeholder for the DSP assembler's output (the routine image is not in this code base).
package routine.sdspV1.instructionCode.tiger.sdspc;

public final class Conv7x1x1x1 {
    public static String[] getBin() {
        return new String[]{"0".repeat(32)};
    }
}
