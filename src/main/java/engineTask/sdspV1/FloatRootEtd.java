/*
 * Builds one command for the float root driver. The command takes the DSPA addresses of the input,
 * lut, outMant and outExp ports, keyed by the driver's port names. These addresses go to
 * RoutineAdapter together with the box's port and parameter data. The box exposes a single input
 * named "input0" and one output named "output". The other three ports are looked up by fixed
 * names.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdConfigSet;
import cfgModel.SizeConstrainEtdBox;

import controlResources.common.EngCapabilities;

import drivers.sdspV1.sdspa.FloatRootDriver;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.boxes.TightAndSqrtTdb;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import routine.acml.RoutineAdapter;

public class FloatRootEtd extends SizeConstrainEtdBox {

	public FloatRootEtd(TightAndSqrtTdb tdb) {
		super(tdb);
		setInputsAndOutpusNames(1);
	}

	/**
	 * Ignores nofInputs and always sets one input name and one output name; the constructor calls
	 * it with 1.
	 */
	@Override
	protected void setInputsAndOutpusNames(int nofInputs) {
		inPortNames = List.of("input0");
		outPortNames = List.of("output");
	}

	@Override
	public EtdConfigSet getConfiguration() {
		setEtdName("TightAndSqrtTdb");
		EtensorDescriptor ifmap = (EtensorDescriptor) getPortData(getInPortName(0));
		EtensorDescriptor lut = (EtensorDescriptor) getPortData("lut");
		EtensorDescriptor outMant = (EtensorDescriptor) getPortData("outMant");
		EtensorDescriptor outExp = (EtensorDescriptor) getPortData("outExp");

		FloatRootDriver driver = new FloatRootDriver();
		AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
		// LinkedHashMap keeps the addresses in insertion order: input, outMant, outExp, then lut.
		Map<String, Integer> memParams = new LinkedHashMap<>();
		Command command = new Command();

		memParams.put(driver.variancePort, addrManagerSdspa.getAddr(ifmap.getMant()));
		memParams.put(driver.outMant, addrManagerSdspa.getAddr(outMant.getMant()));
		memParams.put(driver.outExp, addrManagerSdspa.getAddr(outExp.getMant()));
		memParams.put(driver.lutPort, addrManagerSdspa.getAddr(lut.getMant()));

		command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));

		addNewCommand(command);
		return getFinalEtdConfigList();
	}

}
