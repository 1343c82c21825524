/*
 * Adjusts a copy's zero-padding configuration when a padded axis reaches past the SDMA maximum
 * zero-padding dimension size, working on the ConfigList's register entries matched by name. For
 * each of three selector axes it finds the address-generator dims enabled in ZPAD_CFG, reads their
 * offsets, repeats and increments, and computes the furthest element reached. If that exceeds the
 * maximum, the offsets and low threshold are zeroed, the high threshold is shortened and the
 * skipped span is folded into the 32-bit base 0 address. Otherwise only an oversized high
 * threshold is clamped.
 */
package routine.sdspV1.sdma;

import cfgModel.Config;
import cfgModel.ConfigList;

import dsp.common.Calc;

import hwDescManager.common.HwDescApi;

import java.util.ArrayList;
import java.util.List;

public class SdmaBigDimConv extends BasicModule {    
//                     --------------------------------------------------
//    + function name  + input param                    + output param    +  
//     --------------------------------------------------
//    + getBase0Low    + cfgList                        + BaseZeroLow     +
//    + getBase0High   + cfgList                        + BaseZeroHigh    +
//    + getOffetDim    + cfgList, dimList               + dimOffsetList   +
//    + getRptDim      + cfgList, dimList               + dimRptList      +
//    + getIncDim      + cfgList, dimList               + dimIncList      +
//    + calcMaxElement + sumOffset, rpts, incs          + max             +
//    + getLowThr      + activeThrDim, cfgList          + thrLowVal       +
//    + getHighThr     + activeThrDim, cfgList          + thrHighVal      +
//    + getMemInc      + activeThrDim, cfgList          + memIncVal       +
//    + setLowThr      + cfgList , activeThrDim         + cfgList         +
//    + setoffsetDim   + cfgList , dimList              + cfgList         +
//    + setHighThr     + cfgList , activeThrDim         + cfgList         +
//    + setBase0Low    + cfgList                        + cfgList         +
//    + getActiveDim   + cfgList , SelectorDim          + activeDimList   +
//    + setBase0High   + cfgList                        + cfgList         +
//    + fixBigDimZp    + ConfigList copyCfgIn, CopyZp   + ConfigList       +
//     --------------------------------------------------
    // get the value of SRC_ND_AGU_BASE_0_LOW
    public static int getBase0Low(List<Config> cfgList) {
        // When several entries share the name the last one wins, and a missing entry yields 0.
        int baseLow = 0;
        for (Config config:cfgList)
        {
            if (config.addrStr.equals("SRC_ND_AGU_BASE_0_LOW"))
            {
                baseLow = config.value;
            }
        }
        return baseLow;  
    } 
    // get the value of SRC_ND_AGU_BASE_0_HIGH
    public static int getBase0High(List<Config> cfgList) { 
        // Same rules as getBase0Low: the last matching entry wins, and 0 is returned if it is
        // absent.
        int baseHigh = 0;
        for (Config config:cfgList)
        {
            if (config.addrStr.equals("SRC_ND_AGU_BASE_0_HIGH"))
            {
                baseHigh = config.value;
            }
        }
        return baseHigh;
    }
    // get array of actual offsets value from conf regs
    public static int[] getOffetDim(List<Config> cfgList, List<Integer> dimList) {
        // The result is parallel to dimList, one offset per dim in the same order, with 0 for a
        // dim that has no OFST entry. Dim 0, for example, is looked up as SRC_ND_AGU_OFST_1.
        List<Integer> offsetDim = new ArrayList<Integer>();
        int offset = 0;
        for (int dim : dimList)
        {
            offset = 0;
            for (Config config:cfgList)
            {
                //add 1 to dim since conf regs start with 1 and not 0
                if (config.addrStr.equals("SRC_ND_AGU_OFST_"+(dim+1)))
                {
                    offset = config.value;
                }
            }    
            offsetDim.add(offset); 
        }
        int[] offsets = new int[offsetDim.size()]; 
        for (int i = 0; i < offsetDim.size(); i++)
        {
            offsets[i] = offsetDim.get(i);
        }
        return offsets;
    }
    // get array of actual repetition value from conf regs
    public static int[] getRptDim(List<Config> cfgList, List<Integer> dimList) {
        // Parallel to dimList as in getOffetDim. rptValue is reset after each dim, so a missing
        // RPT entry gives 0 rather than the previous dim's value.
        List<Integer> rptDim = new ArrayList<Integer>();
        int rptValue = 0;
        Config config;
        int dim;
        for (int i = 0; i < dimList.size(); i++)
        {
            dim = dimList.get(i);
            for (int j = 0; j < cfgList.size(); j++)
            {
                config = cfgList.get(j);
                //add 1 to dim since conf regs start with 1 and not 0
                if (config.addrStr.equals("SRC_ND_AGU_RPT_"+(dim+1)))
                {
                    rptValue = config.value;
                }                
            }
            rptDim.add(rptValue);
            rptValue = 0;

        }
        int[] rpts = new int[rptDim.size()]; 
        for (int i = 0; i < rptDim.size(); i++)
        {
            rpts[i] = rptDim.get(i);
        } 
        return rpts;
    }
    // get array of actual incrementation value from conf regs
    public static int[] getIncDim(List<Config> cfgList, List<Integer> dimList) {
        // Same lookup as getRptDim over the INC registers: the last match wins and a missing entry
        // gives 0.
        List<Integer> incDim = new ArrayList<Integer>();
        int incValue = 0;
        Config config;
        int dim;
        for (int i = 0; i < dimList.size(); i++)
        {
            dim = dimList.get(i);
            for (int j = 0; j < cfgList.size(); j++)
            {
                config = cfgList.get(j);
                //add 1 to dim since conf regs start with 1 and not 0
                if (config.addrStr.equals("SRC_ND_AGU_INC_"+(dim+1)))
                {
                    incValue = config.value;
                }                
            }
            incDim.add(incValue);
            incValue = 0;

        }
        int[] incs = new int[incDim.size()]; 
        for (int i = 0; i < incDim.size(); i++)
        {
            incs[i] = incDim.get(i);
        } 
        return incs;
    }
    // return max value of expected output
    public static int calcMaxElement(int sumOffset, int[] rpts, int[] incs) {
        // Highest index reached is the summed offsets plus (repeats - 1) * increment per dim.
        // Offset 10, repeats {3,4} and increments {1,5} give 10 + 2 + 15 = 27. A repeat of 0
        // subtracts one increment, and rpts must be at least as long as incs.
        int maxElement = sumOffset;

        for (int i = 0; i < incs.length; i++)
        {
            maxElement += (rpts[i]-1) *incs[i];
        }
        return maxElement;
    }
    // get Thr value from dim select before chunk
    public static int getLowThr(int activeThrDim, List<Config> cfgList) {
        // Thresholds are keyed by the selector axis number itself, without the +1 used for AGU
        // registers. The last match wins and 0 is returned if absent.
        int thrLowVal = 0;
        for (Config config:cfgList)
        {
            if (config.addrStr.equals("ZPAD_THRESH_LW_AXIS_"+activeThrDim))
            {
                thrLowVal = config.value;
            }
        }
        return thrLowVal;  
    } 
    // get Thr value from dim select before chunk
    public static int getHighThr(int activeThrDim, List<Config> cfgList) {
        int thrHighVal = 0;
        for (Config config:cfgList)
        {
            if (config.addrStr.equals("ZPAD_THRESH_HGH_AXIS_"+activeThrDim))
            {
                thrHighVal = config.value;
            }
        }
        return thrHighVal;  
    } 
    public static int getMemInc(int activeThrDim, List<Config> cfgList) {
        // Reads the per-axis multiplier, which fixBigDimZp uses to turn the removed offset span
        // into a base address shift.
        int memIncVal = 0;
        for (Config config:cfgList)
        {
            if (config.addrStr.equals("ZPAD_MULT_AXIS_"+activeThrDim))
            {
                memIncVal = config.value;
            }
        }
        return memIncVal;  
    } 
//                    --------------------------------------------------
//    + function name  + input param             + output param           +  
//     --------------------------------------------------
//    + setLowThr      + cfgList , activeThrDim  + cfgList                + 
    public static List<Config> setLowThr(List<Config> cfgList, int activeThrDim) {  
        // Searches from the end so the entry replaced is the last one with the name, matching the
        // getters' last-wins rule. The list is changed in place, and nothing changes when no entry
        // matches.
        Config config;
        int cfgListSize = cfgList.size();
        for (int i = cfgListSize - 1; i >= 0; i--)
        {
            config = cfgList.get(i);
            if (config.addrStr.equals("ZPAD_THRESH_LW_AXIS_"+activeThrDim))
            {
                cfgList.set(i, new Config(cfgList.get(i).addr,
                                cfgList.get(i).addrStr,
                                0));
                break;
            }
        }
        return cfgList;
    }  
//                    --------------------------------------------------
//    + function name  + input param             + output param           +  
//     --------------------------------------------------
//    + setoffsetDim   + cfgList , dimList       + cfgList                +
    public static List<Config> setoffsetDim(List<Config> cfgList, List<Integer> dimList) {
        // For each dim only the last matching OFST entry is zeroed. cfgListSize can be fixed up
        // front because replacing an entry does not change the list length.
        Config config;
        int cfgListSize = cfgList.size();
        int dim;
        for (int i = 0; i < dimList.size(); i++)
        {
            dim = dimList.get(i);
            for (int j = cfgListSize - 1; j >= 0; j--)
            {
                config = cfgList.get(j);
                //add 1 to dim since conf regs start with 1 and not 0
                if (config.addrStr.equals("SRC_ND_AGU_OFST_"+(dim+1)))
                {
                    cfgList.set(j, new Config(cfgList.get(j).addr,
                                    cfgList.get(j).addrStr,
                                    0));
                    break;
                } 
            }
        }
        return cfgList;
    }    
//                    --------------------------------------------------
//    + function name  + input param             + output param           +  
//     --------------------------------------------------
//    + setHighThr     + cfgList, actual dim rpt + cfgList                + 
    public static List<Config> setHighThr(List<Config> cfgList, int activeThrDim, int actualDimRpt) {  
        // Replaces the last matching high-threshold entry with actualDimRpt, keeping its address
        // and name.
        Config config;
        int cfgListSize = cfgList.size();
        for (int i = cfgListSize - 1; i >= 0; i--)
        {
            config = cfgList.get(i);
            if (config.addrStr.equals("ZPAD_THRESH_HGH_AXIS_"+activeThrDim))
            {
                cfgList.set(i, new Config(cfgList.get(i).addr,
                                cfgList.get(i).addrStr,
                                actualDimRpt));
                break;
            }
        }
        return cfgList;
    }    
    
//                    --------------------------------------------------
//    + function name  + input param             + output param           +  
//     --------------------------------------------------
//    + setBase0Low    + cfgList, value          + cfgList                + 
    public static List<Config> setBase0Low(List<Config> cfgList, int value) {    
        // Writes the value as given; fixBigDimZp passes it already masked to 16 bits.
        Config config;
        int cfgListSize = cfgList.size();
        for (int i = cfgListSize - 1; i >= 0; i--)
        {
            config = cfgList.get(i);
            if (config.addrStr.equals("SRC_ND_AGU_BASE_0_LOW"))
            {
                cfgList.set(i, new Config(cfgList.get(i).addr,
                                cfgList.get(i).addrStr,
                                value));    
                break;
            }
        }
        return cfgList;
    }    
//                    --------------------------------------------------
//    + function name  + input param             + output param           +  
//     --------------------------------------------------
//    + getActiveDim   + cfgList , SelectorDim   + activeDimList          +    
    public static List<Integer> getActiveDim(List<Config> cfgList, int SelectorDim) {
        // ZPAD_CFG holds one 4-bit field per selector axis, and bit i of that field marks AGU dim
        // i as active. For example, ZPAD_CFG 0x250 with selector 1 gives field 5, so dims 0 and 2.
        // The loop covers MAX_NOF_ND_AGU (4) bits, the whole field.
        int ZpadCfg = 0;
        Config config;
        List<Integer> activeDimList = new ArrayList<Integer>();
        for (int i = 0; i < cfgList.size(); i++)
        {
            config = cfgList.get(i);
            if (config.addrStr.equals("ZPAD_CFG"))
            {
                ZpadCfg = config.value;
            }  
        }
        int SelectorDimBitMask = (ZpadCfg >> (SelectorDim*4)) & (0xf);
        for (int i = 0; i < SdmaConst.MAX_NOF_ND_AGU; i++)
        {
            int isDimActive = (SelectorDimBitMask >> i) & 0x1;
            if (isDimActive == 1)
            {
                activeDimList.add(i);
            }
        }      
        return activeDimList;
    }   
//                    --------------------------------------------------
//    + function name  + input param             + output param           +  
//     --------------------------------------------------
//    + setBase0High   + cfgList, value          + cfgList                + 
    public static List<Config> setBase0High(List<Config> cfgList, int value) {
        // Same last-match replacement as setBase0Low, applied to the high 16 bits.
        Config config;
        int cfgListSize = cfgList.size();
        for (int i = cfgListSize - 1; i >= 0; i--)
        {
            config = cfgList.get(i);
            if (config.addrStr.equals("SRC_ND_AGU_BASE_0_HIGH"))
            {
                cfgList.set(i, new Config(cfgList.get(i).addr,
                                cfgList.get(i).addrStr,
                                value));
                break;
            }
        }
        return cfgList;
    }          
    // for each zero-padding selector dim whose reach exceeds the max dim size, clear the
    // offsets and low threshold, clamp the high threshold and move the offset into base 0
    public static ConfigList fixBigDimZp(ConfigList copyCfgIn, CopyZp copyZp) { 
        // Returns the input unchanged unless the copy has the zero-padding slice flag.
        final int MAX_VAL = HwDescApi.getInstance().getCrSysApi().getSdmaMaxDimSizeZp();
        if (copyZp.isZpadSliceFlag()) {
            List<Config> cfgList = copyCfgIn.getCfgList();
            List<Integer> dimList;
            int baseLow = getBase0Low(cfgList);
            int baseHigh = getBase0High(cfgList);
            // Rebuilds the 32-bit base from its two 16-bit registers, so adjustments from all axes
            // accumulate before it is split again.
            int base0 = baseLow + (baseHigh<<16);
            // Selector axes 0 to 2 are processed in order on the same list, so offsets zeroed for
            // one axis are read as 0 by a later axis that shares an AGU dim.
            for (int selectorDim = 0; selectorDim < 3; selectorDim++)
            {
                dimList = getActiveDim(cfgList, selectorDim);
                int[] offsets = getOffetDim(cfgList, dimList);
                int sumOffset = Calc.sum(offsets);               
                int[] rpts = getRptDim(cfgList, dimList); 
                int[] incs = getIncDim(cfgList, dimList);
                int max = calcMaxElement(sumOffset, rpts, incs);
                // The high threshold is read before anything for this axis is changed.
                int highThr = getHighThr(selectorDim, cfgList);
                if (max > MAX_VAL)
                {
                    // The low threshold and multiplier must be read before setLowThr overwrites
                    // the entry. With a maximum of 1000, offsets summing to 900 plus one dim of
                    // 200 repeats by 1 reach 1099. A high threshold of 1500 then becomes min(1000,
                    // 1500 - 900) = 600, and with low threshold 100 and multiplier 2 the base
                    // grows by (900 - 100) * 2 = 1600.
                    int lowThr = getLowThr(selectorDim, cfgList);
                    int memInc = getMemInc(selectorDim, cfgList);
                    cfgList = setLowThr(cfgList, selectorDim);
                    cfgList = setoffsetDim(cfgList, dimList);
                    int actualDimRpt = Math.min(MAX_VAL, highThr - sumOffset);
                    cfgList = setHighThr(cfgList, selectorDim, actualDimRpt);
                    base0 = base0 + ((sumOffset-lowThr)*memInc);
                }
                else if (highThr > MAX_VAL)
                {
                    // The reach fits but the threshold does not, so only the threshold is clamped;
                    // offsets and base are left alone.
                    cfgList = setHighThr(cfgList, selectorDim, MAX_VAL);
                }
            }  
            // Splits the base back into 16-bit halves. Both writes happen even when no axis
            // changed it.
            cfgList = setBase0Low(cfgList, base0 & (0xFFFF));
            cfgList = setBase0High(cfgList, (base0>>16) & (0xFFFF)); 
            copyCfgIn.setCfgList(cfgList); 
        }
        return copyCfgIn;
    }    
}
