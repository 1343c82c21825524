/*
 * Holds a single process-wide static flag, false until set, that is read and written through
 * static accessors.
 */
package engineTask.sdspV1;

public class CyclesProfile
{
  private static boolean flnCyclesProfile = false;
  
  public static boolean isFlnCyclesProfile()
  {
    return flnCyclesProfile;
  }

  public static void setFlnCyclesProfile( boolean flnCyclesProfile )
  {
    CyclesProfile.flnCyclesProfile = flnCyclesProfile;
  }
}
