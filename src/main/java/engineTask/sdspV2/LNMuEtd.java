/*
 * Configures the LNMu driver for one input and one output. getConfiguration reads the two port
 * tensors, and getMuIO streams the input mantissa through engine 0 while the driver writes to two
 * consecutive output addresses. Loop size and C are stored as box parameters before the driver
 * config is built, because that config is drawn from getParamData.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdConfigSet;
import cfgModel.SizeConstrainEtdBox;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;

import drivers.sdspV2.sdspa.LNMuDriver;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.MuTdb;

import engineTask.sdspV2.services.EtdEnginesConfig;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV2.sdma.AguCopy;

public class LNMuEtd extends SizeConstrainEtdBox {

    public LNMuEtd(MuTdb muTdb) {
		super(muTdb);
    	setInputsAndOutpusNames(1);
	}

	@Override
	protected void setInputsAndOutpusNames(int nofInputs) {
		// The port names are fixed to one input and one output, whatever nofInputs is.
		inPortNames = List.of("input");
		outPortNames = List.of("output");
	}
    
	@Override
	public EtdConfigSet getConfiguration() {
		
	    EtensorDescriptor ifmap = (EtensorDescriptor) getPortData(MuTdb.inputPort);
	    EtensorDescriptor ofmap = (EtensorDescriptor) getPortData(MuTdb.outputPort);
	    getMuIO(ifmap,ofmap);
	    return getFinalEtdConfigList();
	}
	
	public void getMuIO(EtensorDescriptor ifmapPort, EtensorDescriptor ofmap) {
		setEtdName("LNMuTdb");
		LNMuDriver driver = new LNMuDriver();
		Map<String, Integer> memParams = new LinkedHashMap<String, Integer>();
		AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);  //VCHECK engine type parameter arguman olarak gelmeli mi??
		IEngines sdmaEngInput = getEng(0);
		Command command = new Command();
		TensorDescriptor ifmapMantPort = ifmapPort.getMant();
		// C is the size of dimension 1 and loop_size is the element count; a 4x8x2 input gives C =
		// 8 and loop_size = 64.
		int C= ifmapMantPort.getDimSize(1);
		int loop_size= ifmapMantPort.getShape().getTotalSize();
		// Swapping the first two dimensions makes the DFM stream the input with dimension 1
		// outermost.
		TensorDescriptor ifmapMant = ifmapMantPort.permute(Arrays.asList(1, 0, 2));
		
		memParams.put("input",getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
		memParams.put("output0", addrManager.getAddr(ofmap.getMant()));
		// The second output slot is the address right after the first.
		memParams.put("output1", addrManager.getAddr(ofmap.getMant()) + 1);

		setParamData("loopSize", loop_size);
      	setParamData("C", C);
      	
		command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams)); 
		
		// The pattern is adjusted after the driver config is built and is used only by the DFM
		// input command.
		ifmapMant = AguCopy.fixDriverPattern(ifmapMant);
		
		command.add(EtdEnginesConfig.GetDfmInCommand(this, sdmaEngInput, ifmapMant));
		addNewCommand(command);
	}
}
