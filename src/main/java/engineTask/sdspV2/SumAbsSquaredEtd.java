/*
 * Builds the configuration for a task with one input streamed in by a copy engine and two outputs
 * addressed directly in DSPA memory. The constructor sets the port base names. getConfiguration
 * then reads ports by indexed names, maps the input's DFM source address and both outputs' DSPA
 * addresses, and adds the routine config followed by the input copy command to one Command.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdConfigSet;
import cfgModel.SizeConstrainEtdBox;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;

import drivers.sdspV2.sdspa.SumOfSqrDriver;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.boxes.SumAbsSquaredTdb;

import engineTask.sdspV2.services.EtdEnginesConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import routine.acml.RoutineAdapter;

public class SumAbsSquaredEtd extends SizeConstrainEtdBox {


    public SumAbsSquaredEtd(SumAbsSquaredTdb tdb) {
        super(tdb);
        int nofInput = 1;
        setInputsAndOutpusNames(nofInput);
    }

    /**
     * nofInputs is not used: the port lists are always a single "input" and a single "output" base
     * name.
     */
    @Override
    protected void setInputsAndOutpusNames(int nofInputs) {
        inPortNames = List.of("input");
        outPortNames = List.of("output");
    }

    @Override
    public EtdConfigSet getConfiguration() {
        setEtdName("SumAbsSquaredTdb");

        // Ports are fetched by indexed names. Both output tensors, output0 and output1, are read
        // even though only one output base name is set.
        EtensorDescriptor ifmap = (EtensorDescriptor) getPortData("input0");
        EtensorDescriptor ofmap0 = (EtensorDescriptor) getPortData("output0");
        EtensorDescriptor ofmap1 = (EtensorDescriptor) getPortData("output1");

        SumOfSqrDriver driver = new SumOfSqrDriver();
        AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        Map<String, Integer> memParams = new LinkedHashMap<>();

        // Only engine 0 is used, as the input copy source. The outputs get no copy command; their
        // DSPA addresses go straight into memParams.
        IEngines sdmaEngInput = getEng(0);

        Command command = new Command();

        memParams.put("input0", getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
        memParams.put("output0", addrManagerSdspa.getAddr(ofmap0.getMant()));
        memParams.put("output1", addrManagerSdspa.getAddr(ofmap1.getMant()));

        // The routine config is added before the input copy command, and both go into the single
        // Command registered below.
        command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
        command.add(EtdEnginesConfig.GetDfmInCommand(this, sdmaEngInput, ifmap.getMant()));
        addNewCommand(command);
        return getFinalEtdConfigList();
    }
}
