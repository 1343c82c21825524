/*
 * Fixed lookup tables map an axis or base index to the SDMA register that holds that setting, so
 * code can write per-dimension values in a loop instead of naming each register. Source and sink
 * address-generator registers (increment, repeat, offset, mod) come in four-entry arrays, zero-pad
 * multiplier and threshold registers in four-entry arrays, and base addresses in three-entry
 * low/high pairs.
 */
package routine.sdspV1.sdma;

import controlResources.common.SdmaRegsE;

public class SdmaRegsT {
	/**
	 * Index i selects the zero-pad multiplier register for axis i, from 0 to 3.
	 */
	public static final SdmaRegsE[] srcMeminc =new SdmaRegsE[] { SdmaRegsE.ZPAD_MULT_AXIS_0, SdmaRegsE.ZPAD_MULT_AXIS_1, SdmaRegsE.ZPAD_MULT_AXIS_2,SdmaRegsE.ZPAD_MULT_AXIS_3};
	/**
	 * Each source AGU table has four entries, the same as maxDimSizesAgu, so a dimension index
	 * below that bound selects the register for that dimension.
	 */
	public static final SdmaRegsE[] srcInc = new SdmaRegsE[] {SdmaRegsE.SRC_ND_AGU_INC_1,SdmaRegsE.SRC_ND_AGU_INC_2,SdmaRegsE.SRC_ND_AGU_INC_3,SdmaRegsE.SRC_ND_AGU_INC_4};
	public static final SdmaRegsE[] srcRpt = new SdmaRegsE[] {SdmaRegsE.SRC_ND_AGU_RPT_1,SdmaRegsE.SRC_ND_AGU_RPT_2,SdmaRegsE.SRC_ND_AGU_RPT_3,SdmaRegsE.SRC_ND_AGU_RPT_4};
	public static final SdmaRegsE[] srcOff = new SdmaRegsE[] {SdmaRegsE.SRC_ND_AGU_OFST_1,SdmaRegsE.SRC_ND_AGU_OFST_2,SdmaRegsE.SRC_ND_AGU_OFST_3,SdmaRegsE.SRC_ND_AGU_OFST_4};
	public static final SdmaRegsE[] srcMod = new SdmaRegsE[] {SdmaRegsE.SRC_ND_AGU_MOD_1,SdmaRegsE.SRC_ND_AGU_MOD_2,SdmaRegsE.SRC_ND_AGU_MOD_3,SdmaRegsE.SRC_ND_AGU_MOD_4};
	
	/**
	 * Sink counterparts of the source AGU tables, with the same four-entry layout and index order.
	 */
	public static final SdmaRegsE[] snkInc = new SdmaRegsE[] {SdmaRegsE.SNK_ND_AGU_INC_1,SdmaRegsE.SNK_ND_AGU_INC_2,SdmaRegsE.SNK_ND_AGU_INC_3,SdmaRegsE.SNK_ND_AGU_INC_4};
	public static final SdmaRegsE[] snkRpt = new SdmaRegsE[] {SdmaRegsE.SNK_ND_AGU_RPT_1,SdmaRegsE.SNK_ND_AGU_RPT_2,SdmaRegsE.SNK_ND_AGU_RPT_3,SdmaRegsE.SNK_ND_AGU_RPT_4};
	public static final SdmaRegsE[] snkOff = new SdmaRegsE[] {SdmaRegsE.SNK_ND_AGU_OFST_1,SdmaRegsE.SNK_ND_AGU_OFST_2,SdmaRegsE.SNK_ND_AGU_OFST_3,SdmaRegsE.SNK_ND_AGU_OFST_4};
	public static final SdmaRegsE[] snkMod = new SdmaRegsE[] {SdmaRegsE.SNK_ND_AGU_MOD_1,SdmaRegsE.SNK_ND_AGU_MOD_2,SdmaRegsE.SNK_ND_AGU_MOD_3,SdmaRegsE.SNK_ND_AGU_MOD_4};
	/**
	 * Low and high zero-pad thresholds per axis; entry i of each array belongs to the same axis.
	 */
	public static final SdmaRegsE[] srcZpadThrLow=new SdmaRegsE[] {SdmaRegsE.ZPAD_THRESH_LW_AXIS_0,SdmaRegsE.ZPAD_THRESH_LW_AXIS_1,SdmaRegsE.ZPAD_THRESH_LW_AXIS_2,SdmaRegsE.ZPAD_THRESH_LW_AXIS_3};
	public static final SdmaRegsE[] srcZpadThrHigh=new SdmaRegsE[] {SdmaRegsE.ZPAD_THRESH_HGH_AXIS_0,SdmaRegsE.ZPAD_THRESH_HGH_AXIS_1,SdmaRegsE.ZPAD_THRESH_HGH_AXIS_2,SdmaRegsE.ZPAD_THRESH_HGH_AXIS_3};
	
	/**
	 * Each base address is written as two registers, low and high, and entry i of the Low and High
	 * arrays belongs to the same base; there are three bases, as numOfBases states.
	 */
	public static final SdmaRegsE[] snkBaseLow = new SdmaRegsE[] {SdmaRegsE.SNK_ND_AGU_BASE_0_LOW,SdmaRegsE.SNK_ND_AGU_BASE_1_LOW, SdmaRegsE.SNK_ND_AGU_BASE_2_LOW};
	public static final SdmaRegsE[] snkBaseHigh =new SdmaRegsE[] {SdmaRegsE.SNK_ND_AGU_BASE_0_HIGH,SdmaRegsE.SNK_ND_AGU_BASE_1_HIGH, SdmaRegsE.SNK_ND_AGU_BASE_2_HIGH};
	public static final SdmaRegsE[] srcBaseLow  = new SdmaRegsE[] {SdmaRegsE.SRC_ND_AGU_BASE_0_LOW, SdmaRegsE.SRC_ND_AGU_BASE_1_LOW,SdmaRegsE.SRC_ND_AGU_BASE_2_LOW}; 
	public static final SdmaRegsE[] srcBaseHigh  =new SdmaRegsE[] {SdmaRegsE.SRC_ND_AGU_BASE_0_HIGH,SdmaRegsE.SRC_ND_AGU_BASE_1_HIGH, SdmaRegsE.SRC_ND_AGU_BASE_2_HIGH};
	
	public static final int maxDimSizesAgu = 4;
	public static final int maxDimSizesZp = 3;
	public static final int numOfBases =3;
}
