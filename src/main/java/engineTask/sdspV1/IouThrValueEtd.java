/*
 * Configures one run of the IOUThrValue routine. Three input tensors (height and length
 * intersections and the square sizes) are streamed in through SDMA source engines, and the
 * max-score square tensor is read at a fixed address. The condition output is streamed out through
 * a sink engine. calcIouThrValueConfiguration fills the routine parameters from the port tensors
 * and the ThrIOU parameter, packs the four copy configurations and the routine into one command,
 * and registers it. When dimension 0 of the square tensor is odd, getCfgZeroPad registers a second
 * command after the main one that rewrites the last output slice through a masked data
 * manipulation.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.ThrIOUValueTdb;

import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.CpDfm;
import routine.sdspV1.api.sdspa.IOUThrValue;
import routine.sdspV1.sdma.AguCopy;
import routine.sdspV1.sdma.DataManip;

public class IouThrValueEtd extends EtdBox{

    public IouThrValueEtd(ThrIOUValueTdb a) {
        super(a);
    }

    /**
     * The commands are registered first, so the final config list already holds them when it is
     * returned.
     */
    public EtdConfigSet getConfiguration() {
        calcIouThrValueConfiguration();
        return getFinalEtdConfigList();
    }

    private void calcIouThrValueConfiguration() {
    	
    	EtensorDescriptor inSqr 			= (EtensorDescriptor) getPortData(ThrIOUValueTdb.inSqrPort);
    	EtensorDescriptor heightInters 		= (EtensorDescriptor) getPortData(ThrIOUValueTdb.heightIntersPort);
    	EtensorDescriptor lengthInters 		= (EtensorDescriptor) getPortData(ThrIOUValueTdb.lengthIntersPort);
    	EtensorDescriptor inMaxScoreSqr 	= (EtensorDescriptor) getPortData(ThrIOUValueTdb.inMaxScoreSqrPort);
    	EtensorDescriptor outIOUCond 		= (EtensorDescriptor) getPortData(ThrIOUValueTdb.outIOUCondPort);
    	Map<String, Param> param			= getParams();
    	// A missing ThrIOU entry leaves thrIOU null, and the getInt call below then fails.
    	Param thrIOU						= param.get("ThrIOU");
    	AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA); 
    	setEtdName("calcIouThrValueConfigurationTdb");
    	IOUThrValue routine1 = new IOUThrValue();
		// Engine 0 streams heightInters, engine 1 streams lengthInters and engine 3 streams inSqr.
		// Engine 2 receives outIOUCond. The routine's pointer parameters take the DFM addresses of
		// these same engines.
		IEngines dfmSrcEng0 = getEng(0);
		IEngines dfmSrcEng1 = getEng(1);
		IEngines dfmSrcSqr  = getEng(3);
		IEngines dfmSnkEng  = getEng(2);

		Command command = new Command();
				
		// The size of dimension 0 of the square tensor sets the iteration count, the output count
		// and whether padding is added.
		int loopSize 		= inSqr.getMant().getShape().getDimSizes(0);

	    routine1.set("LOOP_SIZE_PTR", 						loopSize); 
        routine1.set("MEM_READ_INC_PTR", 					0);  
        routine1.set("MEM_READ_MOD_PTR", 					0);  
        routine1.set("MEM_WRITE_INC_PTR", 				    0);  
        routine1.set("MEM_WRITE_MOD_PTR", 				    0);   
        routine1.set("INC_IN", 	 							0);
        routine1.set("IN_VEC_INTRS_SQR_LENGTH_PTR", 		getDfmAddr(dfmSrcEng0, EngCapabilities.CopyType.DFM_SRC));
        routine1.set("IN_VEC_INTRS_SQR_HEIGHT_PTR", 		getDfmAddr(dfmSrcEng1, EngCapabilities.CopyType.DFM_SRC));
        routine1.set("IN_VEC_SQR_A_SIZE_PTR", 				getDfmAddr(dfmSrcSqr, EngCapabilities.CopyType.DFM_SRC));
        // The max-score tensor is not streamed like the other inputs. The routine gets its direct
        // DSPA address at element (0,0).
        routine1.set("IN_VEC_MAX_SQR_A_SIZE_PTR",			addrManager.getAddr(inMaxScoreSqr.getMant(),new int[]{0,0}));
        routine1.set("OUT_SCALAR_IOU_CONDITION_PTR", 		getDfmAddr(dfmSnkEng, EngCapabilities.CopyType.DFM_SNK));
        routine1.set("VMUL_MODE_16L", 						11);
        routine1.set("VMUL_MODE_16R", 						12);
        routine1.set("VMUL_MODE_8UX16S",					9);  
        routine1.set("THR_IOU",								thrIOU.getInt());
        routine1.set("VQUANTU16TO8_MODE_TYPE",				3);
        // Halves loopSize and rounds up: loopSize 5 gives (5+1)/2 = 3 outputs, and loopSize 4
        // gives 2.
        routine1.set("NUM_OF_OUTPUTS",						(loopSize + 1) / 2);
        
        // Add the SDMA copy
        AguCopy dfmCpSrc0 = new AguCopy(heightInters.getMant(), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
		dfmCpSrc0.SetAgu(heightInters.getMant());
        ConfigList cfgListSrc0 = dfmCpSrc0.setGetConfigListParamsAndDefaults(dfmSrcEng0);
        command.add(cfgListSrc0);
        
        AguCopy dfmCpSrc1 = new AguCopy(lengthInters.getMant(), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
		dfmCpSrc1.SetAgu(lengthInters.getMant());
		ConfigList cfgListSrc1 = dfmCpSrc1.setGetConfigListParamsAndDefaults(dfmSrcEng1);
		command.add(cfgListSrc1);
		
        AguCopy dfmCpSqr = new AguCopy(inSqr.getMant(), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
		dfmCpSqr.SetAgu(inSqr.getMant());
		ConfigList cfgListSqr = dfmCpSqr.setGetConfigListParamsAndDefaults(dfmSrcSqr);
		command.add(cfgListSqr);
		
        AguCopy dfmCpSnk = new AguCopy(outIOUCond.getMant(), SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
		dfmCpSnk.SetAgu(outIOUCond.getMant());
		ConfigList cfgListSnk = dfmCpSnk.setGetConfigListParamsAndDefaults(dfmSnkEng);
		command.add(cfgListSnk);
        // The routine configuration is placed after the four copy configurations in the same
        // command.
        command.add(RoutineAdapter.getConfigList(routine1));

		addNewCommand(command);
	
		// The padding command is added only for an odd loopSize, the case where NUM_OF_OUTPUTS was
		// rounded up.
		if((loopSize % 2) == 1) { // Padding
			getCfgZeroPad(outIOUCond);
		}	
    }
    /**
     * Builds a second command that copies a slice of ofmap from engine 1's DFM to engine 2's DFM
     * through CpDfm. The slice also passes a DataManip step whose mask comes from the element
     * width.
     */
    public void getCfgZeroPad(EtensorDescriptor ofmap) {
		int paddingInLastSimd 		= 16;        //zero pad
		final int simdIdx  			= 0;
		// Scales 16 by the element size in bytes: 8-bit elements give 16 and 16-bit elements give
		// 32.
		paddingInLastSimd 	   = paddingInLastSimd * (ofmap.getMant().getBits() >> 3); //in bytes
		IEngines sdmaEngInput  = getEng(1);
		IEngines sdmaEngOutput = getEng(2);
	    
		Command commandPost = new Command();
	    CpDfm routineCp = new CpDfm();
	    Shape AguSrcOffset  = new Shape(ofmap.getMant().getShape().getDimSizesArray());
	    // The slice is taken along dimension 0 at its last index (the size minus one), with both
	    // trailing arguments set to 1.
	    TensorDescriptor slice = ofmap.getMant().getSlice(simdIdx, AguSrcOffset.getDimSizes(simdIdx) - 1 , 1, 1);
		
	    routineCp.set("INPUT_BASE", getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
	    routineCp.set("OUTPUT_BASE", getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK));
	    // The copy routine runs once per element of the slice.
	    routineCp.set("LOOP_SIZE", slice.getShape().getTotalSize());
	    commandPost.add(RoutineAdapter.getConfigList(routineCp));
	    
	    AguCopy cpEdgeSrc = new AguCopy(slice, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
	    cpEdgeSrc.SetAgu(slice,false);
	    commandPost.add(cpEdgeSrc.setGetConfigListParamsAndDefaults(sdmaEngInput));
	    
	    DataManip dataManipSrc = new DataManip(slice);
		commandPost.add(dataManipSrc.setGetConfigListParams(sdmaEngInput));
	    // Java masks int shift counts to five bits, so -1 >>> 32 would leave every bit set. A
	    // count of 32 or more therefore gets mask 0 instead. A count of 16 gives 0x0000FFFF.
	    if(paddingInLastSimd < 32) {
			dataManipSrc.setDataManipMask(-1 >>> paddingInLastSimd);
		}else {
			dataManipSrc.setDataManipMask(0);
		}
		
	    commandPost.add(dataManipSrc.setGetConfigListParams(sdmaEngInput));
	    
	    AguCopy cpEdgeSnk = new AguCopy(slice, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
	    cpEdgeSnk.SetAgu(slice,false);
	    // The sink copy writes the same slice through engine 2, whose DFM address is the CpDfm
	    // OUTPUT_BASE.
	    commandPost.add(cpEdgeSnk.setGetConfigListParamsAndDefaults(sdmaEngOutput));
	   
	    addNewCommand(commandPost);
	}
}
