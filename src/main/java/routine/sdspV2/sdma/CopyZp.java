/*
 * Builds the zero-padding part of an SDMA source configuration. A constructor reads the input
 * tensor shape, memory increments, pad-before/pad-after sizes and pad value, either from a
 * copy-engine box or directly. When the box supplies AGU patterns, each AGU dimension is mapped to
 * an axis of the padded tensor; the map is kept in transformList and summed into zpConf. One of
 * the setConfigListParams variants then writes pad words, per-dimension memory increments and
 * padding thresholds through transformList. setGetConfigListParams and
 * setGetConfigListParamsAndDefaults allocate the engine, fill the list and return it.
 */
package routine.sdspV2.sdma;

import cfgModel.ConfigList;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaRegsE;

import dsp.common.EtensorDescriptor;
import dsp.common.Pattern;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.CopyEngTdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class CopyZp extends BasicModule {

	private Shape  inPort 	  		;
	private Shape  memInc 	  		;
	private Shape  padBefore		;
	private Shape  padAfter	  		;
	/**
	 * Source AGU patterns; when AGU mapping runs, each mapped pattern's inc and startIdx are
	 * divided by the distance of its padded axis.
	 */
	private List<Pattern> aguSrc    ;
	private int      padValue	    ;
	/**
	 * Holds the AGU-to-padded-axis map as bits: bit (aguDim + 4*axis) is set for each mapped AGU
	 * dimension, on top of the 0x1000 base.
	 */
	private int      zpConf	 		;
	/**
	 * For each AGU/hardware dimension, the padded-tensor axis it reads; starts as the identity
	 * {0,1,2,3}, and the config writers index it up to position 3.
	 */
	private int[]  transformList	;
	private boolean ZpadSliceFlag 	;

    public CopyZp(){

    }

	
	public CopyZp(CopyEngTdb copyEngTdb){	
		
		padValue = 0;

		// The flag decides which branch below fills the fields; with it false, every shape starts
		// empty and zpConf is 0.
		ZpadSliceFlag = copyEngTdb.getZpadSliceFlag();
		
		transformList= new int[] {0,1,2,3};

			
		if(ZpadSliceFlag){
			// padValue stays 0 unless the box carries it; otherwise the element-wide value is
			// replicated across 32 bits using the input mantissa width.
			if(copyEngTdb.getParams().containsKey("padValue"))
				padValue = getPadValue(copyEngTdb.getParamData("padValue").getInt(),
					  				   ((EtensorDescriptor)copyEngTdb.getPortData(CopyEngTdb.inPort)).getMant().getBits());

			inPort  			=  new Shape(((EtensorDescriptor)copyEngTdb.getPortData(CopyEngTdb.inPort)).getMant().getShape());
			
			memInc 				=  new Shape(((EtensorDescriptor)copyEngTdb.getPortData(CopyEngTdb.inPort)).getMant().getMeminc());
			padBefore			=  new Shape(copyEngTdb.getBeforePad());
			padAfter 			=  new Shape(copyEngTdb.getAfterPad());	
			// Base value; the mapping bits are added to it below, so it must be reset here before
			// any addition.
			zpConf 				=  0x1000;    
			int nofDim 			=  padBefore.getNumOfDim();
			int[] dimZp 		=  new int[nofDim];
			List<Integer> zeroPaddedInDimSizes = new ArrayList<Integer>();
			
			//1. The ZeroPadding feature operates just as the AGU is configured in 1D-4D mode.
			//2. The ZeroPadding feature works on the output of AGU to increase the DataTensor Size handled by the unit
			//3. For each dim i we can have zp before (s) and zp after (e) the size of the array 
			//	 A new zeroPaddedInDimSizes will be the - size  = s + inDimSize + e 
			
			for(int dimIdx=0; dimIdx < nofDim; dimIdx++){
				// Per axis, the padded size is before + input + after, e.g. sizes 2 + 5 + 1 give
				// 8; the padded shape's distances drive the mapping below.
				dimZp[dimIdx] = padBefore.getDimSizes(dimIdx) + padAfter.getDimSizes(dimIdx);
				zeroPaddedInDimSizes.add(inPort.getDimSizes().get(dimIdx) + dimZp[dimIdx]);
			}
			

			Shape zeroPaddedInShape = new Shape(zeroPaddedInDimSizes);

			aguSrc = Pattern.getPatternList(copyEngTdb.getOffsetSrc() ,copyEngTdb.getIncSrc(),copyEngTdb.getLengthSrc());			

			if (copyEngTdb.getAguSrcFlag() == true) {
				boolean[] alreadyMapped = {false,false,false,false};

				// Axes are tried from the highest down, so an AGU increment divisible by several
				// axis distances is claimed by the highest such axis first; alreadyMapped stops a
				// dimension from being claimed twice, but two dimensions can still land on one
				// axis.
				for (int zpAxis=nofDim-1; zpAxis >= 0; zpAxis--) {
					for (int aguDim = 0; aguDim < aguSrc.size(); aguDim++) {
						if (alreadyMapped[aguDim] == false && aguSrc.get(aguDim).inc % zeroPaddedInShape.getDimDistances(zpAxis) == 0) {
							alreadyMapped[aguDim] = true;
							transformList[aguDim] = zpAxis;
							// Converts the increment and start from element units to steps along
							// the chosen axis, e.g. inc 40 on an axis with distance 8 becomes 5.
							aguSrc.get(aguDim).inc =aguSrc.get(aguDim).inc/zeroPaddedInShape.getDimDistances(zpAxis);
							aguSrc.get(aguDim).startIdx = aguSrc.get(aguDim).startIdx/zeroPaddedInShape.getDimDistances(zpAxis);
						}
					}
				}

				// Resolves two AGU dimensions that landed on the same axis before zpConf is built
				// from transformList.
				transformList=uniqTransformList(aguSrc,zeroPaddedInShape,getMemInc(),transformList);
				for (int aguDim = 0; aguDim < aguSrc.size(); aguDim++) {
					if (alreadyMapped[aguDim])
						zpConf += (1 << aguDim << (4*transformList[aguDim]));
				}

			}
			else {
				
				// Without AGU patterns the map is the identity: 0x1 for AGU 0 to axis 0, 0x20 for
				// AGU 1 to axis 1, 0x400 for AGU 2 to axis 2, giving 0x1421 for three dimensions.
				zpConf += 0x1;
				if (nofDim >1 )  zpConf += 0x0020;
				if (nofDim >2 )  zpConf += 0x0400;
			}
			
		}

		else{ //ZeroPadding feature is not in use

			inPort  			=  new Shape();	
			memInc 				=  new Shape();
			padBefore			=  new Shape();	
			padAfter 			=  new Shape();		
			aguSrc 				=  new ArrayList<Pattern>();
			zpConf				= 0;
			ZpadSliceFlag		=  false;
			padValue			=  0;
		}

	}

	/**
	 * Repeatedly takes one pair of AGU dimensions sharing an axis and, if their memory increments
	 * are equal, moves the second to another axis with the same distance in the padded shape. The
	 * loop stops at the first pair that cannot be resolved or has differing increments.
	 */
	private int[] uniqTransformList(List<Pattern> agu, Shape port, Shape meminc, int[] transformListRef){
		int[] transformListNew 		= new int[transformListRef.length];
		boolean anyChangeState 		= false;
		boolean solvedPairState		= true;

		System.arraycopy(transformListRef, 0, transformListNew, 0, transformListRef.length);

		for (int i=0; i<transformListNew.length; i++) {
			Tuple2<Integer,Integer> pair = findPair(transformListNew);
			// A -1 first index means no duplicate axis remains.
			if ((pair.first.equals(-1))||(meminc.getDimSizes(pair.first)!=meminc.getDimSizes(pair.second))) {
				break;
			}
			else {
				solvedPairState = false;
				int dim = transformListNew[pair.first];
				int inc = port.getDimDistances(dim);
				for (int j =0; j<port.getNumOfDim(); j++) {
					// Any other axis with an equal distance can take the duplicate; the first
					// match wins.
					if (j != dim && port.getDimDistances(j) == inc) {
						transformListNew[pair.second] = j;
						anyChangeState = true;
						solvedPairState = true;
						break;
					}
				}
			}
		}

		// The new list is returned only if something changed and the last pair handled was
		// resolved; otherwise the caller keeps its original list.
		return (anyChangeState && solvedPairState) ? transformListNew : transformListRef;
	}
	
	/**
	 * Returns the first duplicate found scanning from the end: the lower index as first, the later
	 * index that used the same axis as second, or (-1, -1). Axis values index ismapped, so they
	 * must be below the array length.
	 */
	private Tuple2<Integer,Integer> findPair(int[] transformList) {
		int[] ismapped = new int[transformList.length];

		for (int i=0; i < ismapped.length; i++ ) {
			ismapped[i] = -1;
		}

		for (int i=transformList.length-1; i >=0; i-- ) {
			if (ismapped[transformList[i]] >= 0 ) {
				return new Tuple2<Integer, Integer>(i, ismapped[transformList[i]]);
			}
			ismapped[transformList[i]] = i;

		}
		return new Tuple2<Integer, Integer>(-1, -1);
	}
	

	/**
	 * Replicates the low bits of the pad value across a 32-bit word, e.g. 12 bits of 0x5 at shifts
	 * 0, 12 and 24 give 0x05005005, and 16 bits of 0x5 give 0x00050005.
	 */
	private int getPadValue (int modelPadVal, int bits) {
		int phyPadVal = 0;
		int mask = (int) ((1L << bits) - 1);	//mask of the element bits e.g for 12 bits this'll be 0xFFF

		for (int shift=0; shift < 32; shift += bits) {
			phyPadVal += (modelPadVal&mask) << shift;
		}

		/* we'll extend the pad value to 32 bits by replication the original pad to 32(i.e 12bits:3 times,14bit:2 times 4:8 etc)*/
		return phyPadVal;
	}

	/**
	 * Takes shapes directly, so no AGU mapping runs; zpConf starts at the three-dimension identity
	 * map 0x1421 and pads are used without copying.
	 */
	public CopyZp(TensorDescriptor tensorDescriptor, Shape padBefore, Shape padAfter, int padValue, boolean zpadSliceFlag){
		transformList= new int[] {0,1,2,3};
		this.inPort  		=  new Shape(tensorDescriptor.getShape());
		this.memInc 		=  new Shape(tensorDescriptor.getMeminc());
		this.padBefore 		=  padBefore;
		this.padAfter 		=  padAfter;
		this.padValue 	=  padValue;
		this.zpConf 		=  0x1421;
		this.ZpadSliceFlag 	=  zpadSliceFlag;

	}
	
	/**Array has up to 4 values. values of 0,1,2 -> setting of zpConf variable according to array
	 * (overrides the default value 0x1421 set by the previous c'tor)
	 * */
	public void setZpConf(int[] agu2ZpArray){
		// Rebuilds the map from scratch, e.g. {0,2} gives 0x1000 + 0x1 + 0x200 = 0x1201.
		zpConf=0x1000; 
		assert (agu2ZpArray.length <=4) : "Array has up to 4 values. values of 0,1,2"; 
		for (int aguDim = 0; aguDim < agu2ZpArray.length; aguDim++){
			int zpDim = agu2ZpArray[aguDim]; 
			assert (zpDim ==0 || zpDim ==1 || zpDim==2) : "Array possible values are 0,1,2"; 
			this.zpConf += (1<<aguDim<<(4*zpDim)); 
		}; 
	}
	
	public Shape getInPort() {
		return inPort;
	}

	public void setInPort(Shape inPort) {
		this.inPort= inPort;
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

	public List<Pattern> getAguSrc() {
		return aguSrc;
	}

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


	/**
	 * Pad word is split into two 16-bit halves for the low and high pad registers.
	 */
	public int getPadValueLow(){
		return padValue & 0xFFFF;
	}

	public int getPadValueHigh(){
		return (padValue >> 16) & 0xFFFF;
	}

	public int getPadValue(){
		return padValue;
	}
	public void setPadValue(int padValue){
		this.padValue = padValue;
	}

	@Override
	public void setConfigListParams(){
		
		if( this.isZpadSliceFlag() == true){ 
			addEngRequirement(EngCapabilities.Functionality.ZeroPadding);

			int dimWithAllSizeIdx = -1;
			for (int dimidx = 0; dimidx < getPadAfter().getDimSizes().size();dimidx++){
				// Looks for an axis that alone carries the whole tensor (all other sizes 1) with
				// more than 4095 elements.
				if (getInPort().getTotalSize() == getInPort().getDimSizes(dimidx) && getInPort().getTotalSize() > 4095 ){
						dimWithAllSizeIdx  = dimidx;
						break;
					}
				}
			
			

			// If that axis has no padding and unit increment, no zero-padding registers are
			// written at all, only the engine requirement.
			if(dimWithAllSizeIdx >=0 && getPadBefore().getDimSizes(dimWithAllSizeIdx) == 0 && getPadAfter().getDimSizes(dimWithAllSizeIdx) == 0 && getMemInc().getDimSizes(dimWithAllSizeIdx) == 1){
				
			}
			else {
				int nofDim0base 	=  getPadBefore().getDimSizes().size();
				addToCfgList(SdmaRegsE.ZPAD_CFG , 0x79);
				addToCfgList(SdmaRegsE.ZPAD_PAD_WORD_LOW , getPadValueLow());
				addToCfgList(SdmaRegsE.ZPAD_PAD_WORD_HIGH , getPadValueHigh());
				// All four hardware dimensions are always written; those beyond the tensor's rank
				// get increment 1 and zero thresholds.
				for (int dim =0; dim < 4; dim ++){
					if (nofDim0base > dim){
						addToCfgList(SdmaRegsT.srcMeminc[dim] , getMemInc().getDimSizes(transformList[dim]));						
						addToCfgList(SdmaRegsT.srcZpadThrLow[dim] , getPadBefore().getDimSizes(transformList[dim]));
						// Thresholds bound the real data inside the padded axis, e.g. input 5 with
						// pad-before 2 gives low 2 and high 6, so indices 0-1 and from 7 on are
						// padding.
						addToCfgList(SdmaRegsT.srcZpadThrHigh[dim] , getInPort().getDimSizes(transformList[dim]) + getPadBefore().getDimSizes(transformList[dim]) - 1);
					}
					else {
						addToCfgList(SdmaRegsT.srcMeminc[dim] , 1);
						addToCfgList(SdmaRegsT.srcZpadThrLow[dim] , 0);
						addToCfgList(SdmaRegsT.srcZpadThrHigh[dim] , 0);
					}
				}
				
				// Keeps the first use of each axis and marks later repeats as -1 so they are not
				// counted as separate dimensions.
				List<Integer> transformListWithoutReplications = new ArrayList<Integer>();
				transformListWithoutReplications.add(transformList[0]);
				for (int i = 1; i < transformList.length; i++){
					if (transformListWithoutReplications.contains(transformList[i]))
						transformListWithoutReplications.add(-1);
					else
						transformListWithoutReplications.add(transformList[i]);
				}

				List<Integer> memIncList = new ArrayList<Integer>();
				int nofRealDim = 0;
				for(int dim=0; dim < nofDim0base; dim++){
					// Only dimensions with size above 1 that are not repeats enter the increment
					// list used for grouping.
					if ((getInPort().getDimSizes(transformList[dim]) != 1) && (transformListWithoutReplications.get(dim) != -1)){
						memIncList.add(getMemInc().getDimSizes(transformList[dim]));
						nofRealDim = nofRealDim + 1;
					}
				}

				// Groups dimension positions by equal memory increment; one group per distinct
				// value.
				List<List<Integer>> dimSets = findSets(memIncList, nofRealDim);
				ArrayList allZeros = new ArrayList<Integer>();
				for (int i =0; i<memIncList.size(); i++)
					allZeros.add(0);

				// handle only a 2D[1,3] [0,2]
				if((dimSets.size() == memIncList.size()) || memIncList.equals(allZeros)){
					// All increments distinct, or all zero: no AGU summing is used.
					addToCfgList(SdmaRegsE.SRC_AGU_SUM_CFG, 0);
				}
				else if (dimSets.size() == 2 && dimSets.get(0).containsAll(new ArrayList<Integer>(Arrays.asList(0,2))) && dimSets.get(1).containsAll(new ArrayList<Integer>(Arrays.asList(1,3)))){ //0,2 same size and 1,3 same size
					// Dimensions {0,2} and {1,3} share increments: the earlier ZPAD_CFG and the
					// increments of dimensions 2 and 3 are overwritten with the summing setup. Any
					// other grouping fails the assertion.
					addToCfgList(SdmaRegsE.ZPAD_CFG , 0x19);
					addToCfgList(SdmaRegsT.srcMeminc[2] , 0);
					addToCfgList(SdmaRegsT.srcMeminc[3] , 0);
					addToCfgList(SdmaRegsE.SRC_AGU_SUM_CFG, 0x3C3);
				}
				else // other cases are not supported
					TestOptions.getInstance().logger.assertion(false,"sets not supported!!! ");
			}
		}
	}
	
/**
 * Same skip test as setConfigListParams, but always writes four dimensions through transformList
 * and always applies the {0,2}/{1,3} summing setup, so shapes need four axes.
 */
public void setConfigListParamsSumAgu(){
		
		if( this.isZpadSliceFlag() == true){ 
			addEngRequirement(EngCapabilities.Functionality.ZeroPadding);

			int dimWithAllSizeIdx = -1;
			for (int dimidx = 0; dimidx < getPadAfter().getDimSizes().size();dimidx++){
				if (getInPort().getTotalSize() == getInPort().getDimSizes(dimidx) && getInPort().getTotalSize() > 4095 ){
						dimWithAllSizeIdx  = dimidx;
						break;
					}
				}
			
			

			if(dimWithAllSizeIdx >=0 && getPadBefore().getDimSizes(dimWithAllSizeIdx) == 0 && getPadAfter().getDimSizes(dimWithAllSizeIdx) == 0 && getMemInc().getDimSizes(dimWithAllSizeIdx) == 1){
				
			}
			else {
				addToCfgList(SdmaRegsE.ZPAD_PAD_WORD_LOW , getPadValueLow());
				addToCfgList(SdmaRegsE.ZPAD_PAD_WORD_HIGH , getPadValueHigh());
				for (int dim =0; dim < 4; dim ++){
					addToCfgList(SdmaRegsT.srcMeminc[dim] , getMemInc().getDimSizes(transformList[dim]));						
					addToCfgList(SdmaRegsT.srcZpadThrLow[dim] , getPadBefore().getDimSizes(transformList[dim]));
					addToCfgList(SdmaRegsT.srcZpadThrHigh[dim] , getInPort().getDimSizes(transformList[dim]) + getPadBefore().getDimSizes(transformList[dim]) - 1);
				}
				
				
					addToCfgList(SdmaRegsE.ZPAD_CFG , 0x19);
					addToCfgList(SdmaRegsT.srcMeminc[2] , 0);
					addToCfgList(SdmaRegsT.srcMeminc[3] , 0);
					addToCfgList(SdmaRegsE.SRC_AGU_SUM_CFG, 0x3C3);
			}
		}			  
	}

/**
 * Like setConfigListParamsSumAgu but the high threshold is input - after - 1, e.g. input 10 with
 * pad-after 2 gives 7, and only dimension 2's increment is zeroed with its own ZPAD_CFG and
 * summing values.
 */
public void setConfigListParamsSumAguIsp12BitsTo16Bits(){
	
	if( this.isZpadSliceFlag() == true){ 
		addEngRequirement(EngCapabilities.Functionality.ZeroPadding);

		int dimWithAllSizeIdx = -1;
		for (int dimidx = 0; dimidx < getPadAfter().getDimSizes().size();dimidx++){
			if (getInPort().getTotalSize() == getInPort().getDimSizes(dimidx) && getInPort().getTotalSize() > 4095 ){
					dimWithAllSizeIdx  = dimidx;
					break;
				}
			}
		
		

		if(dimWithAllSizeIdx >=0 && getPadBefore().getDimSizes(dimWithAllSizeIdx) == 0 && getPadAfter().getDimSizes(dimWithAllSizeIdx) == 0 && getMemInc().getDimSizes(dimWithAllSizeIdx) == 1){
			
		}
		else {
			addToCfgList(SdmaRegsE.ZPAD_PAD_WORD_LOW , getPadValueLow());
			addToCfgList(SdmaRegsE.ZPAD_PAD_WORD_HIGH , getPadValueHigh());
			for (int dim =0; dim < 4; dim ++){
				addToCfgList(SdmaRegsT.srcMeminc[dim] , getMemInc().getDimSizes(transformList[dim]));						
				addToCfgList(SdmaRegsT.srcZpadThrLow[dim] , getPadBefore().getDimSizes(transformList[dim]));
				addToCfgList(SdmaRegsT.srcZpadThrHigh[dim] , getInPort().getDimSizes(transformList[dim]) - getPadAfter().getDimSizes(transformList[dim]) - 1);
			}
			
			
				addToCfgList(SdmaRegsE.ZPAD_CFG , 0x59);
				addToCfgList(SdmaRegsT.srcMeminc[2] , 0);
				addToCfgList(SdmaRegsE.SRC_AGU_SUM_CFG, 0xC1);
		}
	}			  
}

	/**
	 * Order matters: defaults first, then engine allocation, then this module's registers, then
	 * the list for that engine.
	 */
	public ConfigList setGetConfigListParamsAndDefaults(IEngines sdmaEng){
		setDefaultsConfig();
		setEngAlloc(sdmaEng);
		setConfigListParams();
		return getConfigList(sdmaEng);
	}

	/**
	 * Same as above but leaves existing defaults untouched.
	 */
	public ConfigList setGetConfigListParams(IEngines sdmaEng){
		setEngAlloc(sdmaEng);
		setConfigListParams();
		return getConfigList(sdmaEng);
	}

	/**
	 * Positions are taken from transformList directly for 0..nofDim-1, not from the filtered list,
	 * so positions match the register dimensions.
	 */
	private List<List<Integer>> findSets(List<Integer> memIncList, int nofDim){
		List<Integer> memIncUniq = memIncList.stream().distinct().collect(Collectors.toList());
		List<List<Integer>> dimSets = new ArrayList<List<Integer>>();
		for (int i = 0; i < memIncUniq.size(); i++){
			int currMemInc = memIncUniq.get(i);
			List<Integer> dimArry = new ArrayList<Integer>();
			for (int dim = 0; dim < nofDim; dim++){
				if (getMemInc().getDimSizes(transformList[dim]) == currMemInc){
					dimArry.add(dim);
				}
			}
			dimSets.add(dimArry);
		}
		return dimSets;
	}

	public int[] getPermutlist(){
		return transformList;
	}

	public void setPermutlist(int[] transformList){
		this.transformList = transformList;
	}
}
