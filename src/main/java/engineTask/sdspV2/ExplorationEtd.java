/*
 * Configures an SCPU routine for an exploration box. funcName picks the driver, and the SCPU
 * addresses of the input and output tensors go into a memory-parameter map. RoutineAdapter
 * combines the driver with the box's port data, its params and that map into a single command.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;

import drivers.sdspV2.scpu.ExplorationCopyDriver;
import drivers.sdspV2.scpu.ExplorationSequenceDriver;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.boxes.ExplorationTdb;

import java.util.LinkedHashMap;
import java.util.Map;

import routine.acml.RoutineAdapter;

public class ExplorationEtd extends EtdBox {


    public ExplorationEtd(ExplorationTdb tdb){
        super(tdb);
    }

    @Override
    public EtdConfigSet getConfiguration() {
        final String funcName = getParamData("funcName").getString();
        final EtensorDescriptor ifmap = (EtensorDescriptor) getPortData("input");
        final EtensorDescriptor ofmap = (EtensorDescriptor) getPortData("output");
        final AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.SCPU);
        // LinkedHashMap keeps insertion order, so "input" always comes before "output" when
        // getConfig walks the map.
        final Map<String, Integer> memParams = new LinkedHashMap<>();

        Command command = new Command();

        // Only "copy" and "sequence" are recognised; any other name falls through to the copy
        // driver. A null funcName makes the string switch throw NullPointerException.
        switch (funcName) {
            case "copy":

                // Copy routine configuration [ASIP]
                final ExplorationCopyDriver copyDriver = new ExplorationCopyDriver();
                memParams.put("input", addrManager.getAddr(ifmap.getMant()));
                memParams.put("output", addrManager.getAddr(ofmap.getMant()));

                // Calc command
                command.add(RoutineAdapter.getConfig(copyDriver, this.getPortData(), this.getParamData(), memParams));
                break;
            // This case differs from copy only in the driver; the address map is built the same
            // way.
            case "sequence":

                // Sequence routine configuration [ASIP]
                final ExplorationSequenceDriver sequenceDriver = new ExplorationSequenceDriver();
                memParams.put("input", addrManager.getAddr(ifmap.getMant()));
                memParams.put("output", addrManager.getAddr(ofmap.getMant()));

                // Calc command
                command.add(RoutineAdapter.getConfig(sequenceDriver, this.getPortData(), this.getParamData(), memParams));
                break;
            default:
                // Copy routine configuration [ASIP]
                final ExplorationCopyDriver defaultDriver = new ExplorationCopyDriver();
                memParams.put("input", addrManager.getAddr(ifmap.getMant()));
                memParams.put("output", addrManager.getAddr(ofmap.getMant()));

                // Calc command
                command.add(RoutineAdapter.getConfig(defaultDriver, this.getPortData(), this.getParamData(), memParams));
                break;
        }
        // Exactly one command is added, whichever branch ran.
        addNewCommand(command);
        return getFinalEtdConfigList();
    }
}
