/*
 * Supplies a start procedure that is an empty configuration list for the control engine type.
 */
package engineTask.sdspV2;

import cfgModel.ConfigList;

import controlResources.common.EngCapabilities;

public class RestartValLynx {

    public static ConfigList getCmndStartProcedure() {
        ConfigList cfgList = new ConfigList(EngCapabilities.EngineType.CONTROL);
        // return empty list
        return cfgList;
    }
}
