package routine.sdspV2.sdma;

import cfgModel.Config;
import cfgModel.ConfigList;

import dsp.common.Calc;

import hwDescManager.common.HwDescApi;

import java.util.ArrayList;
import java.util.List;

public class SdmaBigDimConv extends BasicModule{
	
	/**
	 * The last matching entry wins, and 0 is returned when none matches. The other getters follow
	 * the same rule.
	 */
	public static int getBase0Low(List<Config> cfgList) {
		int baseLow = 0;
		for (Config config : cfgList) {
			if (config.addrStr.equals("SRC_ND_AGU_BASE_0_LOW")) {
				baseLow = config.value;
			}
		}
		return baseLow;
	}
	
	public static int getBase0High(List<Config> cfgList) {
		int baseHigh = 0;
		for (Config config : cfgList) {
			if (config.addrStr.equals("SRC_ND_AGU_BASE_0_HIGH")) {
				baseHigh = config.value;
			}
		}
		return baseHigh;
	}
	
	/**
	 * get the offset fields in all active dimensions 
	 * (usually used together with getActiveDim)
	 * @param cfgList
	 * @param dimList
	 * @return
	 */
	public static int[] getOffetDim(List<Config> cfgList, List<Integer> dimList) {
		// offset is not reset between dimensions, so a dimension with no OFST entry repeats the
		// previous value, or 0 for the first. Register names are 1-based, so dimension 0 reads
		// SRC_ND_AGU_OFST_1.
		List<Integer> offsetDim = new ArrayList<>();
		int offset = 0 ;
		for(int dim: dimList) {
			for (Config config : cfgList) {
				if (config.addrStr.equals("SRC_ND_AGU_OFST_" + (dim + 1))) {
					offset = config.value;
				}
			}
			offsetDim.add(offset);
		}
		
		int[] offsets = new int[offsetDim.size()];
	    for (int i=0; i < offsetDim.size(); i++) offsets[i] = offsetDim.get(i).intValue();
	    
		return offsets;
	}
	
	/**
	 * get the number of repetitions in all active dimensions 
	 * (usually used together with getActiveDim)
	 * @param cfgList
	 * @param dimList
	 * @return
	 */
	public static int[] getRptDim(List<Config> cfgList, List<Integer> dimList) {
		List<Integer> rptDim = new ArrayList<>();
		// rptValue carries over between dimensions in the same way as the offsets.
		int rptValue = 0;
		for(int dim: dimList) {
			for (Config config : cfgList) {
				if (config.addrStr.equals("SRC_ND_AGU_RPT_" + (dim + 1))) {
					rptValue = config.value;
				}
			}
			rptDim.add(rptValue);
		}
		int[] rpts = new int[rptDim.size()];
		for(int i =0; i< rptDim.size(); i++) rpts[i] = rptDim.get(i).intValue();
		
		return rpts;
	}
	
	/**
	 * get the increment fields in all active dimensions 
	 * (usually used together with getActiveDim)
	 * @param cfgList
	 * @param dimList
	 * @return
	 */
	public static int[] getIncDim(List<Config> cfgList, List<Integer> dimList) {
		List<Integer> incDim = new ArrayList<>();
		// incValue carries over between dimensions in the same way as the offsets.
		int incValue = 0;
		for(int dim: dimList) {
			for (Config config : cfgList) {
				if (config.addrStr.equals("SRC_ND_AGU_INC_" + (dim + 1))) {
					incValue = config.value;
				}
			}
			incDim.add(incValue);
		}
		
		int[] incs = new int[incDim.size()];	    
		for(int i =0; i< incDim.size(); i++) incs[i] = incDim.get(i).intValue();
		
		return incs;
	}
	
	/**
	 * calculating the maximal element reached: the sum of offsets
	 * plus (repetitions - 1) * increment for every dimension
	 * @param sumOffset
	 * @param rpts
	 * @param incs
	 * @return
	 */
	public static int calcMaxElement(int sumOffset, int[] rpts, int[] incs) {
		int maxElement = sumOffset;
		// rpts must be at least as long as incs. Example: sumOffset 10, rpts {4, 2} and incs {3,
		// 100} give 10 + 9 + 100 = 119.
		for(int i=0; i<incs.length; i++) maxElement = maxElement + ((rpts[i]-1) * incs[i]);
		return maxElement;
	}
	
	/**
	 * return the low threshold value of a given dimension
	 * @param activeThrDim
	 * @param cfgList
	 * @return
	 */
	public static int getLowThr(int activeThrDim, List<Config> cfgList){
		  int thrLowVal = 0;
		  for (Config config : cfgList) {
				// ZPAD axis names use the selector index as is, with no +1 as in the AGU names.
				if (config.addrStr.equals("ZPAD_THRESH_LW_AXIS_" + activeThrDim)) {
					thrLowVal = config.value;
				}
		   }
		  return thrLowVal;
	   }
	
	/**
	 * return the high threshold value of a given dimension
	 * @param activeThrDim
	 * @param cfgList
	 * @return
	 */
	public static int getHighThr(int activeThrDim, List<Config> cfgList){
		  int thrHighVal = 0;
		  for (Config config : cfgList) {
				if (config.addrStr.equals("ZPAD_THRESH_HGH_AXIS_" + activeThrDim)) {
					thrHighVal = config.value;
				}
		   }
		  return thrHighVal;
	   }
	
	/**
	 * return the memory increment value of a given dimension
	 * @param activeThrDim
	 * @param cfgList
	 * @return
	 */
	public static int getMemInc(int activeThrDim, List<Config> cfgList){	   
		  int memIncVal = 0;
		  for (Config config : cfgList) {
				if (config.addrStr.equals("ZPAD_MULT_AXIS_" + activeThrDim)) {
					memIncVal = config.value;
				}
		   }
		  return memIncVal;
	}
	
	/**
	 * Sets the low threshold value of a given dimension to zero
	 * @param cfgList
	 * @param activeThrDim
	 * @return
	 */
	public static List<Config> setLowThr(List<Config> cfgList, int activeThrDim) {
		int cfgListSize = cfgList.size();
		// The search runs from the end, so the last matching entry is replaced, the same one the
		// getters read. If nothing matches, the list is left unchanged. The list is changed in
		// place and returned.
		for (int i = cfgListSize -1; i >= 0; i--) {
			  if (cfgList.get(i).addrStr.equals("ZPAD_THRESH_LW_AXIS_" + activeThrDim)) {
				  cfgList.set(i , new Config(cfgList.get(i).addr, cfgList.get(i).addrStr, 0));
				  break;
			  }
		  }
		return cfgList;
	}
	
	/**
	 * Sets the offset values of all active dimensions to zero
	 * @param cfgList
	 * @param dimList
	 * @return
	 */
	public static List<Config> setoffsetDim(List<Config> cfgList, List<Integer> dimList) {
		int cfgListSize = cfgList.size();
		for(int dim: dimList) {
			for (int i = cfgListSize - 1; i >= 0; i--) {
				  if (cfgList.get(i).addrStr.equals("SRC_ND_AGU_OFST_" + (dim + 1))) {
					  cfgList.set(i , new Config(cfgList.get(i).addr, cfgList.get(i).addrStr, 0));
					  break;
				  }
			  }	
		}
		return cfgList;
	}
	
	/**
	 * Sets the high threshold value of a given dimension
	 * @param cfgList
	 * @param activeThrDim
	 * @param highThrValue
	 * @return
	 */
	public static List<Config> setHighThr(List<Config> cfgList, int activeThrDim, int highThrValue) {
		int cfgListSize = cfgList.size();
		for (int i = cfgListSize -1; i >= 0; i--) {
			if (cfgList.get(i).addrStr.equals("ZPAD_THRESH_HGH_AXIS_" + activeThrDim)) {
				cfgList.set(i , new Config(cfgList.get(i).addr, cfgList.get(i).addrStr, highThrValue));
				break;
			}
		}
		return cfgList;
	}
	
	/**
	 * Sets the low part of the source base address 0 to the given value
	 * @param cfgList
	 * @param value
	 * @return
	 */
	public static List<Config> setBase0Low(List<Config> cfgList, int value) {
		int cfgListSize = cfgList.size();
		for (int i = cfgListSize -1; i >= 0; i--) {
			if (cfgList.get(i).addrStr.equals("SRC_ND_AGU_BASE_0_LOW")) {
				cfgList.set(i , new Config(cfgList.get(i).addr, cfgList.get(i).addrStr, value));
				break;
			}
		}
		return cfgList;
	}
	
	/**
	 * returns a list of active dimensions (e.g. [0,1,2,3])
	 * @param cfgList
	 * @param selectorDim
	 * @return
	 */
	public static List<Integer> getActiveDim(List<Config> cfgList, int selectorDim) {
		// ZPAD_CFG holds one 4-bit dimension mask per selector. Example: 0x0A5 gives [0, 2] for
		// selector 0 and [1, 3] for selector 1.
		int zpadCfg = 0;
		List<Integer> activeDimList = new ArrayList<>();
		for (Config config : cfgList) {
			if (config.addrStr.equals("ZPAD_CFG")) {
				zpadCfg = config.value;
			}
		}
		/**shift the bits right by 4 	* the current dim 
		 * and mask the 4 LSB bits*/
		int SelectorDimBitMask = (zpadCfg >> (selectorDim * 4)) & 0xf;
		
		/**check on every bit in the 4 bit number and push all dims with 1 into ret array*/
		for(int i = 0; i < 4; i++) {
			int isDimActive = (SelectorDimBitMask >> i) & 1;
			if(isDimActive == 1) {
				activeDimList.add(i);
			}
		}
		
		return activeDimList;
	}
	
	/**
	 * Sets the high part of the source base address 0 to the given value
	 * @param cfgList
	 * @param value
	 * @return
	 */
	public static List<Config> setBase0High(List<Config> cfgList, int value) {
		int cfgListSize = cfgList.size();
		for (int i = cfgListSize -1; i >= 0; i--) {
			if (cfgList.get(i).addrStr.equals("SRC_ND_AGU_BASE_0_HIGH")) {
				cfgList.set(i , new Config(cfgList.get(i).addr, cfgList.get(i).addrStr, value));
				break;
			}
		}
		return cfgList;
	}
	
	public static ConfigList fixBigDimZp(ConfigList copyCfgIn, CopyZp copyZp) {
		int MAX_VAL = HwDescApi.getInstance().getCrSysApi().getSdmaMaxDimSizeZp();
		// Without the slice flag, the config is returned untouched.
		if (copyZp.isZpadSliceFlag()) {
			List<Config> cfgList = copyCfgIn.getCfgList();
			/**get the base addr from 32bit value of two 16 bit value*/
			int base0 = getBase0Low(cfgList) + (getBase0High(cfgList) << 16);

			/** loop through firstDim,secondDim,thirdDim */
			for (int selectorDim = SdmaConst.firstBase; selectorDim < SdmaConst.MAX_ND_AGU_BASE ; selectorDim++) {
				// Selectors run in order, and dimensions may appear in more than one selector's
				// nibble. Offsets zeroed by an earlier selector read as 0 in later ones.
				List<Integer> dimList = getActiveDim(cfgList, selectorDim);
				/** get the offsets in all dimensions */
				int[] offsets = getOffetDim(cfgList, dimList);
				/** sum the offest values */
				int sumOffset = Calc.sum(offsets);

				/** get repetition amounts in all dimensions*/
				int[] rpts = getRptDim(cfgList, dimList);
				/** get increment values for all dimensions*/
				int[] incs = getIncDim(cfgList, dimList);

				/** calculate the maximal element reached in the active dimensions*/
				int maxElement = calcMaxElement(sumOffset, rpts, incs);

				// The high threshold is read before this selector changes anything.
				int highThr = getHighThr(selectorDim, cfgList);
				// The offsets are folded into the source base. The low threshold and offsets
				// become 0, the high threshold drops by sumOffset but stays at most MAX_VAL, and
				// base0 moves by (sumOffset - lowThr) * memInc. Example: MAX_VAL 1000, highThr
				// 1500, sumOffset 300, lowThr 50, memInc 2 give a threshold of 1000 and base0 +=
				// 500.
				if (maxElement > MAX_VAL) {
					/** in case the maximal element exceeds MAX_VAL */
					
					/** get lower threshold*/
					int lowThr = getLowThr(selectorDim, cfgList);	
					
					/** get memory increment */
					int memInc = getMemInc(selectorDim, cfgList);
					
					/** set low thr to 0*/
					cfgList = setLowThr(cfgList, selectorDim);
					/** set offsets values to 0*/
					cfgList = setoffsetDim(cfgList, dimList);
					/** set high thr to the smaller of MAX and high thr minus the sum of offsets */
					int highThrValue = Math.min(MAX_VAL, (highThr - sumOffset));
					cfgList = setHighThr(cfgList, selectorDim,highThrValue);
					/** add the all dimensions Offset to source base*/
					base0 += ((sumOffset - lowThr) * memInc);
				}else if (highThr > MAX_VAL) {
					/** else set the high threshold in a given dimension to MAXVAL*/
					cfgList = setHighThr(cfgList, selectorDim, MAX_VAL);
				}
			}
			/** set base0 (source) low value*/
			cfgList = setBase0Low(cfgList, base0 & 0xFFFF);
			/** set base0 (source) high value */
			cfgList = setBase0High(cfgList, (base0 >> 16) & 0xFFFF);
			// The base registers are written once after the loop, so every selector's shift adds
			// up in base0. The & 0xFFFF on both halves drops any sign that the shift and add gave
			// to base0.
			copyCfgIn.setCfgList(cfgList);
		}
		return copyCfgIn;

	}
}
