/*
 * Configures a sum-of-squares reduction over one input tensor. A SumOfSqrDriver configuration is
 * built from all port and parameter data plus a memory map, then an AGU copy streams the input
 * mantissa into it on the same SDMA engine.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdConfigSet;
import cfgModel.SizeConstrainEtdBox;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import drivers.sdspV1.sdspa.SumOfSqrDriver;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.boxes.SumAbsSquaredTdb;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV1.sdma.AguCopy;

public class SumAbsSquaredEtd extends SizeConstrainEtdBox {

    public SumAbsSquaredEtd(SumAbsSquaredTdb tdb) {
        super(tdb);
        setInputsAndOutpusNames(1);
    }

    @Override
    protected void setInputsAndOutpusNames(int numberIfmaps) {
        // Port names are fixed to one input and one output whatever count is passed.
        this.inPortNames = List.of("input");
        this.outPortNames = List.of("output");
    }

    @Override
    public EtdConfigSet getConfiguration() {
        setEtdName("SumAbsSquaredTdb");
        final var ifmap = (EtensorDescriptor) getPortData("input0");
        final var ofmap = (EtensorDescriptor) getPortData("output0");
        final var driver = new SumOfSqrDriver();
        final var addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        // Keys follow the indexed port names used by the driver; a LinkedHashMap keeps them in
        // insertion order.
        final Map<String, Integer> memParams = new LinkedHashMap<>();
        final IEngines sdmaEngInput = getEng(0);
        final Command command = new Command();
        // The input is read from engine 0's source stream, which the copy below feeds.
        memParams.put("input0", getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
        memParams.put("output0", addrManagerSdspa.getAddr(ofmap.getMant()));
        // The second output sits one address past the first, e.g. a mantissa at 400 gives output0
        // 400 and output1 401.
        memParams.put("output1", addrManagerSdspa.getAddr(ofmap.getMant())+1);
        command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
        // copy
        command.add(AguCopy.getAguCopyCfg(ifmap.getMant(), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC, sdmaEngInput, true, false));
        addNewCommand(command);
        return getFinalEtdConfigList();
    }
}
