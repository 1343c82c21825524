/*
 * Queues SDMA register name/value pairs and builds a ConfigList of addressed writes for a copy
 * engine. setEngAlloc stores the engine and fetches its base address. Subclasses override
 * setConfigListParams to queue their registers, while setDefaultsConfig queues defaults that
 * depend on which SDMA modules the allocated engine has. getConfigList asserts that base was set,
 * then emits each queued pair in insertion order at base plus the register offset shifted by
 * WorkInProcess.addressAdjust. setEngAlloc therefore has to run before getConfigList and, for the
 * module checks, before setDefaultsConfig.
 */
package routine.sdspV2.sdma;

import cfgModel.Config;
import cfgModel.ConfigList;

import controlResources.common.EngCapabilities;
import controlResources.common.EnginesCommon;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;
import controlResources.common.SdmaRegsE;

import dsp.common.TestOptions;
import dsp.common.Tuple2;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;
import hwDescManager.common.ProtiumMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lynxWorkInProcess.WorkInProcess;

public class BasicModule {
	/**
	 * The value -1 means setEngAlloc has not run yet; getConfigList asserts against it.
	 */
	public int base = -1; // mark dummy init value

	// Additional members
	// controlResource alloc
	protected IEngines engAlloc;
	/**
	 * Defaults to SDMA; setDefaultsConfig takes its own cpEngType parameter and never reads this
	 * field.
	 */
	public EngCapabilities.CopyType cpEngType;

	// tuple to hold li value:
	private final List<Tuple2<SdmaRegsE, Integer>> regValTupple;
	private Map<SdmaRegsE, Integer> argsMap;
	protected EngCapabilities engRequirements;

	// Constructor
	public BasicModule() {
		// This empty map is replaced at the end of the constructor by the hardware-description
		// register table.
		argsMap = new HashMap<>();
		regValTupple = new ArrayList<>();
		engAlloc = EnginesCommon.UNDEFINED;
		cpEngType = EngCapabilities.CopyType.SDMA;
		engRequirements = new EngCapabilities();
		argsMap = HwDescApi.getInstance().getCrSysApi().getSdmaRegs();
	}

	/**
	 * Asserts that a chip system is selected, then asks the control resources whether the module
	 * exists on the engine held in engAlloc. Before setEngAlloc runs, engAlloc is still UNDEFINED.
	 */
	protected boolean isModulExist(SdmaModuls modul) {
		TestOptions.getInstance().assertion(HwDescApi.getInstance().getCrSystem() != HwDescSystems.UNDEFINED,
				"Chip is not defined");
		return HwDescApi.getInstance().getControlResourcesApi().isModulExist(modul, engAlloc);
	}

	protected void addEngRequirement(EngCapabilities.Functionality engRequirement) {
		engRequirements.add(engRequirement);
	}

	// ----------------------------------- Public Access Methods
	// -----------------------------------------------
	public IEngines getEngAlloc(){return engAlloc;}
	public EngCapabilities.CopyType getCpEngAlloc(){return cpEngType;}
	public void setCpEngAlloc(EngCapabilities.CopyType cpEngType){this.cpEngType = cpEngType;}

	/**
	 * Storing the engine also caches its base address, which every Config address built later is
	 * offset from.
	 */
	public void setEngAlloc(IEngines engAlloc) {
		this.engAlloc = engAlloc;
		base = HwDescApi.getInstance().getAddrManagerApi().getEngineBaseAddr(this.engAlloc);
	}
	/**
	 * update regValTupele using  <tt>argsMap</tt> and <tt>engAlloc</tt>;
	 *   put in this list: {@code Config(base + (argsMap.get(name) << addressAdjust), nameString, Val); }
	 */
	public void setConfigListParams(){};

	// --------------- ConfigListObject API -----------------------------------------------
	public ConfigList getConfigList(IEngines sdmaEng) {
		TestOptions.getInstance().assertion(base != -1, " base was not initialized");
		ConfigList configList = new ConfigList(EngCapabilities.EngineType.COPY, sdmaEng);
		configList.setRoutineName("AguCopy");
		for (int i = 0; i < regValTupple.size(); i++) {
			configList.add(getSingleConfig(regValTupple.get(i)));
		}
		configList.getEngRequirements().addAll(engRequirements);
		return configList;
	}

	// ----------------------------------- Private Access Methods
	// -----------------------------------------------
	protected void addToCfgList(SdmaRegsE name, Integer value) {
		Tuple2<SdmaRegsE, Integer> nameValPar = new Tuple2<>(name, value);
		regValTupple.add(nameValPar);
	}

	private Config getSingleConfig(Tuple2<SdmaRegsE, Integer> nameValPar) {
		SdmaRegsE name = nameValPar.first;
		String nameString = getSdmaRegName(nameValPar.first);
		Integer Val = nameValPar.second;

		if (!argsMap.containsKey(name)) {
			TestOptions.getInstance().assertion(false,
					"ERROR AcmlFunc 3:" + this.getClass().getSimpleName() + "." + name + ": Not found!!!");
		}
		// The parentheses are required because + binds tighter than <<. For example, base 0x1000,
		// offset 4 and addressAdjust 2 give 0x1000 + 16 = 0x1010.
		return new Config(base + (argsMap.get(name) << WorkInProcess.addressAdjust), nameString, Val);
	}

	private static String getSdmaRegName(SdmaRegsE regId){ return regId.name();}

	/**
	 * put defaults into <tt>regValTupple</tt>  using <tt>engAlloc<tt>
	 */
	public void setDefaultsConfig(EngCapabilities.CopyType cpEngType, IEngines sdspType) {
		// INTLV
		if (isModulExist(SdmaModuls.INTERLEAVER)) {
			// Interleaver defaults are queued only when the allocated engine has that module; ZPAD
			// and data manipulation use the same guard, while the other registers are queued
			// unconditionally.
			addToCfgList(SdmaRegsE.CORE_0_INTLV_CFG, 512);
			addToCfgList(SdmaRegsE.CORE_0_INTLV_MASK_IN_LOW, 65535);
			addToCfgList(SdmaRegsE.CORE_0_INTLV_MASK_IN_HIGH, 65535);
			addToCfgList(SdmaRegsE.CORE_0_INTLV_MASK_OUT_LOW, 65535);
			addToCfgList(SdmaRegsE.CORE_0_INTLV_MASK_OUT_HIGH, 65535);
		}

		// ZPAD
		if (isModulExist(SdmaModuls.ZPAD)) {
			addToCfgList(SdmaRegsE.ZPAD_CFG, 0);
		}

		addToCfgList(SdmaRegsE.SRC_AGU_SUM_CFG, 0);
		addToCfgList(SdmaRegsE.CORE_0_DECOMP_CFG_0, 1);

		// DATA MANIPULATION
		if (isModulExist(SdmaModuls.DATA_MANIPULATION)) {
			addToCfgList(SdmaRegsE.CORE_0_D_MANIP_CFG, 240);
			addToCfgList(SdmaRegsE.CORE_0_D_MANIP_BYTE_MASK_LOW, 0);
			addToCfgList(SdmaRegsE.CORE_0_D_MANIP_BYTE_MASK_HIGH, 0);
			addToCfgList(SdmaRegsE.CORE_0_D_MANIP_DATA_SHFT, 0);
			addToCfgList(SdmaRegsE.CORE_0_CYC_SHFT, 0);

			// value thresholds only on TIGER in protium mode
			if ((HwDescApi.getInstance().getCrSystem() == HwDescSystems.TIGER) && (HwDescApi.getInstance().getProtiumMode() == ProtiumMode.PROTIUM_MODE) ){
				addToCfgList(SdmaRegsE.CORE_0_D_MANIP_VTHRESH_LOW, 0);
				addToCfgList(SdmaRegsE.CORE_0_D_MANIP_VTHRESH_HIGH, 0);
			}
		}
		addToCfgList(SdmaRegsE.SNK_WEM_LOW, 65535);
		addToCfgList(SdmaRegsE.SNK_WEM_HIGH, 65535);

		// PACK LOAD
		addToCfgList(SdmaRegsE.PACK_CFG, 1);

		// initialize values for slicing (0 when disabled)
		addToCfgList(SdmaRegsE.SLICER_CFG, 0);

		addToCfgList(SdmaRegsE.SNK_AGU_SUM_CFG, 0);
		// by default use round mode and no sat
		addToCfgList(SdmaRegsE.SINK_PILING_EN, 0);

		//unpack
		addToCfgList(SdmaRegsE.UNPACK_CFG, 1);
		//cache
		addToCfgList(SdmaRegsE.SRC_SOURCE_CACHE_EN, 1);

	}

	/** set Defaults Config for zero arguments case */
	public void setDefaultsConfig() {
		// Both shorter overloads fall back to SDMA and UNDEFINED, but the full method reads
		// neither argument, so all three queue the same registers.
		setDefaultsConfig(EngCapabilities.CopyType.SDMA,EnginesCommon.UNDEFINED);
	}
	/** set Defaults Config for one argument case */

	public void setDefaultsConfig(EngCapabilities.CopyType cpEngType) {
		setDefaultsConfig(cpEngType,EnginesCommon.UNDEFINED);
	}

	/** clean the configuration list. */
	public void cleanCfgList() {
		// Only the queue is emptied; base, engAlloc and engRequirements remain, so the module can
		// be refilled for the same engine.
		regValTupple.clear();
	}

}
