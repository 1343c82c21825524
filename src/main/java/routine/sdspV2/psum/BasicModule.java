/*
 * Collects PSUM register name/value pairs that subclasses queue through addToCfgList, then turns
 * them into a ConfigList for the PSUM engine. The register-to-offset table comes from the
 * HwDescApi singleton when the object is built. getConfigList resolves each queued register to its
 * offset shifted by WorkInProcess.addressAdjust, keeps insertion order and attaches the engine
 * requirements. The queue stays intact across getConfigList calls until cleanCfgList empties it.
 */
package routine.sdspV2.psum;

import cfgModel.Config;
import cfgModel.ConfigList;

import controlResources.common.EngCapabilities;
import controlResources.common.EnginesCommon;
import controlResources.common.IEngines;
import controlResources.lynx.PseRegsE;

import dsp.common.TestOptions;
import dsp.common.Tuple2;

import hwDescManager.common.HwDescApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lynxWorkInProcess.WorkInProcess;

public class BasicModule { 
    //Additional members 
	//controlResource alloc
    protected IEngines 	engAlloc;

    //tuple to hold li value:
    private final List<Tuple2<PseRegsE, Integer>> regValTupple;
    /**
     * The HashMap created here is replaced in the constructor by the table from HwDescApi, so
     * lookups use only that table.
     */
    private  Map<PseRegsE, Integer> argsMap = new HashMap<PseRegsE, Integer>();
    protected EngCapabilities engRequirements;
    
    //Constructor
    public BasicModule() {
    	regValTupple 	= new ArrayList<>();
    	engAlloc		= EnginesCommon.UNDEFINED;
    	engRequirements = new EngCapabilities();
    	argsMap = HwDescApi.getInstance().getCrSysApi().getPseRegs();
    } 
    
	// --------------- ConfigListObject API -----------------------------------------------
	public ConfigList getConfigList() {
		ConfigList configList = new ConfigList(EngCapabilities.EngineType.PSUM);
		configList.setRoutineName("PsumEng");
		for (int i = 0; i < regValTupple.size(); i++) {
			configList.add(getSingleConfig(regValTupple.get(i)));
		}
		configList.getEngRequirements().addAll(engRequirements);
		return configList;
	}

	private Config getSingleConfig(Tuple2<PseRegsE, Integer> nameValPar) {
		PseRegsE name = nameValPar.first;
		String nameString = getPseRegName(nameValPar.first);
		Integer Val = nameValPar.second;

		// A register absent from the offset table is reported through the TestOptions assertion
		// before the lookup below uses it.
		if (!argsMap.containsKey(name)) {
			TestOptions.getInstance().assertion(false, "ERROR AcmlFunc 3:" + this.getClass().getSimpleName() + "." + name + ": Not found!!!");
		}
		// No engine base address is added here, so the address is just the register offset shifted
		// left by addressAdjust.
		return new Config(argsMap.get(name) << WorkInProcess.addressAdjust, nameString, Val);
	}

	private static String getPseRegName(PseRegsE regId){
		return regId.name();
	}

	protected void addToCfgList(PseRegsE name, Integer value) {
		Tuple2<PseRegsE, Integer> nameValPar = new Tuple2<>(name, value);
		regValTupple.add(nameValPar);
	}
	
    /** clean the configuration list. */
    public void cleanCfgList() {
        regValTupple.clear();
    }
}
