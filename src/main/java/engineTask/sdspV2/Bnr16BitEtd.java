/*
 * Builds one command that runs a 16-bit batch-norm routine addressed in DSPA space. It reads the
 * input, output, gamma and beta port tensors and resolves the gamma and beta mantissa and exponent
 * addresses. Two copy engines stream the input in and a third streams the output out. The routine
 * config is generated first from the driver, port map, parameters and memory map. The two input
 * copy commands and the output copy command follow, and the whole command is registered before the
 * final list is returned.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;

import drivers.sdspV2.sdspa.Bnr16BitDriver;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.BatchNormTdb;

import engineTask.sdspV2.services.EtdEnginesConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV2.sdma.AguCopy;

public class Bnr16BitEtd extends EtdBox {
    public Bnr16BitEtd(BatchNormTdb batchNormTdb) {
        super(batchNormTdb);
    }

    @Override
    public EtdConfigSet getConfiguration() {

        EtensorDescriptor inputPort = (EtensorDescriptor) getPortData("input");
        EtensorDescriptor outputPort = (EtensorDescriptor) getPortData("output");
        EtensorDescriptor gammaPort = (EtensorDescriptor) getPortData("gamma");
        EtensorDescriptor betaPort  = (EtensorDescriptor) getPortData("beta");

        AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

        boolean isOutUnsigned = outputPort.getMant().getUnsigned();
        // A zero threshold on an unsigned output is replaced by 32767, the largest signed 16-bit
        // value; signed outputs keep whatever value was given, including 0.
        int reluThHigh = getParamData("reluThr").getInt();
        if(isOutUnsigned && reluThHigh == 0)
            reluThHigh = 32767;

        int ofExp = getParamData("ofmapExp").getInt();
        int ifExp = getParamData("ifmapExp").getInt();

        setEtdName("BatchNormTdb");
        Bnr16BitDriver driver = new Bnr16BitDriver();
        Map<String, EtensorDescriptor> portData = getPortData();

        // Engine slots are fixed by position: slot 0 writes the output and slots 1 and 2 read the
        // two input parts. The same objects supply both the DFM addresses in memParams and the
        // copy commands below, so the two must stay paired.
        IEngines sdmaEngInput0 = this.getEng(1);
        IEngines sdmaEngInput1 = this.getEng(2);
        IEngines sdmaEngOutput = this.getEng(0);

        Command command = new Command();

        // LinkedHashMap keeps insertion order, so the adapter receives the memory entries in the
        // order they are put here.
        Map<String, Integer> memParams = new LinkedHashMap<>();
        memParams.put("input0",  this.getDfmAddr(sdmaEngInput0, EngCapabilities.CopyType.DFM_SRC));
        memParams.put("input1",  this.getDfmAddr(sdmaEngInput1, EngCapabilities.CopyType.DFM_SRC));
        memParams.put("beta",    addrManagerSdspa.getAddr(betaPort.getMant()));
        memParams.put("betaExp", addrManagerSdspa.getAddr(betaPort.getExp() ));

        memParams.put("alpha",    addrManagerSdspa.getAddr(gammaPort.getMant()));
        memParams.put("alphaExp", addrManagerSdspa.getAddr(gammaPort.getExp() ));

        memParams.put("output",  this.getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK));

        // These must be stored before getParamData() is handed to the adapter, so the routine
        // config sees the exponents and the possibly replaced ReLU threshold.
        setParamData("InExp", ifExp);
        setParamData("outExp", ofExp);
        setParamData("reluThr", reluThHigh);
        command.add(RoutineAdapter.getConfig(driver, portData, this.getParamData(), memParams));

        // Engine slot 1 takes every second channel of dimension 1, starting at 0, and gets (C+1)/2
        // of them; for example C=5 gives channels 0, 2 and 4.
        TensorDescriptor ifmapPort0= inputPort.getMant().getSlice(1, 0, 2, (inputPort.getMant().getDimSize(1)+1)/2);
        TensorDescriptor ifmapMant0 = AguCopy.fixDriverPattern(ifmapPort0);
        command.add(EtdEnginesConfig.GetDfmInCommand(this, sdmaEngInput0, ifmapMant0));

        // With a single channel the odd slice would have 1/2 = 0 elements, so engine slot 2 is
        // given the same channel 0 slice as engine slot 1.
        if( inputPort.getMant().getDimSize(1) == 1) // only 1 channel
        {
            TensorDescriptor ifmapPort1= inputPort.getMant().getSlice(1, 0, 2, (inputPort.getMant().getDimSize(1)+1)/2);
            TensorDescriptor ifmapMant1 = AguCopy.fixDriverPattern(ifmapPort1);
            command.add(EtdEnginesConfig.GetDfmInCommand(this, sdmaEngInput1, ifmapMant1));
        }
        else {
            // Otherwise engine slot 2 takes the odd channels, C/2 of them; for example C=5 gives
            // channels 1 and 3.
            TensorDescriptor ifmapPort1= inputPort.getMant().getSlice(1, 1, 2, inputPort.getMant().getDimSize(1)/2);
            TensorDescriptor ifmapMant1 = AguCopy.fixDriverPattern(ifmapPort1);
            command.add(EtdEnginesConfig.GetDfmInCommand(this, sdmaEngInput1, ifmapMant1));
        }

        // The whole output mantissa goes out through engine slot 0, passed through
        // fixDriverPattern in the same way as the inputs.
        TensorDescriptor ofmapPort= outputPort.getMant();
        TensorDescriptor ofmapMant = AguCopy.fixDriverPattern(ofmapPort);
        command.add(EtdEnginesConfig.GetDfmOutCommand(this, sdmaEngOutput, ofmapMant));

        addNewCommand(command);

        return getFinalEtdConfigList();

    }
}
