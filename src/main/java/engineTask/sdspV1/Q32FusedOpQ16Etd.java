/*
 * Configures a fused requantize, ReLU and residual-add step on DSPA, written out in two passes.
 * getConfiguration picks the add-then-ReLU or the ReLU-then-add builder from resBeforeReluFlag.
 * The chosen builder runs twice: first for the right output, reading ifmap planes 0 and 1 with no
 * cyclic shift, then for the left, reading planes 2 and 3 with a cyclic shift of 16. Each run
 * emits one command. It holds the routine config, SDMA copies for ofmap, residue, delta exponents
 * and multiplier factors, a cyclic shift, and a write-enable mask, spread over engines 0 to 3.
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
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.QReluQResTdb;
import dsp.etdmodel.boxes.QReluQTdb;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.AddRelu_1Path;
import routine.sdspV1.api.sdspa.ReluAdd_1Path;
import routine.sdspV1.sdma.AguCopy;
import routine.sdspV1.sdma.DataManip;
import routine.sdspV1.sdma.Wem;

public class Q32FusedOpQ16Etd extends EtdBox {
	public Q32FusedOpQ16Etd(QReluQTdb tdb) {
		super(tdb);
	}
	
	@Override
	public EtdConfigSet getConfiguration() {
		// Exactly one of the two branches runs. The flag chooses whether the residual is added
		// before the ReLU.
		boolean resBeforeReluFlag = getParamData("resBeforeReluFlag").getBoolean();

		if (resBeforeReluFlag == true) {
			calcQ16AddReluQ8Configuration();
	    }
	    if (resBeforeReluFlag == false) {
	         calcQ16ReluAddQ8Configuration();
	    }

		return getFinalEtdConfigList();
	}
	
	private void calcQ16AddReluQ8Configuration() {
		// Right output first, then left. Each call appends its own command, so this order sets the
		// command order.
		setAddRelu_1PathEtd(true);
		setAddRelu_1PathEtd(false);
	}
	
	private void calcQ16ReluAddQ8Configuration() {
		setReluAdd_1PathEtd(true);
		setReluAdd_1PathEtd(false);
	}
	
	/**
	 * Builds one command for the ReLU-then-add routine. isRightOutput selects which ifmap planes
	 * are read and which cyclic shift and write mask apply.
	 */
	private void setReluAdd_1PathEtd(boolean isRightOutput) {
		
		EtensorDescriptor ifmap = (EtensorDescriptor)getPortData(QReluQResTdb.ifmapPort);
		EtensorDescriptor ofmap = (EtensorDescriptor)getPortData(QReluQResTdb.ofmapPort);
		EtensorDescriptor residue = (EtensorDescriptor)getPortData(QReluQResTdb.resPort);
		EtensorDescriptor deltaQInfo = (EtensorDescriptor)getPortData(QReluQResTdb.deltaQInfoPort);
			
		int ofmapExp = getParamData("ofmapExp").getInt();
		int reluThHigh = getParamData("reluThHigh").getInt();
		int residualExp = getParamData("residualExp").getInt();
		int reluOutputExp = getParamData("reluOutputExp").getInt();
		int convOutputExp = getParamData("convOutputExp").getInt();
		// maxExp is the exponent both operands are aligned to. For example, residualExp 3,
		// convOutputExp 5 and reluOutputExp 4 give max(3, min(5,4)) = 4.
		int maxExp = Math.max(residualExp, Math.min(convOutputExp, reluOutputExp));
		// an unsigned ofmap without a relu threshold is limited to 32767
		if(ofmap.getMant().getUnsigned() && reluThHigh == 0) 
			reluThHigh = 32767;
		
		// Rescales the threshold from the conv exponent to maxExp. For example, reluThHigh 100,
		// convOutputExp 4 and maxExp 6 give 100 * 2^-2 = 25.
		int reluThrCalc = (int)(reluThHigh * Math.pow(2, (convOutputExp - maxExp)));
		// A positive threshold that truncates to 0 is raised to 1; for example, 1 * 2^-3 becomes 0
		// and then 1. Zero or negative thresholds pass unchanged.
		reluThrCalc = (reluThHigh > 0) ? Math.max(1, reluThrCalc) : reluThrCalc;
		if(reluThrCalc > 32767) 
			reluThrCalc = 32767; //in q16 res values more than +32767 should be saturated
		
		AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
		int padding = getParamData("padding").getInt();
		
		setEtdName("ReluAdd_1Path");
		ReluAdd_1Path routine1 = new ReluAdd_1Path();
		
		// Engine roles: 0 handles the ofmap sink and its data manipulation, 1 the residue, 2 the
		// delta exponents, and 3 the multiplier factors. Each DFM address set below comes from the
		// same engine that later receives the matching copy.
		IEngines sdmaEng = getEng(0);
		IEngines sdmaEngRes = getEng(1);
		IEngines sdmaEngDeltaExp = getEng(2);
		IEngines sdmaEngCoeffMlFactor = getEng(3);
	
		Command command = new Command();
		
			
		// The right output reads indices 0 and 1 of the third ifmap coordinate; the left output
		// reads 2 and 3.
		if (isRightOutput) {
			routine1.set("IFMAP0_BASE", addrManager.getAddr(ifmap.getMant(), new int[]{0, 0, 0}));
	        routine1.set("IFMAP1_BASE", addrManager.getAddr(ifmap.getMant(), new int[]{0, 0, 1}));
	        routine1.set("CYCLIC_SHIFT_VAL", 0);
	    } else {
	        routine1.set("IFMAP0_BASE", addrManager.getAddr(ifmap.getMant(), new int[]{0, 0, 2}));
	        routine1.set("IFMAP1_BASE", addrManager.getAddr(ifmap.getMant(), new int[]{0, 0, 3}));
	        routine1.set("CYCLIC_SHIFT_VAL", 16);
	    }	
			
		// One iteration per element of the first two dimensions; for example, 8 x 4 gives 32.
		routine1.set("LOOP_SIZE", ifmap.getMant().getShape().getDimSizes(0) * ifmap.getMant().getShape().getDimSizes(1));
	    routine1.set("RESIDUE_MODE_TYPE", residue.getMant().getModeType());
	    routine1.set("CONV_DELTA_EXP_BASE", getDfmAddr(sdmaEngDeltaExp, EngCapabilities.CopyType.DFM_SRC));
		routine1.set("OFMAP_BASE", getDfmAddr(sdmaEng, EngCapabilities.CopyType.DFM_SNK));
		routine1.set("OFMAP_MODE_TYPE", ofmap.getMant().getModeType());
		routine1.set("RESIDUE_BASE", getDfmAddr(sdmaEngRes, EngCapabilities.CopyType.DFM_SRC));
		
		// Example: residualExp 3 and maxExp 4 with a signed residue give 16 - 1 = 15. An unsigned
		// residue takes one less.
		routine1.set("RESIDUE_PROMOTE_8_TO_16_SHIFT", 16 + (residualExp - maxExp) - (residue.getMant().getUnsigned() ? 1 : 0));
	    // Example: maxExp 4 and ofmapExp 2 with a signed ofmap give 3. An unsigned ofmap shifts
	    // one more.
	    routine1.set("QUANT_16_TO_8_SHIFT", maxExp + 1 - ofmapExp + (ofmap.getMant().getUnsigned() ? 1 : 0));
	    routine1.set("RELU_THR", reluThrCalc);
	    routine1.set("DELTA_TO_MAX_EXP", convOutputExp - maxExp + 9);
	    routine1.set("FMAP_INC_D1", ifmap.getMant().getMeminc().get(0));
	    routine1.set("FMAP_INC_D2", ifmap.getMant().getMeminc().get(1));
	    
	    routine1.set("FMAP_RPT_D1", ifmap.getMant().getShape().getDimSizes(0));
	    routine1.set("FMAP_RPT_D2", ifmap.getMant().getShape().getDimSizes(1));
	    
	    routine1.set("PARAM_FOR_2ST_RELU", ofmap.getMant().getUnsigned() ? 32767 : 0);
	    
	    routine1.set("VADD_16BIT_ML_TYPE", 1); //  ADD (16bit ml)
	    routine1.set("ML_REFACTOR_BASE", getDfmAddr(sdmaEngCoeffMlFactor, EngCapabilities.CopyType.DFM_SRC));
	    
	    command.add(RoutineAdapter.getConfigList(routine1));
	    
	    //copy ofmap
	    AguCopy dfmCpOfmap = new AguCopy(ofmap.getMant(),SdmaModuls.AGU_SNK,EngCapabilities.CopyType.DFM_SNK);
	    Integer ofmapGlBase = getFlnMemOptInfoBase(ofmap.getMant());
	    dfmCpOfmap.setBaseGlobalRef(ofmapGlBase);
	    dfmCpOfmap.SetAgu(ofmap.getMant());
	    command.add(dfmCpOfmap.setGetConfigListParamsAndDefaults(sdmaEng));
	    
	    DataManip dataManipSnk = new DataManip(ofmap.getMant());
        // Keeps the low 32 - padding bits: padding 8 gives 0x00FFFFFF, and padding 0 keeps all
        // bits. Java uses only the low 5 bits of the shift count, so padding 32 also keeps all
        // bits.
        dataManipSnk.setDataManipMask(0xffffffff >>> padding); 
        command.add(dataManipSnk.setGetConfigListParams(sdmaEng));
	    
	    //copy residual
        AguCopy dfmCpRes = new AguCopy(residue.getMant(),SdmaModuls.AGU_SRC,EngCapabilities.CopyType.DFM_SRC);
	    Integer resGlBase = getFlnMemOptInfoBase(residue.getMant());
	    dfmCpRes.setBaseGlobalRef(resGlBase);
	    dfmCpRes.SetAgu(residue.getMant());
	    command.add(dfmCpRes.setGetConfigListParamsAndDefaults(sdmaEngRes));
	    
	    AguCopy dfmCpCoeffExp = new AguCopy(deltaQInfo.getExp(),SdmaModuls.AGU_SRC,EngCapabilities.CopyType.DFM_SRC);
	    dfmCpCoeffExp.setBaseGlobalRef(getFlnMemOptInfoBase(deltaQInfo.getExp()));
	    dfmCpCoeffExp.SetAgu(deltaQInfo.getExp());
	    command.add(dfmCpCoeffExp.setGetConfigListParamsAndDefaults(sdmaEngDeltaExp));
	    
	    AguCopy dfmcoeffMlFactor = new AguCopy(deltaQInfo.getMant(), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
	    dfmcoeffMlFactor.setBaseGlobalRef(getFlnMemOptInfoBase(deltaQInfo.getMant()));
	    dfmcoeffMlFactor.SetAgu(deltaQInfo.getMant());
	    command.add(dfmcoeffMlFactor.setGetConfigListParamsAndDefaults(sdmaEngCoeffMlFactor));
	    
	    // Right output gets cyclic shift 0 and write mask 0x0000FFFF. Left output gets cyclic
	    // shift 16 and mask 0xFFFF0000. The two passes therefore enable opposite 16-bit halves of
	    // each output word.
	    command.add(addCyclicShiftConfig(sdmaEng, ofmap.getMant(), isRightOutput ? 0 : 1));
		command.add(addWemConfig(sdmaEng, isRightOutput ? 1 : 0));
		
		addNewCommand(command);
	}
	
	/**
	 * Builds one command for the add-then-ReLU routine, mirroring setReluAdd_1PathEtd with three
	 * differences. maxExp ignores the ReLU exponent, and the threshold is scaled from
	 * addOutputExp. ALIGN_ML_SHIFT takes the place of DELTA_TO_MAX_EXP, PARAM_FOR_2ST_RELU and
	 * VADD_16BIT_ML_TYPE.
	 */
	private void setAddRelu_1PathEtd(boolean isRightOutput) {
		EtensorDescriptor ifmap = (EtensorDescriptor)getPortData(QReluQResTdb.ifmapPort);
		EtensorDescriptor ofmap = (EtensorDescriptor)getPortData(QReluQResTdb.ofmapPort);
		EtensorDescriptor residue = (EtensorDescriptor)getPortData(QReluQResTdb.resPort);
		EtensorDescriptor deltaQInfo = (EtensorDescriptor)getPortData(QReluQResTdb.deltaQInfoPort);
			
		int ofmapExp = getParamData("ofmapExp").getInt();
		int reluThHigh = getParamData("reluThHigh").getInt();
		int addOutputExp = getParamData("addOutputExp").getInt();
		int convOutputExp = getParamData("convOutputExp").getInt();
		int residualExp = getParamData("residualExp").getInt();
		int maxExp = Math.max(residualExp, convOutputExp);

		// an unsigned ofmap without a relu threshold is limited to 32767
		if(ofmap.getMant().getUnsigned() && reluThHigh == 0) 
			reluThHigh = 32767;
		
		// Example: reluThHigh 100, addOutputExp 4 and maxExp 4 give 100 * 2^(4-5) = 50. Results
		// above 32767 are clamped below.
		int reluThrCalc = (int)(reluThHigh * Math.pow(2, (addOutputExp - (maxExp + 1))));
		reluThrCalc = (reluThHigh > 0) ? Math.max(1, reluThrCalc) : reluThrCalc;
		if(reluThrCalc > 32767) 
			reluThrCalc = 32767; //in q16 res values more than +32767 should be saturated
		
		AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
		int padding = getParamData("padding").getInt();
		
		setEtdName("AddRelu_1Path");
		AddRelu_1Path routine1 = new AddRelu_1Path();
		
		IEngines sdmaEng = getEng(0);
		IEngines sdmaEngRes = getEng(1);
		IEngines sdmaEngDeltaExp = getEng(2);
		IEngines sdmaEngCoeffMlFactor = getEng(3);
	
		Command command = new Command();
		
			
		if (isRightOutput) {
			routine1.set("IFMAP0_BASE", addrManager.getAddr(ifmap.getMant(), new int[]{0, 0, 0}));
	        routine1.set("IFMAP1_BASE", addrManager.getAddr(ifmap.getMant(), new int[]{0, 0, 1}));
	        routine1.set("CYCLIC_SHIFT_VAL", 0);
	    } else {
	        routine1.set("IFMAP0_BASE", addrManager.getAddr(ifmap.getMant(), new int[]{0, 0, 2}));
	        routine1.set("IFMAP1_BASE", addrManager.getAddr(ifmap.getMant(), new int[]{0, 0, 3}));
	        routine1.set("CYCLIC_SHIFT_VAL", 16);
	    }	
			
		routine1.set("LOOP_SIZE", ifmap.getMant().getShape().getDimSizes(0) * ifmap.getMant().getShape().getDimSizes(1));
	    routine1.set("RESIDUE_MODE_TYPE", residue.getMant().getModeType());
	    routine1.set("CONV_DELTA_EXP_BASE", getDfmAddr(sdmaEngDeltaExp, EngCapabilities.CopyType.DFM_SRC));
		routine1.set("OFMAP_BASE", getDfmAddr(sdmaEng, EngCapabilities.CopyType.DFM_SNK));
		routine1.set("OFMAP_MODE_TYPE", ofmap.getMant().getModeType());
		routine1.set("RESIDUE_BASE", getDfmAddr(sdmaEngRes, EngCapabilities.CopyType.DFM_SRC));
		
		routine1.set("RESIDUE_PROMOTE_8_TO_16_SHIFT", 16 + (residualExp - maxExp) - (residue.getMant().getUnsigned() ? 1 : 0));
	    routine1.set("QUANT_16_TO_8_SHIFT", maxExp + 1 - ofmapExp + (ofmap.getMant().getUnsigned() ? 1 : 0));
	    routine1.set("RELU_THR", reluThrCalc);
	    routine1.set("FMAP_INC_D1", ifmap.getMant().getMeminc().get(0));
	    routine1.set("FMAP_INC_D2", ifmap.getMant().getMeminc().get(1));
	    
	    routine1.set("FMAP_RPT_D1", ifmap.getMant().getShape().getDimSizes(0));
	    routine1.set("FMAP_RPT_D2", ifmap.getMant().getShape().getDimSizes(1));
	    
	    // Negative only when the conv exponent is below the residual one. For example,
	    // convOutputExp 3 and residualExp 5 give -2; otherwise the value is 0.
	    routine1.set("ALIGN_ML_SHIFT", (convOutputExp < residualExp) ? (convOutputExp - residualExp) : 0);
	    
	    routine1.set("ML_REFACTOR_BASE", getDfmAddr(sdmaEngCoeffMlFactor, EngCapabilities.CopyType.DFM_SRC));
	    
	    command.add(RoutineAdapter.getConfigList(routine1));
	    
	    //copy ofmap
	    AguCopy dfmCpOfmap = new AguCopy(ofmap.getMant(),SdmaModuls.AGU_SNK,EngCapabilities.CopyType.DFM_SNK);
	    Integer ofmapGlBase = getFlnMemOptInfoBase(ofmap.getMant());
	    dfmCpOfmap.setBaseGlobalRef(ofmapGlBase);
	    dfmCpOfmap.SetAgu(ofmap.getMant());
	    command.add(dfmCpOfmap.setGetConfigListParamsAndDefaults(sdmaEng));
	    
	    DataManip dataManipSnk = new DataManip(ofmap.getMant());
        dataManipSnk.setDataManipMask(0xffffffff >>> padding); 
        command.add(dataManipSnk.setGetConfigListParams(sdmaEng));
	    
	    //copy residual
        AguCopy dfmCpRes = new AguCopy(residue.getMant(),SdmaModuls.AGU_SRC,EngCapabilities.CopyType.DFM_SRC);
	    Integer resGlBase = getFlnMemOptInfoBase(residue.getMant());
	    dfmCpRes.setBaseGlobalRef(resGlBase);
	    dfmCpRes.SetAgu(residue.getMant());
	    command.add(dfmCpRes.setGetConfigListParamsAndDefaults(sdmaEngRes));
	    
	    AguCopy dfmCpCoeffExp = new AguCopy(deltaQInfo.getExp(),SdmaModuls.AGU_SRC,EngCapabilities.CopyType.DFM_SRC);
	    dfmCpCoeffExp.setBaseGlobalRef(getFlnMemOptInfoBase(deltaQInfo.getExp()));
	    dfmCpCoeffExp.SetAgu(deltaQInfo.getExp());
	    command.add(dfmCpCoeffExp.setGetConfigListParamsAndDefaults(sdmaEngDeltaExp));
	    
	    AguCopy dfmcoeffMlFactor = new AguCopy(deltaQInfo.getMant(), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
	    dfmcoeffMlFactor.setBaseGlobalRef(getFlnMemOptInfoBase(deltaQInfo.getMant()));
	    dfmcoeffMlFactor.SetAgu(deltaQInfo.getMant());
	    command.add(dfmcoeffMlFactor.setGetConfigListParamsAndDefaults(sdmaEngCoeffMlFactor));
	    
	    command.add(addCyclicShiftConfig(sdmaEng, ofmap.getMant(), isRightOutput ? 0 : 1));
		command.add(addWemConfig(sdmaEng, isRightOutput ? 1 : 0));
		
		addNewCommand(command);
	}
	
	/**
	 * control 0 enables the upper 16 bits (0xFFFF0000); any other value enables the lower 16 bits.
	 */
	private ConfigList addWemConfig(IEngines engine, int control) {
		Wem wem = new Wem(control == 0 ? 0xFFFF0000 : 0x0000FFFF);
		return wem.setGetConfigListParams(engine);
	}
	
	/**
	 * Callers pass control 0 or 1, giving a cyclic shift of 0 or 16 bits.
	 */
	private ConfigList addCyclicShiftConfig(IEngines engine, TensorDescriptor ifmap, int control) {
		DataManip dataManip = new DataManip(ifmap);
		dataManip.setCyclicShift(control * 16);
		return dataManip.setGetConfigListParams(engine);
	}
}
