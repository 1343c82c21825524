/*
 * Builds one SCPU command that copies the input port's mantissa tensor to the output port's
 * mantissa tensor. getConfiguration looks up both mantissa addresses for the process given by the
 * "processIdx" parameter, passes them with the port and parameter data to the routine adapter
 * along with an exploration copy driver, and adds the resulting command before returning the
 * accumulated configuration list.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;

import drivers.sdspV2.scpu.ExplorationCopyDriver;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.boxes.CopyEngTdb;

import java.util.LinkedHashMap;
import java.util.Map;

import routine.acml.RoutineAdapter;

/**
 * Configures a copy on the SCPU using the exploration copy driver.<br>
 */
public class CopyScpuEtd extends EtdBox {

	public CopyScpuEtd(CopyEngTdb tdb) {
		super(tdb);
	}

	@Override
	public EtdConfigSet getConfiguration() {
		EtensorDescriptor ifmap = (EtensorDescriptor) getPortData(CopyEngTdb.inPort);
		EtensorDescriptor ofmap = (EtensorDescriptor) getPortData(CopyEngTdb.outPort);


		int processId = getParamData("processIdx").getInt();
		AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.SCPU);
		// A LinkedHashMap keeps the entries in insertion order, so "input" always comes before
		// "output".
		Map<String, Integer> memParams = new LinkedHashMap<>();

		Command command = new Command();

		/* fill memory addresses for the driver */
		ExplorationCopyDriver driver = new ExplorationCopyDriver();
		// Only the mantissa tensors get addresses here; the exponent parts of the ports are not
		// passed to the driver.
		memParams.put("input", addrManager.getAddr(ifmap.getMant(), processId));
		memParams.put("output", addrManager.getAddr(ofmap.getMant(), processId));

		/* configure scpu */
		command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));

		/* add command to etdm */
		addNewCommand(command);

		return getFinalEtdConfigList();

	}
}
