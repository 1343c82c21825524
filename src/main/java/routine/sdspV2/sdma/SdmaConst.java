/*
 * Holds default register values, dimension and base indices, and mode enums shared by the SDMA
 * modules.
 */
package routine.sdspV2.sdma;

public class SdmaConst {
	/**
	 * 0xFFFFFFFF is -1 as an int, the same all-ones mask Interleaver falls back to.
	 */
	static final int defaultInterleaverMaskIn = 0xFFFFFFFF; 
	static final int defaultInterleaverMaskOut = 0xFFFFFFFF; 
	static final int defaultZpThrLowAxis = 0;
	static final int defaultZpThrHghAxis = 0;
	static final int defaultZpMultAxis = 1;
	static final int defaultDatamanipByteMaskLow = 0;
	static final int defaultDatamanipByteMaskHgh = 0;
	static final int defaultDatamanipDataShift = 0;
	static final int defaultDatamanipCycShift = 0;
	static final int defaultDatamanipMask = 0xFFFFFFFF;
	static final int defaultWemMask = 0xFFFFFFFF;
	/**
	 * These are the 16-bit halves of defaultWemMask.
	 */
	static final int defaultWemMaskLow = 0xFFFF;
	static final int defaultWemMaskHgh = 0xFFFF;
	static final int firstDim = 0;
	static final int secondDim = 1;
	static final int thirdDim = 2;
	static final int fourthDim = 3;
	static final int MAX_NOF_ND_AGU = 4;
	static final int firstBase = 0;
	static final int secondBase = 1;
	static final int thirdBase = 2;
	/**
	 * SdmaBigDimConv loops selectorDim from firstBase up to this bound, visiting bases 0, 1 and 2.
	 */
	static final int MAX_ND_AGU_BASE = 3;

	
	/**
	 * The reserved entries keep each named mode at a fixed ordinal from 0 to 15. That is the range
	 * of the four-bit mode field that Decompression writes at bits 1 to 4.
	 */
	public enum DecompressionModesEnum {
		MODE_BYPASS, 
		MODE_1_8_NON_LINEAR, 
		MODE_2_8_NON_LINEAR, 
		MODE_4_8_NON_LINEAR, 
		reserved4, 
		MODE_2_4_LINEAR, 
		MODE_2_8_LINEAR, 
		MODE_4_8_LINEAR, 
		reserved8, 
		reserved9,
		MODE_10_16, 
		reserved11,
		MODE_12_16, 
		reserved13, 
		reserved14, 
		reserved15
	}
	
	public enum PackModesEnum {
		QUARTER_VEC,
		HALF_VEC;
	}

	public enum CompressionModesEnum {
		reserved0, 
		MODE_4_2, 
		MODE_8_2, 
		MODE_8_4, 
		reserved4, 
		MODE_4_1, 
		MODE_8_1, 
		reserved7
	}

}
