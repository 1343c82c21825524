/*
 * Builds the single PACK_CFG register write from a pack count and a pack mode;
 * setGetConfigListParams allocates the engine, adds the write and returns the list.
 */
package routine.sdspV2.sdma;

import cfgModel.ConfigList;

import controlResources.common.IEngines;
import controlResources.common.SdmaRegsE;

public class Pack extends BasicModule {

	private final int CFG_BYPASS_POS = 0;
	private final int CFG_NUM_PACK_POS = 1;
	private final int CFG_MODE_POS = 3;

	private int numPack;
	private int packMode;
	private boolean decompressionFlag;

	/**
	 * Setting All Relevant Pack Information
	 * 
	 * @param mode
	 * @param NumberOfPack
	 */
	public Pack(SdmaConst.PackModesEnum mode, Integer NumberOfPack) {
		setNumPack(NumberOfPack);
		setMode(mode);
	}

	@Override
	public void setConfigListParams() {
		// Bypass bit 0 stays clear; e.g. two packs in HALF_VEC (ordinal 1) give (2 << 1) + (1 <<
		// 3) = 12.
		addToCfgList(SdmaRegsE.PACK_CFG, (getNumPack() << CFG_NUM_PACK_POS) + (getPackMode() << CFG_MODE_POS));
	}

	public ConfigList setGetConfigListParams(IEngines sdmaEng) {
		setEngAlloc(sdmaEng);
		setConfigListParams();
		return getConfigList(sdmaEng);
	}

	private void setNumPack(int numPack) {
		this.numPack = numPack;
	}

	private int getNumPack() {
		return numPack;
	}

	/**
	 * Set Pack Mode
	 * 
	 * @param mode - QUARTER_VEC, HALF_VEC
	 */
	public void setMode(SdmaConst.PackModesEnum mode) {
		// The enum ordinal is the register code, so reordering PackModesEnum changes the value
		// written.
		this.packMode = mode.ordinal();
	}

	private int getPackMode() {
		return packMode;
	}

}
