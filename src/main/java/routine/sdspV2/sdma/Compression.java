/*
 * Configures the SDMA sink compression stage. The constructor records the mode as its enum
 * ordinal, together with the sign. setGetConfigListParams binds the engine and fetches its base,
 * queues the SNK_COMP_CFG word plus the compression point registers for the mode, and returns the
 * addressed ConfigList.
 */
package routine.sdspV2.sdma;

import cfgModel.ConfigList;

import controlResources.common.IEngines;
import controlResources.common.SdmaRegsE;

public class Compression extends BasicModule {

	private int sign;
	private int compMode;
	
	private final int COMP_CFG_BYPASS_POS = 0;
	private final int COMP_CFG_MODE_POS = 1;
	private final int COMP_CFG_SIGN_POS = 4;

	public Compression(SdmaConst.CompressionModesEnum mode, Integer Sign) {
		   setSign(Sign);
		   setMode(mode);
	}
	// Set params
	@Override
	public void setConfigListParams() {
		// The mode goes in from bit 1 and the sign at bit 4, with bypass bit 0 left clear; ordinal
		// 2 with sign 1 gives (2<<1)+(1<<4) = 4+16 = 20.
		addToCfgList(SdmaRegsE.SNK_COMP_CFG, (getMode() << COMP_CFG_MODE_POS) + (getSign() << COMP_CFG_SIGN_POS));
		// set the compression point indexes
		if (getMode() == SdmaConst.CompressionModesEnum.MODE_8_4.ordinal()) {
			addToCfgList(SdmaRegsE.SNK_COMP_POINTS_00_01, 0x2010);
			addToCfgList(SdmaRegsE.SNK_COMP_POINTS_02_03, 0x4030);
			addToCfgList(SdmaRegsE.SNK_COMP_POINTS_04_05, 0x6050);
			addToCfgList(SdmaRegsE.SNK_COMP_POINTS_06_07, 0x8070);
			addToCfgList(SdmaRegsE.SNK_COMP_POINTS_08_09, 0xA090);
			addToCfgList(SdmaRegsE.SNK_COMP_POINTS_10_11, 0xC0B0);
			addToCfgList(SdmaRegsE.SNK_COMP_POINTS_12_13, 0xE0D0);
			addToCfgList(SdmaRegsE.SNK_COMP_POINTS_14, 0x00F0);
		} else if (getMode() == SdmaConst.CompressionModesEnum.MODE_8_2.ordinal()) {
			addToCfgList(SdmaRegsE.SNK_COMP_POINTS_00_01, 0x8040);
			addToCfgList(SdmaRegsE.SNK_COMP_POINTS_02_03, 0x00C0);
		}
	}
	/**
	 * A second call without cleanCfgList appends another copy of the compression registers to the
	 * inherited queue.
	 */
	public ConfigList setGetConfigListParams(IEngines sdmaEng) {
		setEngAlloc(sdmaEng);
		setConfigListParams();
		return getConfigList(sdmaEng);
	}

	// ----------------------------------- Access Methods -----------------------------------------------
	private void setSign(int sign) {
		this.sign = sign;
	}

	private int getSign() {
		return sign;
	}

	public void setMode(SdmaConst.CompressionModesEnum mode) {
		compMode = mode.ordinal();
	}

	private int getMode() {
		return compMode;
	}
}
