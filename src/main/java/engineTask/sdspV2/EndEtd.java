/*
 * Builds the control engine's end-box configuration: a first command that, under FLN cycles
 * profiling, is the counters stop command, followed by getnEnd() end commands. Each end command
 * pairs a chain-enable-only control config with a breakpoint write whose value encodes the FLN id
 * and end box type, and that id is also registered with the logger. getFinalEtdConfigList then
 * returns what addNewCommand accumulated.
 */
package engineTask.sdspV2;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.ControlCfg;
import cfgModel.Counters;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;
import cfgModel.HwIdAllocation;

import controlResources.common.ControlRegsE;
import controlResources.common.EngCapabilities;

import dsp.common.enums.EtdType;
import dsp.common.enums.ProcTypes;
import dsp.etdmodel.boxes.EndTdb;

import hwDescManager.common.CfgConst;
import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import logger.Logger;

/*
 * This engine is responsible for 'Stop profiling counters' and 'Stop Engine'
 */
public class EndEtd extends EtdBox {

    public EndEtd(String tag) {
        super(tag, ProcTypes.CONTROL);
    }

    public EndEtd(EndTdb tdb) {
        super(tdb, ProcTypes.CONTROL);
    }

    @Override
    public EtdConfigSet getConfiguration() {
        // With FLN cycles profiling the first command is the counters stop command
        boolean closeCommand = CyclesProfile.isFlnCyclesProfile();
        Command command = new Command(closeCommand);
        // On this path the Command built above is replaced by the stop command, and the
        // stop-counters id list below is appended to whichever command results.
        if (CyclesProfile.isFlnCyclesProfile()){
            Command stopCommand = Counters.getStopComnd();
            command = stopCommand;
        }

        ConfigList cfgList = getUniqIdCfg(HwIdAllocation.ProfileStopCountersHwId.getValue(), "");
        command.add(cfgList);

        addNewCommand(command);

        Logger logger = Logger.getInstance();

        // Runs getnEnd() times; with zero, only the first command is produced.
        for (int k = 0; k < getnEnd(); k++ ) {
            // Empty command (with chain_enable only)
            final ControlCfg nullcmnd = new ControlCfg(ProcTypes.CONTROL);
            nullcmnd.set(ControlRegsE.RMA_CFG, CfgConst.CHAIN_ENABLE_ONLY);

            // Single payload command
            final Command commandEnd = new Command();

            // On LYNX, closeCmnd is cleared on each end command.
            if (HwDescApi.getInstance().getCrSystem() == HwDescSystems.LYNX ){
                commandEnd.closeCmnd = false;
            }

            commandEnd.add(nullcmnd.getConfigList());

            // Set elementary config
            final ConfigList cfgListEnd = new ConfigList(EngCapabilities.EngineType.CONTROL);

            // Hw id holds the fln id and the end tdb type
            int hwId = ((0xFF & getFlnId() ) << 8) | EtdType.EndTdb.getValue();
            // Only the low 8 bits of the FLN id are kept and moved to bits 8-15, then the end type
            // value is OR'd in; FLN id 3 gives 0x300 | type, and FLN id 259 maps the same as 3.
            cfgListEnd.add(HwDescApi.getInstance().getAddrManagerApi().getBreakPoint(), "BREAKPOINT", hwId);
            logger.addHwId(hwId, "FLN[" + getFlnId() +  "], EndEtd");

            commandEnd.add(cfgListEnd);

            // Add command
            addNewCommand(commandEnd);
        }
        return getFinalEtdConfigList();
    }


}
