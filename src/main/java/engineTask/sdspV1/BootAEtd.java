/*
 * Builds the config list of the SDSPA boot_code routine through RoutineAdapter, with no parameters
 * set.
 */
package engineTask.sdspV1;

import cfgModel.ConfigList;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.boot_code;

public class BootAEtd
{
    public static ConfigList getCfgList ()
    {
        boot_code routine = new boot_code ( );

        return RoutineAdapter.getConfigList ( routine );
    }

}
