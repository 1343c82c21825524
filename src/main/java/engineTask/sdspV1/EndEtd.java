/*
 * Emits the closing commands of a flow: a profile-stop command, then one breakpoint command per
 * end. When FLN cycle profiling is on, the first command is the counter stop command from
 * Counters; otherwise it is a fresh command built with closing disabled. Each end command enables
 * RMA chaining and writes a breakpoint whose id packs the FLN id and the End type, and that id is
 * also logged.
 */
package engineTask.sdspV1;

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

public class EndEtd extends EtdBox {
    public EndEtd(String tag) {
        super(tag,ProcTypes.CONTROL);
    }
    public EndEtd(EndTdb tdb) {
        super(tdb,ProcTypes.CONTROL);
    }

    @Override
    public EtdConfigSet getConfiguration() {
        setEtdInfo("EndTdb->EndEtd");
        boolean closeCommand = CyclesProfile.isFlnCyclesProfile();
        Command command = new Command(closeCommand);
        if (CyclesProfile.isFlnCyclesProfile()) {
            command = Counters.getStopComnd();
        }

        ConfigList cfgList = getUniqIdCfg(HwIdAllocation.ProfileStopCountersHwId.getValue(), "");
        command.add(cfgList);
        addNewCommand(command);

        // one RMA command with a breakpoint for each end
        Logger logger = Logger.getInstance();
        // With zero ends, only the profile-stop command is emitted.
        for (int k = 0 ; k < getnEnd() ; k++) {
            // RmaCfg
            ControlCfg nullcmnd = new ControlCfg(ProcTypes.CONTROL);
            nullcmnd.set(ControlRegsE.RMA_CFG, CfgConst.CHAIN_ENABLE_ONLY);

            Command commandEnd = new Command();
            // On the LYNX system, end commands are left open.
            if (HwDescApi.getInstance().getCrSystem() == HwDescSystems.LYNX) {
                commandEnd.closeCmnd = false;
            }
            commandEnd.add(nullcmnd.getConfigList());
            ConfigList cfgListEnd = new ConfigList(EngCapabilities.EngineType.CONTROL);
            // The low 8 bits of the FLN id go in bits 8-15 and the End type value in the low bits,
            // so FLN id 0x103 gives 0x300 OR the type value.
            int hwId = ((0xff & (getFlnId() ) ) << 8) | EtdType.EndTdb.getValue();
            cfgListEnd.add(HwDescApi.getInstance().getAddrManagerApi().getBreakPoint(), "BREAKPOINT", hwId);
            logger.addHwId(hwId , "FLN[" + getFlnId() + "], EndEtd");
            commandEnd.add(cfgListEnd);
            addNewCommand(commandEnd);
        }


        return getFinalEtdConfigList();
    }


}
