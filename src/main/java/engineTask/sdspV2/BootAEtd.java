/*
 * Returns the configuration list for the sdspa boot_code routine, produced by RoutineAdapter.
 */
package engineTask.sdspV2;

import cfgModel.ConfigList;

import routine.acml.RoutineAdapter;
import routine.sdspV2.api.sdspa.boot_code;

public class BootAEtd {
    public static ConfigList getCfgList() {
        boot_code bootCode = new boot_code();
        return RoutineAdapter.getConfigList(bootCode);
    }
}
