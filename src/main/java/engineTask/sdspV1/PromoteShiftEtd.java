/*
 * Configures a DSPA PromoteShift routine. The routine reads one input tensor and writes it to two
 * output bases that are one element apart along a chosen dimension, using a shift constant derived
 * from the bit width and exponent. The constructor records whether the input sits in L2.
 * getConfiguration fills the routine parameters from ports and box parameters, appends an SDMA
 * input copy for the L2 case, and registers both as one command.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.EnginesCommon;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.PromoteShiftTdb;

import java.util.ArrayList;
import java.util.List;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.PromoteShift;
import routine.sdspV1.sdma.AguCopy;

public class PromoteShiftEtd extends EtdBox {

	/**
	 * True when the input mantissa is in the L2 bank. It is fixed at construction and decides both
	 * the input addressing mode and whether the SDMA input copy is added.
	 */
	private final boolean dfmInMode;
	
	public PromoteShiftEtd(PromoteShiftTdb tdb) 
	{
		super(tdb);
		dfmInMode = ((EtensorDescriptor)tdb.getPortData(PromoteShiftTdb.inPort)).getMant().getMemBankName().equals(MemBankNames.L2);
	}

	@Override
	public EtdConfigSet getConfiguration() {
		
		EtensorDescriptor ifmap = (EtensorDescriptor)getPortData(PromoteShiftTdb.inPort);
		EtensorDescriptor ofmap = (EtensorDescriptor)getPortData(PromoteShiftTdb.outPort);
		
		AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
		
		int loopSize = ifmap.getMant().getShape().getTotalSize();
		int doubleDimIdx = getParamData(PromoteShiftTdb.doubleDimIdx).getInt();
		boolean shiftFlag = getParamData(PromoteShiftTdb.shiftFlag).getBoolean();
		Integer deltaExp = getParamData(PromoteShiftTdb.deltaExp).getInt();
		
		setEtdName("PromoteShift");
		
		PromoteShift routine1 = new PromoteShift();
		
		Command command = new Command();
		
		routine1.set("LOOP_SIZE_PTR", loopSize);
		
		int ifmapNofDim = ifmap.getMant().getNofDim();
		
		int ofmapNofDim = ifmap.getMant().getNofDim(); 
		
		List<Integer> ofmap1Offset = Calc.getConstList(ifmapNofDim, 0);
		// doubleDimIdx is 1-based. With 3 dims and doubleDimIdx 2, the offset becomes [0,1,0], so
		// OFMAP1 starts one element past OFMAP0 along that dimension.
		ofmap1Offset.set(doubleDimIdx-1,1);
	
		IEngines sdmaEngInput = EnginesCommon.UNDEFINED;
		
		int ifmapbase,ifmapInc;
		// From L2, the input arrives through engine 1's DFM source window, so the routine reads a
		// fixed address with increment 0. Otherwise it walks the tensor directly with increment 1.
		if ( dfmInMode )
		{ 
			sdmaEngInput = getEng(1); 
			ifmapbase = getDfmAddr(sdmaEngInput,EngCapabilities.CopyType.DFM_SRC);
			ifmapInc = 0;
		}
		else
		{ 
			ifmapbase = addrManager.getAddr(ifmap.getMant());	
			ifmapInc = 1;
		}

		routine1.set("IFMAP_BASE", ifmapbase);
		routine1.set("OFMAP0_BASE", addrManager.getAddr(ofmap.getMant()));
		routine1.set("OFMAP1_BASE", addrManager.getAddr(ofmap.getMant(), ofmap1Offset));
		int signedFlag = 0;  if ( ifmap.getMant().getUnsigned() == true )
												signedFlag = 1;
		if(shiftFlag)
		{
			// Example: an 8-bit input with deltaExp 2 gives 16 - 8 - 2 = 6.
			routine1.set("SHIFT_CONST", 16 - ifmap.mant.bits - deltaExp);
		}
		else
		{
			// Here the flag is 1 for an unsigned input. With deltaExp 2, an unsigned input gives
			// 13 and a signed one gives 14.
			routine1.set("SHIFT_CONST", 16 - signedFlag - deltaExp);
		}
		
		List<Integer> memInc = new ArrayList<Integer>(ofmap.getMant().getMeminc()); 
		// Doubling the stride on the chosen dimension interleaves the two outputs: meminc
		// [1,16,256] with doubleDimIdx 2 becomes [1,32,256].
		memInc.set(doubleDimIdx-1, memInc.get(doubleDimIdx-1) * 2); // offset of mem_inc
		
		routine1.set("IFMAP_INC", ifmapInc);
		routine1.set("OFMAP_INC_D1", memInc.get(0).intValue());
		// Dimensions the tensor lacks get increment 0.
		routine1.set("OFMAP_INC_D2", ofmapNofDim>1 ? memInc.get(1) : 0);
		routine1.set("OFMAP_INC_D3", ofmapNofDim>2 ? memInc.get(2) : 0);
		
		routine1.set("OFMAP_RPT_D1", ifmap.getMant().getDimSize(0));
		routine1.set("OFMAP_RPT_D2", ofmapNofDim>1 ? ifmap.getMant().getDimSize(1) : 0);
		routine1.set("IN_MODE_TYPE_PTR", ifmap.getMant().getModeType());
		
		routine1.set("IFMAP_WRITE_EN_CYC_PTR", ifmap.getMant().getShape().getTotalSize());;
		routine1.set("IFMAP_WRITE_DIS_CYC_PTR", 0);
		routine1.set("OUTPUT1_PREDICATE_VAL", loopSize);
		routine1.set("S2V_MODE_TYPE", ifmap.getMant().getBits() == 8 ? 0 : 1);
		
		command.add(RoutineAdapter.getConfigList(routine1));
		
		// The copy goes into the same command after the routine config. It uses the engine whose
		// DFM address became IFMAP_BASE.
		if ( dfmInMode )
		{
			//copy ifmap
			TensorDescriptor ifmapMant = ifmap.getMant();
			TensorDescriptor ifmapMantPort = AguCopy.fixDriverPattern(ifmapMant);
			
			AguCopy dfmCpIfmap = new AguCopy(ifmapMantPort,SdmaModuls.AGU_SRC,EngCapabilities.CopyType.DFM_SRC);
			dfmCpIfmap.SetAgu(ifmapMantPort,false);
			command.add(dfmCpIfmap.setGetConfigListParamsAndDefaults(sdmaEngInput));
		}
		
		addNewCommand(command);
		
		return getFinalEtdConfigList();
	}
}
