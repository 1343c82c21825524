/*
 * Builds the config list of the SDSPC boot_code routine through RoutineAdapter, with no parameters
 * set.
 */
package engineTask.sdspV1;

import cfgModel.ConfigList;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspc.boot_code;

public class BootCEtd
{
    public static ConfigList getCfgList ()
    {
        boot_code routine = new boot_code ( );

        return RoutineAdapter.getConfigList ( routine );
    }

}
