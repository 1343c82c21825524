/*
 * Builds the SDMA zero-padding register set for a copy. A constructor captures the input shape,
 * the memory increments, the before and after pads, a 32-bit pad word and zpConf, which maps AGU
 * source dimensions to padding axes. setConfigListParams queues the ZPAD registers through
 * BasicModule, and the setGet helpers run defaults, engine selection, this step and getConfigList
 * in that order. When the zero-padding flag is off, nothing beyond the inherited defaults is
 * queued.
 */
package routine.sdspV1.sdma;

import cfgModel.ConfigList;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaRegsE;

import dsp.common.EtensorDescriptor;
import dsp.common.Pattern;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.CopyEngTdb;

import java.util.ArrayList;
import java.util.List;

public class CopyZp extends BasicModule{	
	
	/**
	 * Leaves every field at its Java default with the flag false, so setConfigListParams queues
	 * nothing.
	 */
	public CopyZp() {
	}
	/**
	 * @param copyEngTdb
	 */
	public CopyZp(CopyEngTdb copyEngTdb) {
		padValue = 0;
		ZpadSliceFlag = copyEngTdb.getZpadSliceFlag();
		if(ZpadSliceFlag)
		{
			if(copyEngTdb.getParams().containsKey("padValue")) {
				// The model's pad value is replicated across a 32-bit word at the bit width of the
				// input mantissa.
				padValue = getPadValue(copyEngTdb.getParamData("padValue").getInt(),((EtensorDescriptor)copyEngTdb.getPortData(CopyEngTdb.inPort)).getMant().getBits());
			}
			
			inPort = new Shape(((EtensorDescriptor)copyEngTdb.getPortData(CopyEngTdb.inPort)).getMant().getShape());
			memInc = new Shape(((EtensorDescriptor)copyEngTdb.getPortData(CopyEngTdb.inPort)).getMant().getMeminc());
			padBefore = new Shape(copyEngTdb.getBeforePad());
			padAfter = new Shape(copyEngTdb.getAfterPad());
			// Bit 0x1000 is set whenever padding is configured; the mapping bits are added below.
			zpConf = 0x1000;

			int nofDim = padBefore.getNumOfDim();
			int [] dimZp = new int[nofDim];
			List<Integer> zeroPaddedInDimSizes = new ArrayList<>();
			for (int dimIdx = 0; dimIdx < nofDim; dimIdx++) {
				// The zero-padded size of an axis is the input size plus both pads; size 10 with
				// pads 2 and 1 gives 13.
				dimZp[dimIdx] = padBefore.getDimSizes(dimIdx) + padAfter.getDimSizes(dimIdx);
				zeroPaddedInDimSizes.add(inPort.getDimSizes().get(dimIdx) + dimZp[dimIdx]);
			}
			Shape zeroPaddedInShape = new Shape(zeroPaddedInDimSizes);
			
			aguSrc = Pattern.getPatternList(copyEngTdb.getOffsetSrc(), copyEngTdb.getIncSrc(), copyEngTdb.getLengthSrc());
			if (copyEngTdb.getAguSrcFlag()) {
				boolean[] alreadyMapped = { false, false, false, false };
				// Axes are scanned from the highest down, so an AGU dimension whose increment
				// divides several axis distances is claimed by the highest such axis. Each match
				// sets bit aguDim + 4*axis and rescales inc and startIdx into units of that axis:
				// AGU dimension 1 with inc 20 against an axis 1 distance of 10 sets 0x20, and inc
				// becomes 2.
				for (int zpAxis = nofDim - 1; zpAxis >= 0; zpAxis--) {
					for (int aguDim = 0; aguDim < aguSrc.size(); aguDim++) {
						if (!alreadyMapped[aguDim] && (aguSrc.get(aguDim).inc % zeroPaddedInShape.getDimDistances(zpAxis) == 0)) {
							alreadyMapped[aguDim] = true;
							zpConf += 0x1 << (aguDim + (zpAxis * 4));
							aguSrc.get(aguDim).inc = aguSrc.get(aguDim).inc / zeroPaddedInShape.getDimDistances(zpAxis);
							aguSrc.get(aguDim).startIdx = aguSrc.get(aguDim).startIdx / zeroPaddedInShape.getDimDistances(zpAxis);
						}
					}
				}
			} else {
				// Without AGU source data, AGU n maps to axis n for up to three axes; three axes
				// give 0x1000 + 0x1 + 0x20 + 0x400 = 0x1421.
				zpConf += 0x1; //agu0 axis0
				if (nofDim > 1) zpConf += 0x1 << (1+4); //agu1 axis1
				if (nofDim > 2) zpConf += 0x1 << (2+4+4); //agu2 axis2
			}
		} else {
			inPort = new Shape();
			memInc = new Shape();
			padBefore = new Shape();
			padAfter = new Shape();
			aguSrc = new ArrayList<>();
			zpConf = 0x0;
			ZpadSliceFlag = false;
			padValue = 0;
		}
	}
	
	private int getPadValue(int modelPadVal,int bits) {
		int phyPadVal = 0;
		// The low bits of the model value are copied into every bits-wide slot: bits 8 with value
		// 0x1FF gives 0xFFFFFFFF, and bits 16 with value 5 gives 0x00050005. The long shift makes
		// bits 32 produce an all-ones mask.
		int mask = (int) ((1L << bits) - 1);
		for (int shift = 0; shift < 32; shift+=bits) {
			phyPadVal += (modelPadVal&mask)<<shift;
		}
		return phyPadVal;
	}
	/**
	 * @param tensorDescriptor
	 * @param padBefore
	 * @param padAfter
	 * @param padValue
	 * @param zpadSliceFlag
	 */
	public CopyZp(TensorDescriptor tensorDescriptor, Shape padBefore, Shape padAfter,int padValue, boolean zpadSliceFlag) {
		this.inPort = new Shape(tensorDescriptor.getShape());
		this.memInc = new Shape(tensorDescriptor.getMeminc());
		this.padBefore = padBefore;
		this.padAfter = padAfter;
		this.padValue = padValue;
		// 0x1421 is the identity mapping for three axes that the CopyEngTdb constructor also
		// builds; aguSrc is left unset here, and padBefore and padAfter are stored as given.
		this.zpConf = 0x1421;
		this.ZpadSliceFlag = zpadSliceFlag;
	}

	/**
	 * Entry i names the padding axis (0 to 2) for AGU dimension i, so {0,1,2} gives 0x1421; the
	 * asserts run only when Java assertions are enabled.
	 */
	public void setZpConf(final int[] agu2ZpArray){
		zpConf = 0x1000;
		assert (agu2ZpArray.length <= 4): "Array has up to 4 values. values of 0,1,2" ;
		for (int aguDim = 0 ; aguDim < agu2ZpArray.length; aguDim++){
			final int zpDim = agu2ZpArray[aguDim];
			assert ((zpDim==0)||(zpDim==1)||(zpDim==2)): "Array possible values are 0,1,2" ;
			zpConf += (0x1 << aguDim) << (zpDim * 4);
		}
	}
	
	public Shape getInPort() {
		return inPort;
	}
	public void setInPort(Shape inPort) {
		this.inPort = inPort;
	}
	public Shape getMemInc() {
		return memInc;
	}
	public void setMemInc(Shape memInc) {
		this.memInc = memInc;
	}
	public Shape getPadBefore() {
		return padBefore;
	}
	public void setPadBefore(Shape padBefore) {
		this.padBefore = padBefore;
	}
	public Shape getPadAfter() {
		return padAfter;
	}
	public void setPadAfter(Shape padAfter) {
		this.padAfter = padAfter;
	}

	/**
	 * @return aguSrc
	 */
	public List<Pattern> getAguSrc() {
		return aguSrc;
	}

	/**
	 * @param aguSrc to set
	 */
	public void setguSrc(List<Pattern> aguSrc) {
		this.aguSrc = aguSrc;
	}

	public int getZpConf() {
		return zpConf;
	}
	public void setZpConf(int zpConf) {
		this.zpConf = zpConf;
	}
	public boolean isZpadSliceFlag() {
		return ZpadSliceFlag;
	}
	public void setZpadSliceFlag(boolean zpadSliceFlag) {
		ZpadSliceFlag = zpadSliceFlag;
	}
	public int getPadValueLow() {
		// The pad word is written as two 16-bit halves, so 0x00050005 gives low 5 and high 5;
		// masking after the shift strips sign-extended bits.
		return padValue & 0xffff;
	}
	public int getPadValueHigh() {
		return (padValue >> 16) & 0xffff;
	}
	
	/**
	 * @return padValue
	 */
	public int getPadValue() {
		return padValue;
	}
	/**
	 * @param padValue to set
	 */
	public void setPadValue(int padValue) {
		this.padValue = padValue;
	}
	
	@Override
	public void setConfigListParams() 
	{
		if(isZpadSliceFlag())
		{  
			addEngRequirement(EngCapabilities.Functionality.ZeroPadding);
			// When the whole input lies in one dimension of at least 4096 elements, with no
			// padding and meminc 1 on that dimension, the ZPAD registers are skipped, but the
			// ZeroPadding requirement has already been added.
			int dimWithAllSizeIdx = -1;
			for (int dimidx = 0; dimidx < getPadAfter().getDimSizes().size() ; dimidx++) {
				if ((getInPort().getTotalSize() == getInPort().getDimSizes(dimidx)) && (getInPort().getTotalSize() > (4096-1)))
				{
					dimWithAllSizeIdx=dimidx;
					break;
				}
			}
			if ((dimWithAllSizeIdx >= 0) && (getPadBefore().getDimSizes(dimWithAllSizeIdx)==0) &&
				(getPadAfter().getDimSizes(dimWithAllSizeIdx)==0) && (getMemInc().getDimSizes(dimWithAllSizeIdx)==1)) {
				return;
			}
	
			// The axis count comes from padBefore; only axes 0 to 2 are written, and absent axes
			// get thresholds 0 and multiplier 1.
			int nofDim0base = getPadBefore().getDimSizes().size() - 1;
			addToCfgList(SdmaRegsE.ZPAD_CFG, getZpConf());
			addToCfgList(SdmaRegsE.ZPAD_PAD_WORD_LOW, getPadValueLow());
			addToCfgList(SdmaRegsE.ZPAD_PAD_WORD_HIGH, getPadValueHigh());
	
			addToCfgList(SdmaRegsE.ZPAD_THRESH_LW_AXIS_0, getPadBefore().getDimSizes(0));
			// The high threshold is the last padded index that holds input data: size 10 with 2
			// before gives low 2 and high 11.
			addToCfgList(SdmaRegsE.ZPAD_THRESH_HGH_AXIS_0, (getInPort().getDimSizes(0) + getPadBefore().getDimSizes(0) - 1));
			addToCfgList(SdmaRegsE.ZPAD_MULT_AXIS_0, getMemInc().getDimSizes(0));
			validationMeminc(0);
			if (nofDim0base > 0) {
				addToCfgList(SdmaRegsE.ZPAD_THRESH_LW_AXIS_1, getPadBefore().getDimSizes(1));
				addToCfgList(SdmaRegsE.ZPAD_THRESH_HGH_AXIS_1, (getInPort().getDimSizes(1) + getPadBefore().getDimSizes(1) - 1));
				addToCfgList(SdmaRegsE.ZPAD_MULT_AXIS_1, getMemInc().getDimSizes(1));
				validationMeminc(1);
			} else {
				addToCfgList(SdmaRegsE.ZPAD_THRESH_LW_AXIS_1, 0);
				addToCfgList(SdmaRegsE.ZPAD_THRESH_HGH_AXIS_1, 0);
				addToCfgList(SdmaRegsE.ZPAD_MULT_AXIS_1, 1);
			}
			if (nofDim0base > 1) {
				addToCfgList(SdmaRegsE.ZPAD_THRESH_LW_AXIS_2, getPadBefore().getDimSizes(2));
				addToCfgList(SdmaRegsE.ZPAD_THRESH_HGH_AXIS_2, (getInPort().getDimSizes(2) + getPadBefore().getDimSizes(2) - 1));
				addToCfgList(SdmaRegsE.ZPAD_MULT_AXIS_2, getMemInc().getDimSizes(2));
				validationMeminc(2);
			} else {
				addToCfgList(SdmaRegsE.ZPAD_THRESH_LW_AXIS_2, 0);
				addToCfgList(SdmaRegsE.ZPAD_THRESH_HGH_AXIS_2, 0);
				addToCfgList(SdmaRegsE.ZPAD_MULT_AXIS_2, 1);
			}
		}
	}
	
	private void validationMeminc(int dimIndex)
	{
	}
	
	public ConfigList setGetConfigListParamsAndDefaults(IEngines sdmaEng)
	{
		// Defaults are queued before setEngAlloc, so their module checks use the engine held
		// before this call. The zero-padding pairs follow the defaults in the list, and neither
		// helper clears pairs queued earlier.
		setDefaultsConfig();
		setEngAlloc(sdmaEng);
		setConfigListParams();
        return getConfigList(sdmaEng);
	}
	
	public ConfigList setGetConfigListParams(IEngines sdmaEng)
	{
		setEngAlloc(sdmaEng);
		setConfigListParams();
        return getConfigList(sdmaEng);
	}
	
	private int padValue;
	private Shape inPort;
	private Shape memInc;
	private Shape padBefore;
	private Shape padAfter;
	private List<Pattern> aguSrc;
	private int zpConf;
	private boolean ZpadSliceFlag;
}
