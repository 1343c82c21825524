// Placeholder for the DSP assembler's output (the routine image is not in this code base).
package routine.sdspV2.instructionCode.lynx.sdspa;

public final class ArgMax1D {
    public static String[] getDataBin() {
        return new String[]{"0".repeat(512)};
    }
    public static String[] getMaskBin() {
        return new String[]{"0".repeat(512)};
    }
}
