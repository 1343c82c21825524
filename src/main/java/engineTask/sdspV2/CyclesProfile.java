/*
 * Holds one process-wide static flag, false until set, with a plain getter and setter.
 */
package engineTask.sdspV2;

public class CyclesProfile {

    private static boolean flnCyclesProfile = false;


    public static boolean isFlnCyclesProfile() {
        return flnCyclesProfile;
    }

    public static void setFlnCyclesProfile(boolean flnCyclesProfile) {
        CyclesProfile.flnCyclesProfile = flnCyclesProfile;
    }
}
