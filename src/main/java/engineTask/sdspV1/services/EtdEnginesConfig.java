/*
 * Builds a Command that configures one DSP routine together with the SDMA engines that copy its
 * tensors in from DFM and out to DFM, for one-in/one-out, two-in/one-out and one-in/two-out
 * layouts. Each builder first maps the routine driver's port names to the DFM address that the
 * EtdBox reports for the engine serving that port. It then hands that map, with the box's port and
 * parameter data, to RoutineAdapter to get the routine configuration. After that it appends one
 * AGU copy configuration per tensor. The one-in/one-out name is overloaded so a caller can pass
 * just the box, explicit tensors, or also a parameter map of its own.
 */
package engineTask.sdspV1.services;

import cfgModel.Command;
import cfgModel.EtdBox;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;

import java.util.LinkedHashMap;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV1.sdma.AguCopy;

import utils.RoutineDriver;

public class EtdEnginesConfig
{
	
	/**
	 * Reads the "ifmap" and "ofmap" port data, which must be EtensorDescriptor instances or the
	 * casts throw ClassCastException, and forwards only their mantissa descriptors.
	 */
	public static Command DfmIn1SdspDfmOut1(EtdBox tdb, IEngines sdmaEng0, IEngines sdmaEng1, RoutineDriver rDriver)
	{
		
		EtensorDescriptor tIfmap = (EtensorDescriptor) tdb.getPortData("ifmap") ;
		EtensorDescriptor tOfmap = (EtensorDescriptor) tdb.getPortData("ofmap") ;
		
		return DfmIn1SdspDfmOut1(tdb, sdmaEng0, sdmaEng1, tIfmap.getMant(), tOfmap.getMant(), rDriver);
	}
	
	
	public static Command DfmIn1SdspDfmOut1(EtdBox tdb, IEngines sdmaEng0, IEngines sdmaEng1, TensorDescriptor tIfmap, TensorDescriptor tOfmap, RoutineDriver rDriver)
	{
		// A fresh LinkedHashMap keeps insertion order, so the input port entry precedes the output
		// port entry in what RoutineAdapter receives.
		Map<String, Integer> memParams = new LinkedHashMap<String, Integer>();
		return DfmIn1SdspDfmOut1(tdb, sdmaEng0, sdmaEng1, tIfmap, tOfmap, rDriver, memParams );
	}
	
	/**
	 * The caller's memParams is modified in place: entries for input port 0 and output port 0 are
	 * added or overwritten, and any other entries already present go to RoutineAdapter as well.
	 */
	public static Command DfmIn1SdspDfmOut1(EtdBox tdb, IEngines sdmaEng0, IEngines sdmaEng1, TensorDescriptor tIfmap, TensorDescriptor tOfmap, RoutineDriver rDriver, Map<String, Integer> memParams)
	{
		Command command = new Command();
		
		// sdmaEng0 feeds the routine from DFM (DFM_SRC) and sdmaEng1 drains its result (DFM_SNK);
		// the box picks each address by engine and copy type.
		memParams.put(rDriver.getInPortName(0), tdb.getDfmAddr(sdmaEng0, EngCapabilities.CopyType.DFM_SRC));
		memParams.put(rDriver.getOutPortName(0), tdb.getDfmAddr(sdmaEng1, EngCapabilities.CopyType.DFM_SNK));
		// The routine configuration is added first, then the source copy, then the sink copy, so
		// the command holds them in that order.
		command.add(RoutineAdapter.getConfig(rDriver, tdb.getPortData(), tdb.getParamData(), memParams));

		// Every AGU copy built in this class passes true and false for the two trailing flags.
		command.add(AguCopy.getAguCopyCfg(tIfmap, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC, sdmaEng0, true, false));
		command.add(AguCopy.getAguCopyCfg(tOfmap, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK, sdmaEng1, true, false));
		

		
		return command;
	}
	
	
	/**
	 * Tensor i pairs with engine i: engines 0 and 1 feed routine input ports 0 and 1, and engine 2
	 * drains output port 0.
	 */
	public static Command DfmIn2SdspDfmOut1(EtdBox tdb, IEngines sdmaEng0, IEngines sdmaEng1, IEngines sdmaEng2, TensorDescriptor tIfmap0, TensorDescriptor tIfmap1, TensorDescriptor tOfmap, RoutineDriver rDriver)
	{
		Command command = new Command();
		
		Map<String, Integer> memParams = new LinkedHashMap<String, Integer>();
		memParams.put(rDriver.getInPortName(0), tdb.getDfmAddr(sdmaEng0, EngCapabilities.CopyType.DFM_SRC));
		memParams.put(rDriver.getInPortName(1), tdb.getDfmAddr(sdmaEng1, EngCapabilities.CopyType.DFM_SRC));
		memParams.put(rDriver.getOutPortName(0), tdb.getDfmAddr(sdmaEng2, EngCapabilities.CopyType.DFM_SNK));
		command.add(RoutineAdapter.getConfig(rDriver, tdb.getPortData(), tdb.getParamData(), memParams));
		
		command.add(AguCopy.getAguCopyCfg(tIfmap0, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC, sdmaEng0, true, false));
		command.add(AguCopy.getAguCopyCfg(tIfmap1, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC, sdmaEng1, true, false));
		command.add(AguCopy.getAguCopyCfg(tOfmap, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK, sdmaEng2, true, false));
		
		return command;
	}
	
	
	/**
	 * Mirror of the two-input layout: engine 0 feeds input port 0, while engines 1 and 2 drain
	 * output ports 0 and 1.
	 */
	public static Command DfmIn1SdspDfmOut2(EtdBox tdb, IEngines sdmaEng0, IEngines sdmaEng1, IEngines sdmaEng2, TensorDescriptor tIfmap, TensorDescriptor tOfmap0, TensorDescriptor tOfmap1, RoutineDriver rDriver)
	{
		Command command = new Command();
		
		Map<String, Integer> memParams = new LinkedHashMap<String, Integer>();
		memParams.put(rDriver.getInPortName(0), tdb.getDfmAddr(sdmaEng0, EngCapabilities.CopyType.DFM_SRC));
		memParams.put(rDriver.getOutPortName(0), tdb.getDfmAddr(sdmaEng1, EngCapabilities.CopyType.DFM_SNK));
		memParams.put(rDriver.getOutPortName(1), tdb.getDfmAddr(sdmaEng2, EngCapabilities.CopyType.DFM_SNK));
		command.add(RoutineAdapter.getConfig(rDriver, tdb.getPortData(), tdb.getParamData(), memParams));
		
		command.add(AguCopy.getAguCopyCfg(tIfmap, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC, sdmaEng0, true, false));
		command.add(AguCopy.getAguCopyCfg(tOfmap0, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK, sdmaEng1, true, false));
		command.add(AguCopy.getAguCopyCfg(tOfmap1, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK, sdmaEng2, true, false));
		
		return command;
	}
}
