/*
 * Configures the OneDivX driver on the DSPA engine, with its output split into mantissa and
 * exponent tensors. Base addresses for the input, LUT and both outputs are collected in an ordered
 * map, and loop parameters are written into the parameter data. RoutineAdapter.getConfig then
 * combines the driver, ports, parameters and addresses into one command.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;

import drivers.sdspV1.sdspa.OneDivXDriver;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.boxes.OneDivXOutFloatTdb;

import java.util.LinkedHashMap;
import java.util.Map;

import routine.acml.RoutineAdapter;

public class OneDivXOutFloatEtd extends EtdBox{

	public OneDivXOutFloatEtd(OneDivXOutFloatTdb tdb) {
		super(tdb);
	}

	@Override
	public EtdConfigSet getConfiguration() {
		setEtdName("OneDivXOutFloat");
		EtensorDescriptor ifmap = (EtensorDescriptor)getPortData(OneDivXOutFloatTdb.inputPort);
		EtensorDescriptor lut = (EtensorDescriptor)getPortData(OneDivXOutFloatTdb.lutPort);
		EtensorDescriptor ofmap = (EtensorDescriptor)getPortData(OneDivXOutFloatTdb.outputPort);
		
		OneDivXDriver driver = new OneDivXDriver();
		

		AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

		int ifmapBase = addrManagerSdspa.getAddr(ifmap.getMant());
		int lutBase = addrManagerSdspa.getAddr(lut.getMant());
		int ofmapMantbase = addrManagerSdspa.getAddr(ofmap.getMant());
		int ofmapExpbase = addrManagerSdspa.getAddr(ofmap.getExp());

		Command command = new Command();
		
		// LinkedHashMap keeps these address entries in insertion order when they are handed to the
		// adapter.
		Map<String, Integer> memParams = new LinkedHashMap<>();
		memParams.put("input",ifmapBase);
		// The second input address is one element past the base. Combined with ifmapInc 2 and a
		// half-size loop, the two addresses cover alternate elements, so 10 elements give loopSize
		// 5, and an odd count drops its last element from the loop count.
		memParams.put("ifmapPort1",ifmapBase+1);
		memParams.put("lut",lutBase);
		memParams.put("output",ofmapMantbase);
		memParams.put("ofmapExpPort",ofmapExpbase);
		
		// These values must be set before getParamData() is read on the getConfig call below.
		setParamData("loopSize", ifmap.getMant().getShape().getTotalSize()/2);
		setParamData("ifmapInc", 2);
		
		command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
		addNewCommand(command);
		
		
        return getFinalEtdConfigList();
	}
}
