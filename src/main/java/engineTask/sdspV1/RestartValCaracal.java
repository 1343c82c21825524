/*
 * Builds a list of register writes that set the queue configuration entries Q16 through Q63 to
 * zero, for use after a restart. One static method creates a list tagged with the CONTROL engine
 * type and fills it with fixed address, name and value triples. No state is kept, so every call
 * builds a new list.
 */
package engineTask.sdspV1;

import cfgModel.ConfigList;

import controlResources.common.EngCapabilities;

/**
 * Repair procedure to apply after Caracal is restarted.
 *
 */
public class RestartValCaracal {
	
	/**
	 * Each call constructs a new list, so a caller that edits the result does not change what
	 * later calls return.
	 */
	public static ConfigList getCmndStartProcedure(){
		
		ConfigList cfgList = new ConfigList(EngCapabilities.EngineType.CONTROL);

		// Queue entries are spaced 0x10 apart, so Q17 is at 0x2fBE10 and Q32 is at 0x2fBE00 +
		// 16*0x10 = 0x2fBF00.
		cfgList.add(0x2fBE00, "QUEUE_ARRAY_Q16_CFG", 0);
		cfgList.add(0x2fBE10, "QUEUE_ARRAY_Q17_CFG", 0);
		cfgList.add(0x2fBE20, "QUEUE_ARRAY_Q18_CFG", 0);
		cfgList.add(0x2fBE30, "QUEUE_ARRAY_Q19_CFG", 0);
		cfgList.add(0x2fBE40, "QUEUE_ARRAY_Q20_CFG", 0);
		cfgList.add(0x2fBE50, "QUEUE_ARRAY_Q21_CFG", 0);
		// From here the sequence starts again at Q16 and runs without a gap up to Q63, so Q16
		// through Q21 are each given the value 0 twice.
		cfgList.add(0x2fBE00, "QUEUE_ARRAY_Q16_CFG", 0);
		cfgList.add(0x2fBE10, "QUEUE_ARRAY_Q17_CFG", 0);
		cfgList.add(0x2fBE20, "QUEUE_ARRAY_Q18_CFG", 0);
		cfgList.add(0x2fBE30, "QUEUE_ARRAY_Q19_CFG", 0);
		cfgList.add(0x2fBE40, "QUEUE_ARRAY_Q20_CFG", 0);
		cfgList.add(0x2fBE50, "QUEUE_ARRAY_Q21_CFG", 0);
		cfgList.add(0x2fBE60, "QUEUE_ARRAY_Q22_CFG", 0);
		cfgList.add(0x2fBE70, "QUEUE_ARRAY_Q23_CFG", 0);
		cfgList.add(0x2fBE80, "QUEUE_ARRAY_Q24_CFG", 0);
		cfgList.add(0x2fBE90, "QUEUE_ARRAY_Q25_CFG", 0);
		cfgList.add(0x2fBEa0, "QUEUE_ARRAY_Q26_CFG", 0);
		cfgList.add(0x2fBEb0, "QUEUE_ARRAY_Q27_CFG", 0);
		cfgList.add(0x2fBEc0, "QUEUE_ARRAY_Q28_CFG", 0);
		cfgList.add(0x2fBEd0, "QUEUE_ARRAY_Q29_CFG", 0);
		cfgList.add(0x2fBEe0, "QUEUE_ARRAY_Q30_CFG", 0);
		cfgList.add(0x2fBEf0, "QUEUE_ARRAY_Q31_CFG", 0);
		cfgList.add(0x2fBF00, "QUEUE_ARRAY_Q32_CFG", 0);
		cfgList.add(0x2fBF10, "QUEUE_ARRAY_Q33_CFG", 0);
		cfgList.add(0x2fBF20, "QUEUE_ARRAY_Q34_CFG", 0);
		cfgList.add(0x2fBF30, "QUEUE_ARRAY_Q35_CFG", 0);
		cfgList.add(0x2fBF40, "QUEUE_ARRAY_Q36_CFG", 0);
		cfgList.add(0x2fBF50, "QUEUE_ARRAY_Q37_CFG", 0);
		cfgList.add(0x2fBF60, "QUEUE_ARRAY_Q38_CFG", 0);
		cfgList.add(0x2fBF70, "QUEUE_ARRAY_Q39_CFG", 0);
		cfgList.add(0x2fBF80, "QUEUE_ARRAY_Q40_CFG", 0);
		cfgList.add(0x2fBF90, "QUEUE_ARRAY_Q41_CFG", 0);
		cfgList.add(0x2fBFa0, "QUEUE_ARRAY_Q42_CFG", 0);
		cfgList.add(0x2fBFb0, "QUEUE_ARRAY_Q43_CFG", 0);
		cfgList.add(0x2fBFc0, "QUEUE_ARRAY_Q44_CFG", 0);
		cfgList.add(0x2fBFd0, "QUEUE_ARRAY_Q45_CFG", 0);
		cfgList.add(0x2fBFe0, "QUEUE_ARRAY_Q46_CFG", 0);
		cfgList.add(0x2fBFf0, "QUEUE_ARRAY_Q47_CFG", 0);
		// Going from Q47 at 0x2fBFf0 to Q48, the address carries into the next digit: 0x2fBFf0 +
		// 0x10 = 0x2fC000, keeping the same 0x10 stride.
		cfgList.add(0x2fC000, "QUEUE_ARRAY_Q48_CFG", 0);
		cfgList.add(0x2fC010, "QUEUE_ARRAY_Q49_CFG", 0);
		cfgList.add(0x2fC020, "QUEUE_ARRAY_Q50_CFG", 0);
		cfgList.add(0x2fC030, "QUEUE_ARRAY_Q51_CFG", 0);
		cfgList.add(0x2fC040, "QUEUE_ARRAY_Q52_CFG", 0);
		cfgList.add(0x2fC050, "QUEUE_ARRAY_Q53_CFG", 0);
		cfgList.add(0x2fC060, "QUEUE_ARRAY_Q54_CFG", 0);
		cfgList.add(0x2fC070, "QUEUE_ARRAY_Q55_CFG", 0);
		cfgList.add(0x2fC080, "QUEUE_ARRAY_Q56_CFG", 0);
		cfgList.add(0x2fC090, "QUEUE_ARRAY_Q57_CFG", 0);
		cfgList.add(0x2fC0a0, "QUEUE_ARRAY_Q58_CFG", 0);
		cfgList.add(0x2fC0b0, "QUEUE_ARRAY_Q59_CFG", 0);
		cfgList.add(0x2fC0c0, "QUEUE_ARRAY_Q60_CFG", 0);
		cfgList.add(0x2fC0d0, "QUEUE_ARRAY_Q61_CFG", 0);
		cfgList.add(0x2fC0e0, "QUEUE_ARRAY_Q62_CFG", 0);
		// Q63 closes the range; its address is 0x2fBE00 + 47*0x10 = 0x2fC0f0.
		cfgList.add(0x2fC0f0, "QUEUE_ARRAY_Q63_CFG", 0);

		// The list is only built and returned here, and applying these writes is left to the
		// caller.
		return cfgList;
	}

}
