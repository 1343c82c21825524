/*
 * Builds the SDMA data-manipulation registers: byte mask, mode/logic-shift word, data shift with
 * cyclic part and optional thresholds. Constructors fill the mode type, bit width, manipulation
 * type bits, mask and shift from a tensor descriptor or a copy-engine box. setConfigListParams
 * turns these fields into register writes only when dataManipFlag is set, and the
 * setGetConfigListParams methods allocate the engine first and return the resulting list.
 */
package routine.sdspV2.sdma;

import cfgModel.ConfigList;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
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

	/**
	 * Gates every register write in setConfigListParams.
	 */
	private boolean dataManipFlag = false;
	/**
	 * Bit field: bit 4 always set by setDataManipType, bit 2 marks logic shift; only bit 2 reaches
	 * the registers.
	 */
	private int dataManipType;
	private int dataManipMask;
	private int dataShift;
	private int cyclicShift;
	private int bits;
	private int dataManipModeType;
	
	
	/**
	 * Defaults are applied first because the setters below OR into dataManipType rather than
	 * replace it.
	 */
	public DataManip(TensorDescriptor tensorDescriptor) {
		DataManipDefaultConsts();		
		this.dataManipFlag = true;
		this.setModeType(CfgServices.getModeType(tensorDescriptor));
		this.setDataManipType(CfgServices.getModeType(tensorDescriptor));
		this.setLogicShift(false); // Should not be in logic shift mode by default
		this.setBits(tensorDescriptor.getBits());
	}
	
	/**
	 * Builds a ready list for unsigned-to-signed conversion: logic shift set and data shift -1,
	 * without applying defaults.
	 */
	public static ConfigList getUnsigne2SignCfg(TensorDescriptor tensorDescriptor, IEngines engine) {
		DataManip dataManip = new DataManip(tensorDescriptor);
		dataManip.setDataShift(-1);
		dataManip.setLogicShift(true);
		return dataManip.setGetConfigListParams(engine);
	}
	
	public DataManip(TensorDescriptor tensorDescriptor, boolean unsigned2signed) {
		DataManipDefaultConsts();		
		this.dataManipFlag = true;
		this.setModeType(CfgServices.getModeType(tensorDescriptor));
		this.setDataManipType(CfgServices.getModeType(tensorDescriptor));
		this.setLogicShift(unsigned2signed);
		this.setBits(tensorDescriptor.getBits());
	}
	
	public DataManip(CopyEngTdb copyEngTdb){
		this.setBits(((EtensorDescriptor)copyEngTdb.getPortData(CopyEngTdb.inPort)).getMant().getBits());
		this.setModeType(CfgServices.getModeType(((EtensorDescriptor)copyEngTdb.getPortData(CopyEngTdb.inPort)).getMant()));
		this.dataManipFlag    = copyEngTdb.getDataManipFlag();
		// When the flag is set, defaults are not applied, so dataManipType starts from 0 and
		// cyclicShift stays 0 before the ORs.
		if (this.dataManipFlag) {
			this.dataManipMask    = copyEngTdb.getDataManipMask();
			this.dataShift        = copyEngTdb.getMantShift();
			this.setDataManipType(CfgServices.getModeType(((EtensorDescriptor)copyEngTdb.getPortData(CopyEngTdb.inPort)).getMant()));
			this.setLogicShift(copyEngTdb.getParamData(GeneralParams.unsigned2Signed).getBoolean());				
		}
		else
			DataManipDefaultConsts();
	}

	public boolean isDataManipFlag(){
		return dataManipFlag;
	}

	public void setDataManipFlag(boolean dataManipFlag){
		this.dataManipFlag = dataManipFlag;
	}
	public int getDataManipType() {
		return dataManipType;
	}
	
	/**
	 * ORs rather than assigns, so bits from earlier calls stay; use setDataManipTypeForce to
	 * replace.
	 */
	public void setDataManipType(int dataManipType){
		this.dataManipType |= (int) dataManipType;
		this.dataManipType |= 1 << 4; // bit 4 is always set

	}
	
public void setModeType(int modeType){
		
		dataManipModeType = modeType;

	}
	public void setDataManipTypeForce(int dataManipType){
		this.dataManipType = dataManipType;
	}

	public int getDataManipMask() {
		return dataManipMask;
	}
	
	public int getDataModeType(){
		return dataManipModeType;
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
	 * Can only set bit 2; passing false leaves an earlier setting in place.
	 */
	public void setLogicShift(boolean logicShift) {
		if (logicShift)
			this.dataManipType |= 1<<2;
	}

	@Override
	public void setConfigListParams(){
		if( this.isDataManipFlag() == true){
			addEngRequirement(EngCapabilities.Functionality.DataManipulation);
			
			// Mask bits are inverted per 16-bit half, e.g. mask 0xFFFF0000 gives low 0xFFFF and
			// high 0; the default all-ones mask gives 0 for both.
			int MaskLow 	= zero2oneAndOne2zeroBits(this.getDataManipMask());
			int MaskHigh 	= zero2oneAndOne2zeroBits((this.getDataManipMask()) >> 16);
			int DMANIP_MODE_TYPE_CFG_POS = 0; // [1:0]
			int DMANIP_LOGIC_SHIFT_CFG_POS = 3; // [3]
			int DMANIP_BYPASS_CFG_POS = 4; // [4]
			// The mode type and the logic-shift bit reach this word; the bypass bit is always
			// written as 0 here.
			int dManipCfg = (this.getDataModeType() << DMANIP_MODE_TYPE_CFG_POS) + (((this.getDataManipType() >> 2) & 1) << DMANIP_LOGIC_SHIFT_CFG_POS) + (0 << DMANIP_BYPASS_CFG_POS);
			
			addToCfgList(SdmaRegsE.CORE_0_D_MANIP_CFG , dManipCfg);
			addToCfgList(SdmaRegsE.CORE_0_D_MANIP_BYTE_MASK_LOW , MaskLow);
			addToCfgList(SdmaRegsE.CORE_0_D_MANIP_BYTE_MASK_HIGH , MaskHigh);
			int maxExp =  (1<<15)-1;
			int minExp = -(1<<15);
			// Shift is clamped to signed 16 bits, [-32768, 32767], before writing; the assertion
			// below checks the unclamped value.
			int shift	= Math.max(minExp, Math.min(maxExp, this.getDataShift()));
			int cyclicShiftFactor = (int)(this.getBits()/4);
			// Cyclic shift is scaled by bits/4 and placed from bit 6, e.g. 16 bits, cyclic 1 and
			// shift 3 give 3 + (4 << 6) = 0x103.
			addToCfgList(SdmaRegsE.CORE_0_D_MANIP_DATA_SHFT , (shift << 0) + (cyclicShift * cyclicShiftFactor << 6));
			TestOptions.getInstance().assertion((this.getDataShift()<= maxExp) && this.getDataShift() >= minExp, "SDMA data shift "+this.getDataShift()+" ,exceeded the max size 16S");
			
			// Threshold registers are zeroed only on that system in that mode.
			if (HwDescApi.getInstance().getCrSystem() == HwDescSystems.TIGER && HwDescApi.getInstance().getProtiumMode() == ProtiumMode.PROTIUM_MODE) {
				addToCfgList(SdmaRegsE.CORE_0_D_MANIP_VTHRESH_LOW  ,0x00000000);
				addToCfgList(SdmaRegsE.CORE_0_D_MANIP_VTHRESH_HIGH ,0x00000000);
			}

			// The cyclic shift register is written only for a non-zero value.
			if (cyclicShift != 0)
				addToCfgList(SdmaRegsE.CORE_0_CYC_SHFT  , cyclicShift);
		}
	}
	
	public ConfigList setGetConfigListParamsAndDefaults(IEngines sdmaEng){
		setDefaultsConfig();
		setEngAlloc(sdmaEng);
		setConfigListParams();
		return getConfigList(sdmaEng);
	}

	public ConfigList setGetConfigListParams(IEngines sdmaEng){
		setEngAlloc(sdmaEng);
		setConfigListParams();
		return getConfigList(sdmaEng);
	}
	
	/**
	 * Inverts the low 16 bits, e.g. 0x00FF gives 0xFF00; higher input bits are ignored.
	 */
	protected int zero2oneAndOne2zeroBits(int value){
		return 0xFFFF - (value&0xFFFF);
	}
	
	/**
	 * Sets only type, mask and shifts; mode type and bits are left to the caller.
	 */
	private void DataManipDefaultConsts(){
		this.dataManipType		= 0x0010;	//Tensor Swapper is bypassed 
		this.dataManipMask		= -1; 		//all bits set
		this.dataShift			= 0; 		//default no shift
		this.cyclicShift 		= 0; 		//default no cyclic shift
	}

	public int getBits() {
		return bits;
	}

	public void setBits(int bits) {
		this.bits = bits;
	}

}
