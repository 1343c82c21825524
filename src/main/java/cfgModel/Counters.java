package cfgModel;

import controlResources.common.ControlRegsE;

import dsp.common.enums.ProcTypes;

import hwDescManager.common.CfgConst;

/** FLN cycle-profiling counters. */
public class Counters {

    /**
     * A closed command that ends the profiled FLN: a chained CONTROL write, to which the caller
     * adds the ProfileStopCountersHwId breakpoint on which the counters stop.
     */
    public static Command getStopComnd() {
        ControlCfg stop = new ControlCfg(ProcTypes.CONTROL);
        stop.set(ControlRegsE.RMA_CFG, CfgConst.CHAIN_ENABLE_ONLY);
        Command command = new Command(true);
        command.add(stop.getConfigList());
        return command;
    }
}
