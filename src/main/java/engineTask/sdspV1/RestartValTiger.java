/*
 * Builds a list of register writes that set the queue configuration entries Q16 through Q63 to
 * zero, using a second fixed set of addresses. One static method creates a list tagged with the
 * CONTROL engine type and fills it with address, name and value triples in a fixed order. No state
 * is shared between calls, so each call returns a new list.
 */
package engineTask.sdspV1;

import cfgModel.ConfigList;

import controlResources.common.EngCapabilities;

/**
 * Repair procedure to apply after Tiger is restarted.
 *
 */
public class RestartValTiger {
	/**
	 * A new list is built on every call, so a caller that changes the result has no effect on
	 * later calls.
	 */
	public static ConfigList getCmndStartProcedure(){

		ConfigList cfgList = new ConfigList(EngCapabilities.EngineType.CONTROL);

		// Each address here is the address the Caracal list uses for the same queue plus
		// 0x40000000; for example, Q16 is 0x2fBE00 + 0x40000000 = 0x402FBE00. The stride of 0x10
		// between queues is the same.
		cfgList.add(0x402FBE00, "QUEUE_ARRAY_Q16_CFG", 0);
		cfgList.add(0x402FBE10, "QUEUE_ARRAY_Q17_CFG", 0);
		cfgList.add(0x402FBE20, "QUEUE_ARRAY_Q18_CFG", 0);
		cfgList.add(0x402FBE30, "QUEUE_ARRAY_Q19_CFG", 0);
		cfgList.add(0x402FBE40, "QUEUE_ARRAY_Q20_CFG", 0);
		cfgList.add(0x402FBE50, "QUEUE_ARRAY_Q21_CFG", 0);
		// The sequence restarts at Q16 and continues to Q63, so Q16 through Q21 each get the value
		// 0 twice, just as in the Caracal list.
		cfgList.add(0x402FBE00, "QUEUE_ARRAY_Q16_CFG", 0);
		cfgList.add(0x402FBE10, "QUEUE_ARRAY_Q17_CFG", 0);
		cfgList.add(0x402FBE20, "QUEUE_ARRAY_Q18_CFG", 0);
		cfgList.add(0x402FBE30, "QUEUE_ARRAY_Q19_CFG", 0);
		cfgList.add(0x402FBE40, "QUEUE_ARRAY_Q20_CFG", 0);
		cfgList.add(0x402FBE50, "QUEUE_ARRAY_Q21_CFG", 0);
		cfgList.add(0x402FBE60, "QUEUE_ARRAY_Q22_CFG", 0);
		cfgList.add(0x402FBE70, "QUEUE_ARRAY_Q23_CFG", 0);
		cfgList.add(0x402FBE80, "QUEUE_ARRAY_Q24_CFG", 0);
		cfgList.add(0x402FBE90, "QUEUE_ARRAY_Q25_CFG", 0);
		cfgList.add(0x402FBEa0, "QUEUE_ARRAY_Q26_CFG", 0);
		cfgList.add(0x402FBEb0, "QUEUE_ARRAY_Q27_CFG", 0);
		cfgList.add(0x402FBEc0, "QUEUE_ARRAY_Q28_CFG", 0);
		cfgList.add(0x402FBEd0, "QUEUE_ARRAY_Q29_CFG", 0);
		cfgList.add(0x402FBEe0, "QUEUE_ARRAY_Q30_CFG", 0);
		cfgList.add(0x402FBEf0, "QUEUE_ARRAY_Q31_CFG", 0);
		cfgList.add(0x402FBF00, "QUEUE_ARRAY_Q32_CFG", 0);
		cfgList.add(0x402FBF10, "QUEUE_ARRAY_Q33_CFG", 0);
		cfgList.add(0x402FBF20, "QUEUE_ARRAY_Q34_CFG", 0);
		cfgList.add(0x402FBF30, "QUEUE_ARRAY_Q35_CFG", 0);
		cfgList.add(0x402FBF40, "QUEUE_ARRAY_Q36_CFG", 0);
		cfgList.add(0x402FBF50, "QUEUE_ARRAY_Q37_CFG", 0);
		cfgList.add(0x402FBF60, "QUEUE_ARRAY_Q38_CFG", 0);
		cfgList.add(0x402FBF70, "QUEUE_ARRAY_Q39_CFG", 0);
		cfgList.add(0x402FBF80, "QUEUE_ARRAY_Q40_CFG", 0);
		cfgList.add(0x402FBF90, "QUEUE_ARRAY_Q41_CFG", 0);
		cfgList.add(0x402FBFa0, "QUEUE_ARRAY_Q42_CFG", 0);
		cfgList.add(0x402FBFb0, "QUEUE_ARRAY_Q43_CFG", 0);
		cfgList.add(0x402FBFc0, "QUEUE_ARRAY_Q44_CFG", 0);
		cfgList.add(0x402FBFd0, "QUEUE_ARRAY_Q45_CFG", 0);
		cfgList.add(0x402FBFe0, "QUEUE_ARRAY_Q46_CFG", 0);
		cfgList.add(0x402FBFf0, "QUEUE_ARRAY_Q47_CFG", 0);
		// Q48 follows Q47 with a carry: 0x402FBFf0 + 0x10 = 0x402FC000.
		cfgList.add(0x402FC000, "QUEUE_ARRAY_Q48_CFG", 0);
		cfgList.add(0x402FC010, "QUEUE_ARRAY_Q49_CFG", 0);
		cfgList.add(0x402FC020, "QUEUE_ARRAY_Q50_CFG", 0);
		cfgList.add(0x402FC030, "QUEUE_ARRAY_Q51_CFG", 0);
		cfgList.add(0x402FC040, "QUEUE_ARRAY_Q52_CFG", 0);
		cfgList.add(0x402FC050, "QUEUE_ARRAY_Q53_CFG", 0);
		cfgList.add(0x402FC060, "QUEUE_ARRAY_Q54_CFG", 0);
		cfgList.add(0x402FC070, "QUEUE_ARRAY_Q55_CFG", 0);
		cfgList.add(0x402FC080, "QUEUE_ARRAY_Q56_CFG", 0);
		cfgList.add(0x402FC090, "QUEUE_ARRAY_Q57_CFG", 0);
		cfgList.add(0x402FC0a0, "QUEUE_ARRAY_Q58_CFG", 0);
		cfgList.add(0x402FC0b0, "QUEUE_ARRAY_Q59_CFG", 0);
		cfgList.add(0x402FC0c0, "QUEUE_ARRAY_Q60_CFG", 0);
		cfgList.add(0x402FC0d0, "QUEUE_ARRAY_Q61_CFG", 0);
		cfgList.add(0x402FC0e0, "QUEUE_ARRAY_Q62_CFG", 0);
		// The last entry is at 0x402FBE00 + 47*0x10 = 0x402FC0f0.
		cfgList.add(0x402FC0f0, "QUEUE_ARRAY_Q63_CFG", 0);

		// The list is returned without being applied; the caller decides when to use it.
		return cfgList;
	}
}
