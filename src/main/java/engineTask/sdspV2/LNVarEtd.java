/*
 * Configures the LNVar driver from an input tensor and the mu tensor. Engines 0 and 1 each stream
 * the same permuted input mantissa into DFM, mu is read by its DSPA address, and the driver writes
 * four outputs at consecutive addresses from the output base. getMuIO stores loopSize and C as
 * parameters before building the driver config from the box's ports and parameters. It then queues
 * both DFM input commands in one command.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdConfigSet;
import cfgModel.SizeConstrainEtdBox;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;

import drivers.sdspV2.sdspa.LNVarDriver;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.VarTdb;

import engineTask.sdspV2.services.EtdEnginesConfig;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV2.sdma.AguCopy;

public class LNVarEtd extends SizeConstrainEtdBox {

    public LNVarEtd(VarTdb varTdb) {
		super(varTdb);
    	setInputsAndOutpusNames(1);
	}

	@Override
	protected void setInputsAndOutpusNames(int nofInputs) {
		// Two inputs are named, the tensor and mu, plus one output.
		inPortNames = Arrays.asList("input","mu");
		outPortNames = List.of("output");
	}
    
	@Override
	public EtdConfigSet getConfiguration() {
		
	    EtensorDescriptor ifmap = (EtensorDescriptor) getPortData(VarTdb.ifmapPort);
	    EtensorDescriptor mu = (EtensorDescriptor) getPortData(VarTdb.muInputPort);
	    EtensorDescriptor ofmap = (EtensorDescriptor) getPortData(VarTdb.outputPort);
	    getMuIO(ifmap,mu,ofmap);
	    return getFinalEtdConfigList();
	}
	
	public void getMuIO(EtensorDescriptor ifmapPort,EtensorDescriptor mu, EtensorDescriptor ofmap) {
		setEtdName("LNVarTdb");
		LNVarDriver driver = new LNVarDriver();
		Map<String, Integer> memParams = new LinkedHashMap<String, Integer>();
		AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);  //VCHECK engine type parameter arguman olarak gelmeli mi??
		IEngines sdmaEngInput = getEng(0);
		IEngines sdmaEngInput_copy = getEng(1);
		Command command = new Command();
		TensorDescriptor ifmapMantPort = ifmapPort.getMant();
		// C is the size of dimension 1 and loop_size is the total element count; a 2x16x4 input
		// gives C = 16 and loop_size = 128.
		int C= ifmapMantPort.getDimSize(1);
		int loop_size= ifmapMantPort.getShape().getTotalSize();
		TensorDescriptor ifmapMant = ifmapMantPort.permute(Arrays.asList(1, 0, 2));
		
		memParams.put("ifmap",getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
		// A second DFM source streams the same input, so the driver receives it on two engines.
		memParams.put("ifmap_copy",getDfmAddr(sdmaEngInput_copy, EngCapabilities.CopyType.DFM_SRC));
		memParams.put("mu", addrManager.getAddr(mu.getMant()));
		memParams.put("ofmapRR", addrManager.getAddr(ofmap.getMant()));
		// The four output slots sit at base, base+1, base+2 and base+3, in the order RR, RL, LR,
		// LL.
		memParams.put("ofmapRL", addrManager.getAddr(ofmap.getMant()) + 1);
		memParams.put("ofmapLR", addrManager.getAddr(ofmap.getMant()) + 2);
		memParams.put("ofmapLL", addrManager.getAddr(ofmap.getMant()) + 3);

		setParamData("loopSize", loop_size);
      	setParamData("C", C);
      	
		command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams)); 
		
		// The same adjusted pattern is used for both input streams.
		ifmapMant = AguCopy.fixDriverPattern(ifmapMant);
		
		command.add(EtdEnginesConfig.GetDfmInCommand(this, sdmaEngInput, ifmapMant));
		command.add(EtdEnginesConfig.GetDfmInCommand(this, sdmaEngInput_copy, ifmapMant));
		addNewCommand(command);
	}
}
