/*
 * Returns the configuration list for the sdspc boot_code routine, produced by RoutineAdapter.
 */
package engineTask.sdspV2;

import cfgModel.ConfigList;

import routine.acml.RoutineAdapter;
import routine.sdspV2.api.sdspc.boot_code;

public class BootCEtd {
    public static ConfigList getCfgList() {
        boot_code bootCode = new boot_code();
        return RoutineAdapter.getConfigList(bootCode);
    }
}
