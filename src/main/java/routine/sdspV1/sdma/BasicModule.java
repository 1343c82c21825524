/*
 * Collects SDMA register writes as ordered (register, value) pairs and turns them into a
 * copy-engine ConfigList. Pairs are queued with addToCfgList, usually through setDefaultsConfig
 * and an overridden setConfigListParams. setEngAlloc fixes the engine and its base address.
 * getConfigList then maps each pair to an absolute address through the chip's register-offset
 * table and appends the collected engine requirements. The queue persists across getConfigList
 * calls until cleanCfgList empties it.
 */
package routine.sdspV1.sdma;

import cfgModel.Config;
import cfgModel.ConfigList;

import controlResources.common.EngCapabilities;
import controlResources.common.EnginesCommon;
import controlResources.common.EnginesTigerCaracal;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;
import controlResources.common.SdmaRegsE;

import dsp.common.TestOptions;
import dsp.common.Tuple2;

import hwDescManager.common.CfgConst;
import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;
import hwDescManager.common.ProtiumMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lynxWorkInProcess.WorkInProcess;

public class BasicModule {
	public BasicModule() {
		regValTupple = new ArrayList<>();
	
		engAlloc = EnginesCommon.UNDEFINED;
		cpEngType = EngCapabilities.CopyType.SDMA;
		engRequirements = new EngCapabilities();
		
		// Register offsets are read from the chip description once, at construction; a register
		// missing from this table is reported later in getSingleConfig.
		argsMap=HwDescApi.getInstance().getCrSysApi().getSdmaRegs();
	}
	
	protected boolean isModulExist(SdmaModuls modul)
	{
		// Module presence is looked up for the engine currently held in engAlloc, so the answer
		// depends on whether setEngAlloc ran before this call.
		TestOptions.getInstance().assertion(HwDescApi.getInstance().getCrSystem() != HwDescSystems.UNDEFINED, "Chip is not defined");
		return (HwDescApi.getInstance().getControlResourcesApi().isModulExist(modul, engAlloc));
	}
	
	protected void addEngRequirement(EngCapabilities.Functionality engRequirement)
	{
		// Each call adds its own one-element group rather than extending an existing one.
		engRequirements.add(new EngCapabilities.Functionality[] {engRequirement});
	}
	
	public IEngines getEngAlloc() {
		return engAlloc;
	}

	public EngCapabilities.CopyType getCpEngAlloc() {
		return cpEngType;
	}

	public void setCpEngAlloc(EngCapabilities.CopyType cpEngType) {
		this.cpEngType = cpEngType;
	}

	public void setEngAlloc(IEngines engAlloc) {
		this.engAlloc = engAlloc;
		
		// The base address is refreshed on every engine change; getConfigList asserts while it is
		// still -1.
		base = HwDescApi.getInstance().getAddrManagerApi().getEngineBaseAddr(this.engAlloc);
	}
	
	
	public void setConfigListParams ()
	{}
	
	public ConfigList getConfigList(IEngines sdmaEng)
	{
		TestOptions.getInstance().assertion(base != -1, " base was not initialized");
		
		ConfigList configList = new ConfigList(EngCapabilities.EngineType.COPY, sdmaEng);
		configList.setRoutineName("AguCopy");

		// Pairs are converted in insertion order and are not removed, so a register queued twice
		// yields two Config entries, and a second call repeats all of them.
		for(int i = 0; i < regValTupple.size(); i++)
			configList.add(getSingleConfig(regValTupple.get(i)));
		
		configList.getEngRequirements().addAll(engRequirements);
		
		return configList;
	}
	
	protected void addToCfgList(SdmaRegsE name, Integer value) {
		Tuple2<SdmaRegsE, Integer> nameValPar  = new Tuple2<>(name, value);
		regValTupple.add(nameValPar);
	}	
	
	private Config getSingleConfig (Tuple2<SdmaRegsE, Integer> nameValPar) {
		SdmaRegsE name = nameValPar.first;
		String nameString = getSdmaRegName(nameValPar.first);
		Integer val = nameValPar.second;
		
		if(!(argsMap.containsKey(name)))
			TestOptions.getInstance().assertion(false, "ERROR AcmlFunc 3:" + this.getClass().getSimpleName() + "." + name + ": Not found!!!");
		
		// The address is base plus the table offset shifted left by WorkInProcess.addressAdjust;
		// with base 0x1000, offset 4 and a shift of 2, the write goes to 0x1010.
		return new Config((base + (argsMap.get(name) << WorkInProcess.addressAdjust)), nameString, val);
	}
	
	private static String getSdmaRegName(SdmaRegsE regId) {
		return regId.name();
	}
	
	public void setDefaultsConfig(EngCapabilities.CopyType cpEngType, IEngines sdspType) {
		Integer copyIcmVal, copyRstrtMskVal;
		
		// ICM and restart-mask values are chosen as a pair per copy type; any type not listed
		// falls back to the plain SDMA pair.
		switch (cpEngType)
		{
			case SDMA:
				copyIcmVal = CfgConst.COPY_ICM_NODFM;
				copyRstrtMskVal = CfgConst.COPY_RSTRT_MSK_NODFM;
				break;
			case DFM_SNK:
				copyIcmVal = CfgConst.COPY_ICM_DFM_WRITE;
				copyRstrtMskVal = CfgConst.COPY_RSTRT_MSK_DFM_WRITE;
				break;
			case DFM_SRC:
				// Port 1 is chosen only when the SDSP is SDSP_A and the held engine is exactly an
				// EnginesTigerCaracal that reports isLowEngineC; the class check runs before the
				// cast, so other engine types get port 0.
				if(sdspType == EnginesTigerCaracal.SDSP_A  && engAlloc.getClass() == EnginesTigerCaracal.class && ((EnginesTigerCaracal)engAlloc).isLowEngineC())
					 copyIcmVal = CfgConst.COPY_ICM_DFM_READ_OUT_PORT1;
				else copyIcmVal = CfgConst.COPY_ICM_DFM_READ_OUT_PORT0;
				copyRstrtMskVal = CfgConst.COPY_RSTRT_MSK_DFM_READ;
				break;
			case DFM_SRC_SNK:
				copyIcmVal = CfgConst.COPY_ICM_DFM_READ_WRITE;
				copyRstrtMskVal = CfgConst.COPY_RSTRT_MSK_DFM_READ_WRITE;
				break;
			default:
				copyIcmVal = CfgConst.COPY_ICM_NODFM;
				copyRstrtMskVal = CfgConst.COPY_RSTRT_MSK_NODFM;
				break;
		}
		
		addToCfgList(SdmaRegsE.ICM, copyIcmVal);
		addToCfgList(SdmaRegsE.RSTRT_MSK, copyRstrtMskVal);
		
		// Optional blocks are queued only if the chip reports the module for the held engine; the
		// chunker and SNK_WEM writes are queued in every case.
		if(isModulExist(SdmaModuls.INTERLEAVER))
		{
			addToCfgList(SdmaRegsE.CORE_0_INTLV_CFG, 512);
			addToCfgList(SdmaRegsE.CORE_0_INTLV_MASK_IN_LOW, 0xffff);
			addToCfgList(SdmaRegsE.CORE_0_INTLV_MASK_IN_HIGH, 0xffff);
			addToCfgList(SdmaRegsE.CORE_0_INTLV_MASK_OUT_LOW, 0xffff);
			addToCfgList(SdmaRegsE.CORE_0_INTLV_MASK_OUT_HIGH, 0xffff);
		}
		
		if(isModulExist(SdmaModuls.ZPAD))
			addToCfgList(SdmaRegsE.ZPAD_CFG, 0);
		
		if(isModulExist(SdmaModuls.DECOMPRESS))
		{
			addToCfgList(SdmaRegsE.CORE_0_DECOMP_CFG_0, 512);
			addToCfgList(SdmaRegsE.CORE_0_DECOMP_CFG_1, 32);
		}
		addToCfgList(SdmaRegsE.CORE_0_CHNKR_BLBR_CFG_0, 3);
		
		if(isModulExist(SdmaModuls.DATA_MANIPULATION))
		{
			addToCfgList(SdmaRegsE.CORE_0_D_MANIP_CFG, 24);
			addToCfgList(SdmaRegsE.CORE_0_D_MANIP_BYTE_MASK_LOW, 0);
			addToCfgList(SdmaRegsE.CORE_0_D_MANIP_BYTE_MASK_HIGH, 0);
			addToCfgList(SdmaRegsE.CORE_0_D_MANIP_DATA_SHFT, 0);
			addToCfgList(SdmaRegsE.CORE_0_CYC_SHFT, 0);
			if(HwDescApi.getInstance().getCrSystem() == HwDescSystems.TIGER && HwDescApi.getInstance().getProtiumMode() == ProtiumMode.PROTIUM_MODE)
			{
				addToCfgList(SdmaRegsE.CORE_0_D_MANIP_VTHRESH_LOW, 0);
				addToCfgList(SdmaRegsE.CORE_0_D_MANIP_VTHRESH_HIGH, 0);
			}
		}
					
		addToCfgList(SdmaRegsE.SNK_WEM_LOW, 0xffff);
		addToCfgList(SdmaRegsE.SNK_WEM_HIGH, 0xffff);
	}
	
	/**
	 * These overloads pass EnginesCommon.UNDEFINED as the SDSP type, so the DFM read port 1 path
	 * is never taken.
	 */
	public void setDefaultsConfig() {
		setDefaultsConfig(EngCapabilities.CopyType.SDMA, EnginesCommon.UNDEFINED);
	}
	
	public void setDefaultsConfig(EngCapabilities.CopyType cpEngType) {
		setDefaultsConfig(cpEngType, EnginesCommon.UNDEFINED);
	}
	
	public void cleanCfgList() {
		regValTupple.clear();
	}
	
	/**
	 * Absolute base address of the held engine; -1 means setEngAlloc has not run.
	 */
	public int base = -1;

	private final List<Tuple2<SdmaRegsE, Integer>> regValTupple;
	
	private Map<SdmaRegsE, Integer> argsMap = new HashMap<SdmaRegsE, Integer>();
	
	protected IEngines engAlloc; 
	
	public EngCapabilities.CopyType cpEngType; 
	
	protected EngCapabilities engRequirements;
}
