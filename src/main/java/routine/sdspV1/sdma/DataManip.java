/*
 * Builds the SDMA data-manipulation register settings from a tensor or a copy engine. A
 * constructor fills the type bits, byte mask, data shift and cyclic shift, and setConfigListParams
 * turns them into register writes when the flag is set. Both setGetConfigListParams variants bind
 * an engine with setEngAlloc, emit the registers and return that engine's ConfigList; the
 * AndDefaults variant applies setDefaultsConfig first. When a non-zero cyclic shift is written and
 * the interleaver module exists, the interleaver registers are also set, with all four masks at
 * 0xFFFF.
 */
package routine.sdspV1.sdma;

import cfgModel.ConfigList;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;
import controlResources.common.SdmaRegsE;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.etdmodel.boxes.CopyEngTdb;
import dsp.etdmodel.params.GeneralParams;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;
import hwDescManager.common.ProtiumMode;

public class DataManip extends BasicModule {
    private boolean dataManipFlag;
    /**
     * Value written to CORE_0_D_MANIP_CFG. setDataManipType and setLogicShift OR into it, so their
     * bits accumulate and only setDataManipTypeForce can clear them.
     */
    private int dataManipType;
    /**
     * A 32-bit byte mask whose two 16-bit halves are each inverted before being written to the LOW
     * and HIGH mask registers.
     */
    private int dataManipMask;
    private int dataShift;
    private int cyclicShift;
    private int bits;

    /**
     * Starts from the defaults (type 16, full mask, zero shifts), so the mode type ORed in below
     * keeps bit 4. No logic-shift bit is added here.
     */
    public DataManip(TensorDescriptor tensor) {        
        DataManipDefaultConsts();
        dataManipFlag = true;
        setDataManipType(CfgServices.getModeType(tensor));
        setLogicShift(false);
        setBits(tensor.getBits());
    }
    
    /**
     * @brief create config regs to trigger unsigned_to_signed data manipulation.
     * This function should be used when adding data manipulation for non copy engines.
     */
    public static ConfigList getUnsigne2SignCfg(TensorDescriptor tensor, IEngines engine) {
        // Sets a data shift of -1 and the logic-shift bit on top of the tensor's mode type. It
        // calls setGetConfigListParams, so no defaults are applied before the registers are
        // emitted.
        DataManip dataManip = new DataManip(tensor);
        dataManip.setDataShift(-1); 
        dataManip.setLogicShift(true);
        return dataManip.setGetConfigListParams(engine);        
    }
    
    /**
     * @brief constructor to setup tensor mode, optionally with the unsigned to signed logic shift
     */
    public DataManip(TensorDescriptor tensor, boolean unsigned2signed) {
        DataManipDefaultConsts();
        dataManipFlag = true;
        setDataManipType(CfgServices.getModeType(tensor));
        setLogicShift(unsigned2signed);
        setBits(tensor.getBits());
    }

    /**
     * Only the enabled path copies the mask and mantissa shift from the engine. That path does not
     * load the defaults, so the type starts at 0 before ORing and cyclicShift stays 0. Both paths
     * read bits from the input port's mantissa, and the port data must be an EtensorDescriptor or
     * the cast throws.
     */
    public DataManip(CopyEngTdb copyEng) {        
        setBits(((EtensorDescriptor) copyEng.getPortData(CopyEngTdb.inPort)).getMant().getBits());
        dataManipFlag = copyEng.getDataManipFlag();
        if (dataManipFlag == true) {
            dataManipMask = copyEng.getDataManipMask();
            dataShift = copyEng.getMantShift();
            setDataManipType(CfgServices.getModeType(((EtensorDescriptor) copyEng.getPortData(CopyEngTdb.inPort)).getMant()));
            setLogicShift(copyEng.getParamData(GeneralParams.unsigned2Signed).getBoolean());
        } else {
            DataManipDefaultConsts();
        }
    }

    public boolean isDataManipFlag() {
        return dataManipFlag;
    }

    public void setDataManipFlag(boolean dataManipFlag) {
        this.dataManipFlag = dataManipFlag;
    }

    public int getDataManipType() {
        return dataManipType;
    }

    public void setDataManipType(int dataManipType) {
        // ORs rather than assigns. For example, a default of 16 with a mode value of 2 becomes
        // 16|2|16 = 18, and bit 4 is set on every call.
        this.dataManipType |= dataManipType | (int)1<<4;
    }

    /**
     * Replaces the whole value, which is the only way to drop bits added by setDataManipType or
     * setLogicShift.
     */
    public void setDataManipTypeForce(int dataManipType) {
        this.dataManipType = dataManipType;
    }    
    
    public int getDataManipMask() {
        return dataManipMask;
    }

    public void setDataManipMask(int dataManipMask) {
        this.dataManipMask = dataManipMask;
    }

    public int getDataShift() {
        return dataShift;
    }

    public void setDataShift(int dataShift) {
        this.dataShift = dataShift;
    }
    
    public int getCyclicShift() {
        return cyclicShift;
    }

    public void setCyclicShift(int cyclicShift) {
        this.cyclicShift = cyclicShift;
    }

    /**
     * Passing false leaves an earlier 0x4 bit in place; the bit is only ever added.
     */
    public void setLogicShift(boolean logicShift) {
        if (logicShift==true) {
            dataManipType |= 0x4; 
        }
    }
    
    /**
     * Emits nothing when the flag is false. The mask is split into its low and high 16 bits and
     * each half is inverted. The default mask 0xFFFFFFFF therefore writes 0 to both registers, and
     * 0x00FF00FF writes 0xFF00 to both. The shift is clamped to the signed 16-bit range before
     * writing, so 40000 is written as 32767, while the assertion checks the unclamped value.
     */
    @Override
    public void setConfigListParams() {
        if (isDataManipFlag() == true) {
            this.addEngRequirement(EngCapabilities.Functionality.DataManipulation);        
            final int MaskLow = zero2oneAndOne2zeroBits(getDataManipMask());
            final int MaskHigh = zero2oneAndOne2zeroBits(getDataManipMask() >> 16);
            addToCfgList(SdmaRegsE.CORE_0_D_MANIP_CFG, getDataManipType());
            addToCfgList(SdmaRegsE.CORE_0_D_MANIP_BYTE_MASK_LOW, MaskLow);
            addToCfgList(SdmaRegsE.CORE_0_D_MANIP_BYTE_MASK_HIGH, MaskHigh);
            final int maxExp = (1 << 15) - 1;
            final int minExp = -(1 << 15);
            int shift = Math.max(minExp, Math.min(maxExp, getDataShift()));
            addToCfgList(SdmaRegsE.CORE_0_D_MANIP_DATA_SHFT, shift);
            TestOptions.getInstance().assertion(getDataShift() <= maxExp && getDataShift() >= minExp, "SDMA data shift "+getDataShift()+" ,exceeded the max size 16S");
            // The VTHRESH registers are written as zero only on the TIGER system in protium mode.
            if (HwDescApi.getInstance().getCrSystem() == HwDescSystems.TIGER &&
                HwDescApi.getInstance().getProtiumMode() == ProtiumMode.PROTIUM_MODE)
            {
                addToCfgList(SdmaRegsE.CORE_0_D_MANIP_VTHRESH_LOW, 0);
                addToCfgList(SdmaRegsE.CORE_0_D_MANIP_VTHRESH_HIGH, 0);
            }
            
            // Cyclic-shift registers are written only for a non-zero shift; the SdmaConst default
            // is 0.
            if (this.cyclicShift != 0)
            {
                addToCfgList(SdmaRegsE.CORE_0_CYC_SHFT, this.cyclicShift);  
                
                //setup interleaver and masks as to pass transparently
                if (this.isModulExist(SdmaModuls.INTERLEAVER))
                {
                    addToCfgList(SdmaRegsE.CORE_0_INTLV_CFG, 5);                                  
                    addToCfgList(SdmaRegsE.CORE_0_INTLV_MASK_IN_LOW, 65535);
                    addToCfgList(SdmaRegsE.CORE_0_INTLV_MASK_IN_HIGH, 65535);
                    addToCfgList(SdmaRegsE.CORE_0_INTLV_MASK_OUT_LOW, 65535);
                    addToCfgList(SdmaRegsE.CORE_0_INTLV_MASK_OUT_HIGH, 65535);                
                }
            }
        }
    }
    
    /**
     * Same as setGetConfigListParams, except that setDefaultsConfig runs before the engine is set
     * and the registers are added.
     */
    public ConfigList setGetConfigListParamsAndDefaults(IEngines sdmaEng) {
        setDefaultsConfig();
        setEngAlloc(sdmaEng);
        setConfigListParams();
        return getConfigList(sdmaEng);
    }    
    
    public ConfigList setGetConfigListParams(IEngines sdmaEng) {
        setEngAlloc(sdmaEng);
        setConfigListParams();
        return getConfigList(sdmaEng);
    } 
        
    /**
     * Inverts the low 16 bits: 0xFFFF minus the masked value equals a 16-bit bitwise NOT, so
     * 0x00F0 gives 0xFF0F. Higher bits are discarded.
     */
    protected int zero2oneAndOne2zeroBits(int value) {
        final int oneBits = 0xFFFF;
        return oneBits - (value & (int)0xFFFF);
    }

    /**
     * Type 16 is bit 4 alone, the same bit setDataManipType always adds.
     */
    private void DataManipDefaultConsts() {
        this.dataManipType = 16;
        this.dataManipMask = SdmaConst.defaultDatamanipMask;
        this.dataShift = SdmaConst.defaultDatamanipDataShift;
        this.cyclicShift = SdmaConst.defaultDatamanipCycShift;
    }

    public int getBits() {
        return bits;
    }

    public void setBits(int bits) {
        this.bits = bits;
    }
}
