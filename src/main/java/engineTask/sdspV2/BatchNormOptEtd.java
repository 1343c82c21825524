package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;

import drivers.sdspV2.sdspa.BatchNormOptDriver;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.BatchNormOptTdb;

import engineTask.sdspV2.services.EtdEnginesConfig;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import routine.acml.RoutineAdapter;

/**
 * Builds one batch-normalization command. It takes five DMA engines in slots 0 to 4: input, gamma,
 * beta, the stacked multiply/beta shift, and output. The command holds the driver configuration,
 * the input and output copies, and broadcast copies of gamma, beta and the stacked shift tensor.
 */
public class BatchNormOptEtd extends EtdBox {

    public BatchNormOptEtd(BatchNormOptTdb batchNormOptTdb) {
        super(batchNormOptTdb);
    }

    public EtdConfigSet getConfiguration() {

        // Basic information
        setEtdName("BatchNormOpt");

        AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        // Get Engines
        IEngines sdmaEngIn =        getEng(0);
        IEngines sdmaEngGamma =     getEng(1);
        IEngines sdmaEngBeta =      getEng(2);
        IEngines sdmaEngMulAndBetaShift =      getEng(3);
        IEngines sdmaEngOut =       getEng(4);

        Command command = new Command();

        // Driver
        BatchNormOptDriver driver = new BatchNormOptDriver();

        // Ports
        EtensorDescriptor ifmap = (EtensorDescriptor) this.getPortData("input");
        EtensorDescriptor gamma = (EtensorDescriptor) this.getPortData("gamma");
        EtensorDescriptor beta = (EtensorDescriptor) this.getPortData("beta");
        EtensorDescriptor betaShift = (EtensorDescriptor) this.getPortData("betaShift");
        EtensorDescriptor shiftAfterMul = (EtensorDescriptor) this.getPortData("mulShift");
        EtensorDescriptor shiftAfterAdd = (EtensorDescriptor) this.getPortData("ststMlShift");
        EtensorDescriptor ofmap = (EtensorDescriptor) this.getPortData("output");

        // Create params
        EtensorDescriptor mulAndBetaShift = EtensorDescriptor.stack(shiftAfterMul, betaShift, true);
        // The stacked tensor is put in the port map under "mulAndBetaShift", the same key used in
        // memParams, so the driver call sees both its data and its base address.
        Map<String, EtensorDescriptor> portData = this.getPortData();
        portData.put("mulAndBetaShift", mulAndBetaShift);

        // DFM Base Addresses
        int ifmapBase = getDfmAddr(sdmaEngIn, EngCapabilities.CopyType.DFM_SRC);
        int gammaBase = getDfmAddr(sdmaEngGamma, EngCapabilities.CopyType.DFM_SRC);
        int betaBase = getDfmAddr(sdmaEngBeta, EngCapabilities.CopyType.DFM_SRC);
        int mulAndBetaShiftBase = getDfmAddr(sdmaEngMulAndBetaShift, EngCapabilities.CopyType.DFM_SRC);
        // The post-add shift is addressed directly in the DSPA address space rather than through a
        // DFM engine. This matches the isDfmStstMlShift flag being set to 0 just before the driver
        // config is built.
        int shiftAfterAddBase = addrManagerSdspa.getAddr(shiftAfterAdd.getMant());
        int ofmapBase = getDfmAddr(sdmaEngOut, EngCapabilities.CopyType.DFM_SNK);

        Map<String, Integer> memParams = new LinkedHashMap<>();
        memParams.put("input", ifmapBase);
        memParams.put("gamma", gammaBase);
        memParams.put("beta", betaBase);
        memParams.put("mulAndBetaShift", mulAndBetaShiftBase);
        memParams.put("ststMlShift", shiftAfterAddBase);
        memParams.put("output", ofmapBase);

        setParamData("isDfmStstMlShift", 0);

        command.add(RoutineAdapter.getConfig(driver, portData, getParamData(), memParams));

        Map<EtensorDescriptor, IEngines> desc2Eng = new HashMap<EtensorDescriptor, IEngines>();
        desc2Eng.put(gamma, sdmaEngGamma);
        desc2Eng.put(beta, sdmaEngBeta);

       command.add(EtdEnginesConfig.GetDfmInCommand(this, sdmaEngIn, ifmap.getMant()));
       command.add(EtdEnginesConfig.GetDfmOutCommand(this, sdmaEngOut, ofmap.getMant()));

        // Gamma and beta are each broadcast against the input mantissa on their own engine, with
        // the same final argument of 1.
        for (Map.Entry<EtensorDescriptor, IEngines> descAndEng: desc2Eng.entrySet()) {
            EtensorDescriptor desc = descAndEng.getKey();
            IEngines sdmaEng = descAndEng.getValue();
            command.add(EtdEnginesConfig.GetDfmInBroadcastCommand(this, sdmaEng, desc.getMant(), ifmap.getMant(), 1));
        }

        // The stacked shift tensor was built by stacking two tensors. Its broadcast reference is
        // built the same way from the input twice, so the two stacked shapes correspond.
        TensorDescriptor refDesc = EtensorDescriptor.stack(ifmap, ifmap, true).getMant();

        command.add(EtdEnginesConfig.GetDfmInBroadcastCommand(this, sdmaEngMulAndBetaShift, mulAndBetaShift.getMant(), refDesc, 1));

       addNewCommand(command);

       return getFinalEtdConfigList();
    }
}
