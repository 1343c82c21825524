/*
 * Builds the engine configuration for a task that streams an input tensor in through one copy
 * engine and out through a second. In between, a DSPA routine is handed the local addresses of the
 * mu mantissa and of the normFactor mantissa and exponent. getConfiguration reads the port tensors
 * and the two exponent parameters, fills an address map and records extra routine parameters. It
 * then appends the routine config, the input copy and the output copy to a single Command in that
 * order, registers it, and returns the accumulated config list.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;

import drivers.sdspV2.sdspa.LNNormDriver;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.SubAndMulFloatTdb;

import engineTask.sdspV2.services.EtdEnginesConfig;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import routine.acml.RoutineAdapter;

public class SubAndMulFloatEtd extends EtdBox {

    public SubAndMulFloatEtd(SubAndMulFloatTdb tdb) {
        super(tdb);
    }

    /**
     * There are three phases:
     * 0. Extract engines allocated and related resources for easy access
     * 1. Calculation
     * 1.2 Save shapes and extra parameters at the Command Parameters Holder
     * 3. Prepare commands
     */
    @Override
    public EtdConfigSet getConfiguration() {
        // 0. Extract engines allocated and related resources for easy access
        EtensorDescriptor ifmap = (EtensorDescriptor) getPortData(SubAndMulFloatTdb.inputPort);
        EtensorDescriptor mu = (EtensorDescriptor) getPortData(SubAndMulFloatTdb.subArgumentPort);
        EtensorDescriptor normFactor = (EtensorDescriptor) getPortData(SubAndMulFloatTdb.mulArgumentPort);
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData(SubAndMulFloatTdb.outputPort);
        // Resolves DSPA-local addresses for the tensors that no copy engine streams here: the mu
        // mantissa and the normFactor mantissa and exponent.
        AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

        int expOut = getParamData(SubAndMulFloatTdb.outputExpParam).getInt();
        int expIn = getParamData(SubAndMulFloatTdb.inputExpParam).getInt();

        //--------------------------------------------------------------------------------------------------------------
        // 1. Calculation
        setEtdName("SubAndMulFloatTdb");

        LNNormDriver driver = new LNNormDriver();
        // LinkedHashMap keeps the memory parameters in insertion order when they are passed to
        // RoutineAdapter.getConfig.
        Map<String, Integer> memParams = new LinkedHashMap<>();

        // Engine index 1 serves as the input copy engine and index 0 as the output one. The
        // DFM_SRC and DFM_SNK addresses and the copy commands below must use the same pairing.
        IEngines sdmaEngInput = getEng(1);
        IEngines sdmaEngOutput = getEng(0);

        Command command = new Command();

        //--------------------------------------------------------------------------------------------------------------
        // 1.2 Save shapes and extra parameters at the Command Parameters Holder

        memParams.put("input", getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
        memParams.put("mu", addrManagerSdspa.getAddr(mu.getMant()));

        memParams.put("normFactorBase", addrManagerSdspa.getAddr(normFactor.getMant()));
        memParams.put("normFactorExpBase", addrManagerSdspa.getAddr(normFactor.getExp()));

        memParams.put("ofmap", getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK));

        // 1.3 Add all extra parameters to the command parameter dictionary
        setParamData("loopSize", ifmap.getMant().getShape().getTotalSize());
        setParamData("expOut", expOut);
        setParamData("expIn", expIn);
        setParamData("muDimSize", mu.getMant().getShape().getDimSizes(0));

        command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
        //--------------------------------------------------------------------------------------------------------------
        // 3. Prepare commands
        //--------------------------------------------------------------------------------------------------------------

        TensorDescriptor ifmapMant = ifmap.getMant();
        // The permutation keeps axis 0 and swaps axes 1 and 2 of the input mantissa descriptor
        // before the input copy command is built from it.
        List<Integer> shape = Arrays.asList(0, 2, 1);
        ifmapMant = ifmapMant.permute(shape);
        command.add(EtdEnginesConfig.GetDfmInCommand(this, sdmaEngInput, ifmapMant));

        TensorDescriptor ofmapMant = ofmap.getMant();
        // The output descriptor gets the same axis swap, so both copy commands use the permuted
        // layout.
        shape = Arrays.asList(0, 2, 1);
        ofmapMant = ofmapMant.permute(shape);
        command.add(EtdEnginesConfig.GetDfmOutCommand(this, sdmaEngOutput, ofmapMant));
        // All three parts sit in one Command, registered once before getFinalEtdConfigList
        // collects the result.
        addNewCommand(command);

        return getFinalEtdConfigList();
    }
}
