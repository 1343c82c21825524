/*
 * Turns a tensor's decompression settings into SDMA register writes. A constructor records the bit
 * width, the on/off flag and an optional lookup table. When the flag is set, setConfigListParams
 * emits the mode word and the packed table registers. setGetConfigListParams allocates the engine
 * before it builds and fetches the list.
 */
package routine.sdspV2.sdma;

import cfgModel.ConfigList;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaRegsE;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.CopyEngTdb;

import java.util.ArrayList;
import java.util.List;

public class Decompression extends BasicModule {
	/**
	 * These are bit positions inside CORE_0_DECOMP_CFG_0. The mode field starts at bit 1 and the
	 * mask-enable bit is at 5, so the mode occupies bits 1 to 4.
	 */
	private final int CFG_BYPASS_POS = 0;
	private final int CFG_MODE_POS = 1;
	private final int CFG_MASK_EN_POS = 5;
	private final int CFG_PAD_DATA_POS = 6;

	private int bits;
	/**
	 * Stays 0 unless setDecompressionMode is called, since neither constructor assigns it.
	 */
	private int decompressionMode;
	private boolean linearDecompression;
	private List<Integer> decompressionLut;
	private boolean decompressionFlag;

	public void setDecompressionFlag(boolean decompressionFlag) {
		this.decompressionFlag = decompressionFlag;
	}

	public Decompression(TensorDescriptor tensorDescriptor, List<Integer> decompressionLut) {
		setBits(tensorDescriptor.getBits());
		// Decompression is turned on for any width below 8 bits, e.g. 4 or 2.
		setDecompressionFlag((tensorDescriptor.getBits() < 8));
		setDecompression(decompressionLut);
	}

	public Decompression(CopyEngTdb copyEngTdb) {
		decompressionFlag = copyEngTdb.getDecompressionFlag();
		setBits(((EtensorDescriptor) copyEngTdb.getPortData(CopyEngTdb.inPort)).getMant().getBits());
		// Without the flag the table is never read, and setConfigListParams skips every table use.
		if (decompressionFlag)
			setDecompression(copyEngTdb.getParamData(CopyEngTdb.decompression_lut).getIntList());
	}

	public boolean isDecompressionFlag() {
		return decompressionFlag;
	}

	@Override
	public void setConfigListParams() {
		if (isDecompressionFlag()) {
			/** add sdma capabilities to eng requirement */
			addEngRequirement(EngCapabilities.Functionality.Decompression);

			int bypass = 0;
			int maskEn = 0;
			int padData = 0;

			// bypass, maskEn and padData are all 0, so the word reduces to decompressionMode << 1;
			// e.g. mode 3 gives 6.
			addToCfgList(SdmaRegsE.CORE_0_DECOMP_CFG_0,
					(bypass << CFG_BYPASS_POS) + 
					(decompressionMode << CFG_MODE_POS) + 
					(maskEn << CFG_MASK_EN_POS) + 
					(padData << CFG_PAD_DATA_POS));
			
			if (!linearDecompression) {
				// Each register holds two table entries, with the even index in the low byte and
				// the odd index in the high byte: entries 255 and 3 give 255 | 768 = 1023.
				addToCfgList(SdmaRegsE.CORE_0_DECOMP_LUT_0_1,decompressionLut.get(0) | (decompressionLut.get(1) << 8));
				addToCfgList(SdmaRegsE.CORE_0_DECOMP_LUT_2_3,decompressionLut.get(2) | (decompressionLut.get(3) << 8));

				// A 4-bit width writes 16 entries across eight registers, and any other width
				// stops at four entries. A shorter table makes get throw
				// IndexOutOfBoundsException.
				if (bits == 4) {
					addToCfgList(SdmaRegsE.CORE_0_DECOMP_LUT_4_5,decompressionLut.get(4) | (decompressionLut.get(5) << 8));
					addToCfgList(SdmaRegsE.CORE_0_DECOMP_LUT_6_7,decompressionLut.get(6) | (decompressionLut.get(7) << 8));
					addToCfgList(SdmaRegsE.CORE_0_DECOMP_LUT_8_9,decompressionLut.get(8) | (decompressionLut.get(9) << 8));
					addToCfgList(SdmaRegsE.CORE_0_DECOMP_LUT_10_11,decompressionLut.get(10) | (decompressionLut.get(11) << 8));
					addToCfgList(SdmaRegsE.CORE_0_DECOMP_LUT_12_13,decompressionLut.get(12) | (decompressionLut.get(13) << 8));
					addToCfgList(SdmaRegsE.CORE_0_DECOMP_LUT_14_15,decompressionLut.get(14) | (decompressionLut.get(15) << 8));
				}
			}
		}
	}

	public void setDecompressionMode(Integer mode) {
		this.decompressionMode = mode;
	}

	public ConfigList setGetConfigListParams(IEngines sdmaEng) {
		setEngAlloc(sdmaEng);
		setConfigListParams();
		return getConfigList(sdmaEng);
	}

	private void setDecompression(List<Integer> decompressionLut) {
		// A null or empty table selects linear decompression, so no table registers are written.
		if (decompressionLut == null || decompressionLut.size() == 0) {
			linearDecompression = true;
		} else {
			linearDecompression = false;
			
			/**convert negative numbers to their unsigned byte value*/
			this.decompressionLut = new ArrayList<Integer>();
			for(Integer lutValue: decompressionLut)
				this.decompressionLut.add((lutValue < 0) ? (256 + lutValue) : lutValue);
		}
	}

	private void setBits(int bits) {
		this.bits = bits;
	}

}
