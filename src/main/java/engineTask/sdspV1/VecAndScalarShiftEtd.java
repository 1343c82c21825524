/*
 * Configures a vector-and-scalar shift task described by a FloatToFixTdb. The input and shift
 * tensor addresses, taken from the DSPA address space, and the DFM sink address for the result go
 * to a VecAndScalarShiftDriver through RoutineAdapter, together with all port and parameter data.
 * An AGU sink copy then moves the result from DFM to the output tensor. The driver configuration
 * precedes the copy configuration in the single command, which is registered before the final
 * config set is returned.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdConfigSet;
import cfgModel.SizeConstrainEtdBox;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import drivers.sdspV1.sdspa.VecAndScalarShiftDriver;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.boxes.FloatToFixTdb;

import java.util.LinkedHashMap;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV1.sdma.AguCopy;

public class VecAndScalarShiftEtd extends SizeConstrainEtdBox {
    public VecAndScalarShiftEtd(FloatToFixTdb tdb) {
        super(tdb);
        // 1 output
        setInputsAndOutpusNames(1);

    }

    @Override
    public EtdConfigSet getConfiguration() {

        setEtdName("FloatToFixTdb");

        EtensorDescriptor ifmap = (EtensorDescriptor) getPortData("in");
        EtensorDescriptor shift = (EtensorDescriptor) getPortData("shift");
        EtensorDescriptor out = (EtensorDescriptor) getPortData("out");

        VecAndScalarShiftDriver driver = new VecAndScalarShiftDriver();
        AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

        // A LinkedHashMap keeps the address entries in insertion order: in, shift, out.
        Map<String, Integer> memParams = new LinkedHashMap<>();
        IEngines sdmaEngOutput = getEng(0);


        Command command = new Command();

        memParams.put("in", addrManagerSdspa.getAddr(ifmap.getMant()));
        memParams.put("shift", addrManagerSdspa.getAddr(shift.getMant()));
        // The output is written to the DFM sink location of the output engine, not to the output
        // tensor's own address.
        memParams.put("out", getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK));

        command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));

        command.add(AguCopy.getAguCopyCfg(out.getMant(), SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK, sdmaEngOutput, true,false));
        addNewCommand(command);
        // Returns the set that now includes the command added just above.
        return getFinalEtdConfigList();
    }
}
