/*
 * Configures an elementwise ReLU or PReLU on the DSPA engine. The driver is chosen from the
 * funcName parameter and the signedness of the tensors. One input and one output DMA engine are
 * wired to it through EtdEnginesConfig, and a signedness conversion is added on whichever side
 * needs one. A static helper builds the same input-routine-output chain for any box and driver.
 */
package engineTask.sdspV1;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;
import cfgModel.SizeConstrainEtdBox;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import drivers.sdspV1.sdspa.PreluDriver;
import drivers.sdspV1.sdspa.ReluDriver;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.ReluTdb;

import engineTask.sdspV1.services.EtdEnginesConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV1.sdma.AguCopy;
import routine.sdspV1.sdma.DataManip;

import utils.RoutineDriver;

public class ReluEtd extends SizeConstrainEtdBox {

    public ReluEtd(ReluTdb reluTdb) {
        super(reluTdb, 1);
    }

    @Override
    public EtdConfigSet getConfiguration() {
        setEtdName("ReluTdb");

        //IO
        EtensorDescriptor ifmap = (EtensorDescriptor) getPortData(getInPortName(0));
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData(getOutPortName());
        boolean isOfmapUnsigned = ofmap.getMant().getUnsigned();

        //routine
        RoutineDriver driver=null;
        // Only "Prelu" and "Relu" are handled; any other name leaves the driver null.
        String funcName = getParamData(ReluTdb.funcName).toString();
        boolean isOfmapUInsigne2Sign=false;

        switch (funcName) {
            case "Prelu":
                // PReLU is used only when both tensors are signed; otherwise the driver falls back
                // to ReLU with the upper threshold set to 0xffff.
                if (!ifmap.getMant().getUnsigned() && !ofmap.getMant().getUnsigned()) {
                  driver = new PreluDriver();
                  } else {
                  setParamData(ReluTdb.reluThHigh, 0xffff);
                  driver = new ReluDriver();
                }
                break;
            case "Relu":
                driver = new ReluDriver();
                break;

            default:
                assert false: "FuncName not configured correctly";
                break;
        }

        IEngines sdmaEngInput = getEng(1);
        IEngines sdmaEngOutput = getEng(0);

        // Engine 1 is the input and engine 0 the output, matching the helper below.
        Command command = EtdEnginesConfig.DfmIn1SdspDfmOut1(this,  sdmaEngInput, sdmaEngOutput, ifmap.getMant(), ofmap.getMant(), driver);

        //data manip
        if (ifmap.getMant().getUnsigned() && !isOfmapUnsigned)
            command.add(DataManip.getUnsigne2SignCfg(ifmap.getMant(), sdmaEngInput));
        // Signed input with unsigned output converts on the output engine using the ofmap
        // descriptor.
        if (!ifmap.getMant().getUnsigned() && isOfmapUnsigned)
            command.add(DataManip.getUnsigne2SignCfg(ofmap.getMant(), sdmaEngOutput));

        //join
        addNewCommand(command);

        return getFinalEtdConfigList();
    }

    /**
     * Builds the routine, an input copy, an optional signedness conversion on the input, and an
     * output copy, then adds them to the given box as one command.
     */
    public static void calcDfmIn1SdspDfmOut1(EtdBox box, TensorDescriptor tIn, TensorDescriptor tOut, RoutineDriver driver, boolean isOfmapUInsigne2Sign){
        IEngines sdmaEngInput = getEng(1);
        IEngines sdmaEngOutput = getEng(0);

        //routine
        Command command = new Command();
        Map<String, Integer> memParams = new LinkedHashMap<>();
        // The memParams keys are the driver's own port names, so any driver with one input and one
        // output fits.
        memParams.put(driver.getInPortName(0), box.getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
        memParams.put(driver.getOutPortName(0), box.getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK));
        command.add(RoutineAdapter.getConfig(driver, box.getPortData(), box.getParamData(), memParams));

        //DMA in->sdspa
        command.add(AguCopy.getAguCopyCfg(tIn, SdmaModuls.AGU_SRC,
                EngCapabilities.CopyType.DFM_SRC,
                sdmaEngInput, true, false));
        //data manip
        if (isOfmapUInsigne2Sign)
            command.add(DataManip.getUnsigne2SignCfg(tIn, sdmaEngInput));

        //DMA sdspa->out
        command.add(AguCopy.getAguCopyCfg(tOut, SdmaModuls.AGU_SNK,
                EngCapabilities.CopyType.DFM_SNK,
                sdmaEngOutput, true, false));

        //join
        box.addNewCommand(command);
    }
}
