/*
 * Builds the engine configuration for a ReLU-style task. The funcName parameter selects a Prelu or
 * Relu routine driver. A shared helper then turns that driver, the input and output mantissa
 * descriptors and two SDMA engines into one command. calcDfmIn1SdspDfmOut1 assembles the same kind
 * of command step by step: a routine config that gets DFM addresses, input and output AGU copies,
 * and optional unsigned-to-signed conversions. It attaches the result to the box it is given.
 */
package engineTask.sdspV2;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;
import cfgModel.SizeConstrainEtdBox;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import drivers.sdspV2.sdspa.PreluDriver;
import drivers.sdspV2.sdspa.ReluDriver;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.ReluTdb;

import engineTask.sdspV2.services.EtdEnginesConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV2.sdma.AguCopy;
import routine.sdspV2.sdma.DataManip;

import utils.RoutineDriver;

public class ReluEtd extends SizeConstrainEtdBox<ReluTdb> {

    public ReluEtd(ReluTdb tdb) {
        super(tdb, 1);
    }

    @Override
    public EtdConfigSet getConfiguration() {
        setEtdName("ReluTdb");

        EtensorDescriptor ifmap = getPortData(getInPortName(0));
        EtensorDescriptor ofmap = getPortData(getOutPortName());
        String funcName = getParamData(ReluTdb.funcName).toString();
        RoutineDriver driver = null;
        switch (funcName) {
            case "Prelu":
                // Prelu is chosen only when both input and output mantissas are signed.
                if (!ifmap.getMant().getUnsigned() && !ofmap.getMant().getUnsigned()) {
                    driver = new PreluDriver();
                    break;
                } else {
                    // This threshold is written into this box's parameters before control falls
                    // into the Relu case, so the Relu config reads 0xFFFF.
                    setParamData(ReluTdb.reluThHigh,0xFFFF);
                }
                // no break! in case input is unsigned than relu is used - since negative alpha would always result in negative alpha
            case "Relu":
                driver = new ReluDriver();
                break;
            default:
                assert false : "FuncName not configured correctly";
        }

        // Engine 1 carries the input and engine 0 carries the output, the same mapping
        // calcDfmIn1SdspDfmOut1 uses.
        IEngines sdmaEngInput = getEng(1);
        IEngines sdmaEngOutput = getEng(0);

        Command command = EtdEnginesConfig.DfmIn1SdspDfmOut1(this, sdmaEngInput, sdmaEngOutput, ifmap.getMant(), ofmap.getMant(), driver);
        addNewCommand(command);
        // Returns every command added to this box so far, including the one just appended.
        return getFinalEtdConfigList();
    }

    public void calcDfmIn1SdspDfmOut1(EtdBox tdb, TensorDescriptor tIn, TensorDescriptor tOut, boolean isOfmapUInsigne2Sign, RoutineDriver driver) {
        IEngines sdmaEngInput = getEng(1);
        IEngines sdmaEngOutput = getEng(0);
        Command command = new Command();

        //sdsp config

        Map<String, Integer> memParams = new LinkedHashMap<>();
        // The DFM addresses come from each engine's source and sink capability and go under the
        // names the routine config reads.
        memParams.put("input0", getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
        memParams.put("output0", getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK));

        command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));

        //in dfm copy
        Integer inBase = getFlnMemOptInfoBase(tIn);
        // The input is copied from its global base into DFM, with an AGU pattern taken from tIn.
        AguCopy inDfmCp = new AguCopy(tIn, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
        inDfmCp.setBaseGlobalRef(inBase);
        inDfmCp.SetAgu(tIn);
        command.add(inDfmCp.setGetConfigListParamsAndDefaults(sdmaEngInput));

        // The DFM input address is split into high and low parts, and the sink AGU gets tIn's
        // total element count as its length.
        Tuple2<Integer, Integer> inDfmBase = getDfmAddrHigLow(memParams.get("input0"));
        //defaults
        AguCopy inSnk = new AguCopy(inDfmBase.first, inDfmBase.second, tIn.getShape().getTotalSize(), SdmaModuls.AGU_SNK);
        command.add(inSnk.setGetConfigListParamsDfm(sdmaEngInput));

        //out dfm copy
        Integer outBase = getFlnMemOptInfoBase(tOut);
        // The output side mirrors the input with the modules swapped: the DFM copy is the sink and
        // the DFM reader is the source.
        AguCopy outDfmCp = new AguCopy(tOut, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
        outDfmCp.setBaseGlobalRef(outBase);
        outDfmCp.SetAgu(tOut);
        command.add(outDfmCp.setGetConfigListParamsAndDefaults(sdmaEngOutput));

        Tuple2<Integer, Integer> outDfmBase = getDfmAddrHigLow(memParams.get("output0"));
        AguCopy outSnk = new AguCopy(outDfmBase.first, outDfmBase.second, tOut.getShape().getTotalSize(), SdmaModuls.AGU_SRC);
        command.add(outSnk.setGetConfigListParamsDfm(sdmaEngOutput));

        //arith commands
        if (tIn.getUnsigned() && !isOfmapUInsigne2Sign) {
            command.add(DataManip.getUnsigne2SignCfg(tIn, sdmaEngInput));
        }
        if (!tOut.getUnsigned() && isOfmapUInsigne2Sign) {
            command.add(DataManip.getUnsigne2SignCfg(tOut, sdmaEngOutput));
        }
        // The command goes to the tdb argument, not to this box.
        tdb.addNewCommand(command);
    }

}
