// Placeholder for the DSP assembler's output (the routine images are not in this code base).
package routine.sdspV2.instructionCode.lynx.scpu;

public final class ScpuRoutine {
    /** The SCPU program image of routineName; null for a name that has no SCPU image. */
    public static String[] getDataBin(String routineName) {
        switch (routineName) {
            case "ExplorationCopy":
            case "ExplorationSequence":
                return new String[]{"0".repeat(512)};
            default:
                return null;
        }
    }
}
