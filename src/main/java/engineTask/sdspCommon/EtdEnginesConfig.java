/*
 * Builds configuration for an ETD box from a RoutineDriver. Sdsp wraps the routine config built
 * from the box's port data, parameter data and memParams into one Command. SdspConfig turns the
 * driver's ASIP register settings into a CONTROL ConfigList keyed by each register's hardware
 * address.
 */
package engineTask.sdspCommon;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.EtdBox;

import configRegs.common.CfgConvRegisters;

import controlResources.common.EngCapabilities;

import hwDescManager.common.HwDescApi;

import java.util.Map;

import routine.acml.RoutineAdapter;

import utils.RoutineDriver;

public class EtdEnginesConfig {

    public static Command Sdsp(EtdBox etdBox, Map<String, Integer> memParams, RoutineDriver driver) {
        Command command = new Command();

        command.add(RoutineAdapter.getConfig(driver
                ,etdBox.getPortData()
                ,etdBox.getParamData()
                , memParams));
          return command;
    }

    public static ConfigList SdspConfig(EtdBox etdBox, Map<String, Integer> memParams, RoutineDriver driver) {
        Map<String, Integer> asipConfiguration = driver.getAsipConfiguration();
        ConfigList cfgList = new ConfigList(EngCapabilities.EngineType.CONTROL);

        for (Map.Entry<String, Integer> cfg :  asipConfiguration.entrySet()) {
            // A key such as "a.b" becomes the constant a_b; a key with no matching
            // CfgConvRegisters constant makes valueOf throw IllegalArgumentException.
            CfgConvRegisters cfgReg = CfgConvRegisters.valueOf(cfg.getKey().replace(".", "_"));
            cfgList.add(HwDescApi.getInstance().getCrSysApi().getRegisterAddress(cfgReg),
                    cfg.getKey(), cfg.getValue());
        }
        return cfgList;
    }

    Map<String, Integer> setMemParams(EtdBox etdBox) {

       return etdBox.getParamData();
    }
}
