/*
 * Builds the engine configuration for the IOU threshold block. getConfiguration runs
 * calcIouThrValueConfiguration, which reads the box's five port tensors and its ThrIOU parameter
 * and fills the IOUThrValue routine fields. It then queues one command that streams three inputs
 * through DFM source engines and the result through a sink engine. The max-score tensor is
 * addressed in memory directly instead of through an engine. When the first dimension of the input
 * is odd, getCfgZeroPad queues a second command that copies the last output cell through engines 1
 * and 2 with a data mask.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.ThrIOUValueTdb;

import engineTask.sdspV2.services.EtdEnginesConfig;

import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV2.api.sdspa.CpDfm;
import routine.sdspV2.api.sdspa.IOUThrValue;
import routine.sdspV2.sdma.DataManip;

/**
 * Class for generating configuration sequence for {@link dsp.etdmodel.boxes.ThrIOUValueTdb} block
 */
public class IouThrValueEtd extends EtdBox {

	/**
	 * Constructor for the class
	 * @param thrIOUValueTdb ThrIOUValueTdb block connected to this ETD
	 */
	public IouThrValueEtd(ThrIOUValueTdb thrIOUValueTdb) {
		super(thrIOUValueTdb);
	}
	
	@Override
	public EtdConfigSet getConfiguration() {
		// Commands are queued by the calculation, so it runs before the final list is fetched.
		calcIouThrValueConfiguration();
		return getFinalEtdConfigList();
	}
	
	/**
	 * Configuration algorithm implementation
	 */
	private void calcIouThrValueConfiguration() {

		EtensorDescriptor inSqr = (EtensorDescriptor) getPortData(ThrIOUValueTdb.inSqrPort);
		EtensorDescriptor heightInters = (EtensorDescriptor) getPortData(ThrIOUValueTdb.heightIntersPort);
		EtensorDescriptor lengthInters = (EtensorDescriptor) getPortData(ThrIOUValueTdb.lengthIntersPort);
		EtensorDescriptor inMaxScoreSqr = (EtensorDescriptor) getPortData(ThrIOUValueTdb.inMaxScoreSqrPort);
		EtensorDescriptor outIOUCond = (EtensorDescriptor) getPortData(ThrIOUValueTdb.outIOUCondPort);
		Map<String, Param> param = getParams();
		
		Param thrIOU = param.get("ThrIOU");

	
		AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
		setEtdName("calcIouThrValueConfigurationTdb");
		IOUThrValue routine = new IOUThrValue();
		
		// Engines 0, 1 and 3 act as DFM sources and engine 2 as the sink; getCfgZeroPad reads from
		// engine 1 and writes to engine 2 again.
		IEngines dfmSrcEng0 = getEng(0);
		IEngines dfmSrcEng1 = getEng(1);
		IEngines dfmSrcSqr = getEng(3);
		IEngines dfmSnkEng = getEng(2);
		Command command = new Command();
	
		// The routine iterates over the size of the first dimension of the squared input; a size
		// of 5 gives LOOP_SIZE_PTR 5.
		int loopSize = inSqr.getMant().getShape().getDimSizes(0);
		
		routine.set("LOOP_SIZE_PTR", loopSize);
		routine.set("MEM_READ_INC_PTR", 0);
		routine.set("MEM_READ_MOD_PTR", 0);
		routine.set("MEM_WRITE_INC_PTR", 0);
		routine.set("MEM_WRITE_MOD_PTR", 0);
		routine.set("INC_IN", 0);
		routine.set("IN_VEC_INTRS_SQR_LENGTH_PTR", getDfmAddr(dfmSrcEng0, EngCapabilities.CopyType.DFM_SRC));
		routine.set("IN_VEC_INTRS_SQR_HEIGHT_PTR", getDfmAddr(dfmSrcEng1, EngCapabilities.CopyType.DFM_SRC));
		routine.set("IN_VEC_SQR_A_SIZE_PTR", getDfmAddr(dfmSrcSqr, EngCapabilities.CopyType.DFM_SRC));
		// The max-score vector is not streamed; its address at index {0, 0} comes from the DSPA
		// address space.
		routine.set("IN_VEC_MAX_SQR_A_SIZE_PTR", addrManager.getAddr(inMaxScoreSqr.getMant(), new int[]{0, 0}));
		routine.set("OUT_SCALAR_IOU_CONDITION_PTR", getDfmAddr(dfmSnkEng, EngCapabilities.CopyType.DFM_SNK));
		routine.set("VMUL_MODE_16L", 11);
		routine.set("VMUL_MODE_16R", 12);
		routine.set("VMUL_MODE_8UX16S", 9);
		routine.set("THR_IOU", thrIOU.getInt());
		routine.set("VQUANTU16TO8_MODE_TYPE", 0);
		// Outputs are counted in pairs rounded up: a loop size of 5 gives (5+1)/2 = 3, and 4 gives
		// 2.
		routine.set("NUM_OF_OUTPUTS", (loopSize+1)/2);


		command.add(EtdEnginesConfig.GetDfmInCommand(this, dfmSrcEng0, heightInters.getMant()));
		command.add(EtdEnginesConfig.GetDfmInCommand(this, dfmSrcEng1, lengthInters.getMant()));
		command.add(EtdEnginesConfig.GetDfmInCommand(this, dfmSrcSqr, inSqr.getMant()));
		// The sink command binds the output tensor to the same engine whose address was given as
		// OUT_SCALAR_IOU_CONDITION_PTR.
		command.add(EtdEnginesConfig.GetDfmOutCommand(this, dfmSnkEng, outIOUCond.getMant()));

		command.add(RoutineAdapter.getConfigList(routine));

		addNewCommand(command);

		// Only odd loop sizes get the extra pass over the last output cell: a size of 5 runs it, a
		// size of 4 does not.
		if(loopSize%2==1) getCfgZeroPad(outIOUCond);

	}

	/**
	 * Algorithm for generating CpDfm routine to override the junk value coming from routine in the last cell of the outIOUCond vector
	 * @param ofmap The tensor from DFM to AGU
	 */
	public void getCfgZeroPad(EtensorDescriptor ofmap){

		int paddingInLastSimd = 16;
		int simdIdx = 0;
		// The pad width starts at 16 and is scaled by bytes per element: 8-bit data gives 16, and
		// 16-bit data gives 32.
		paddingInLastSimd = paddingInLastSimd * (ofmap.getMant().getBits()>>3);
		
		IEngines sdmaEngInput = getEng(1);
		IEngines sdmaEngOutput = getEng(2); 
				
	
		Command commandPost = new Command();
		CpDfm routineCp = new CpDfm();
		Shape AguSrcOffset = new Shape(ofmap.getMant().getShape().getDimSizesArray());

		// getSlice gets dimension simdIdx (0) and that dimension's last index (size minus one), so
		// the copy covers the final cell of the output.
		TensorDescriptor slice = ofmap.getMant().getSlice(simdIdx, AguSrcOffset.getDimSizes(simdIdx) - 1, 1, 1);
		
		routineCp.set("INPUT_BASE", getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
		routineCp.set("OUTPUT_BASE", getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK));
		// LOOP_SIZE copies every element of the slice.
		routineCp.set("LOOP_SIZE", slice.getShape().getTotalSize());

		commandPost.add(RoutineAdapter.getConfigList(routineCp));  
		commandPost.add(EtdEnginesConfig.GetDfmInCommand(this, sdmaEngInput, slice));
		
		DataManip dataManipSrc = new DataManip(slice);
		commandPost.add(dataManipSrc.setGetConfigListParams(sdmaEngInput));
		
		// Java masks int shift counts to five bits, so a shift of 32 would leave the value
		// unchanged; 32 therefore takes the else branch and clears the mask, while 16 gives
		// 0xFFFFFFFF >>> 16 = 0x0000FFFF.
		if (paddingInLastSimd < 32)
			dataManipSrc.setDataManipMask(0xFFFFFFFF >>> paddingInLastSimd);
		else
			dataManipSrc.setDataManipMask(0x00);
		
		// The parameters are generated again after the mask is set, so this queued configuration
		// carries the mask.
		commandPost.add(dataManipSrc.setGetConfigListParams(sdmaEngInput));
		
		commandPost.add(EtdEnginesConfig.GetDfmOutCommand(this, sdmaEngOutput, slice));
		
		addNewCommand(commandPost);
		
	}
	
}
