// Placeholder for the DSP assembler's output (the routine image is not in this code base).
package routine.sdspV2.instructionCode.lynx.sdspa;

public final class boot_code {
    public static String[] getBin() {
        return new String[]{"0".repeat(512)};
    }
}
