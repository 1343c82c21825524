/*
 * Builds the SDMA address-generator register settings for one side of a copy, either the source or
 * the sink. Each instance holds up to four per-axis patterns (offset, increment, length) in aguCp,
 * a base address split into three parts and a total repeat count. A constructor seeds the patterns
 * from a copy descriptor, a tensor descriptor or a flat length. SetAgu then records
 * memory-connectivity requirements and fills patterns and addresses. One of the setGetConfigList*
 * methods then sets the engine allocation, writes offset, mod, increment, repeat and base
 * registers, and checks them against the register limits. The static helpers reshape tensor
 * descriptors (drop unit axes, merge contiguous axes, split oversized axes) and cut large tensors
 * into slices whose axes fit those limits.
 */
package routine.sdspV2.sdma;

import addrSpace.common.AddrSpaceApi;

import cfgModel.ConfigList;

import controlResources.common.CfgOptimizationLevel;
import controlResources.common.EngCapabilities;
import controlResources.common.EnginesCommon;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;
import controlResources.common.SdmaRegsE;

import dsp.common.EtensorDescriptor;
import dsp.common.Pattern;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.CopyEngTdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class AguCopy extends BasicModule {
	/**
	 * When true, per-axis increments go to the inc registers; when false, each inc register gets 1
	 * and the increment goes to the meminc register instead.
	 */
	private boolean isLogic = false;
	/**
	 * Per-axis values written to the mod registers; this class only fills them with zeros in
	 * AguCopyInit.
	 */
	private int[] mod;
	/**
	 * Base address in three parts: the remainder, the local reference and the global reference,
	 * each already multiplied by four; their sum is the full address.
	 */
	private int[] addr;
	/**
	 * Raw low/high base words used only by the Dfm register writers; only the flat-length
	 * constructor sets entry 0, and the others stay zero.
	 */
	private int[] addrDfmHigh;
	private int[] addrDfmLow;
	/**
	 * Per-axis patterns, at most four of which fit the register slots; AguCopyInit starts it with
	 * four empty patterns.
	 */
	private List<Pattern> aguCp;
	private int nofDim;
	private int baseGlobalRef;
	private int baseLocalRef;
	/**
	 * Product of the axis lengths; zero is treated as "not filled" by SetCopySrc and
	 * SetCopySrcDfm, which recompute it from the nonzero repeats.
	 */
	private int totalRpt;
	SdmaModuls sdmaModule;
	public EngCapabilities.CopyType cpEngType;
	/**
	 * Zero-pad slice flag copied from the copy descriptor; it is passed to validatePattern for the
	 * source side only.
	 */
	private final boolean isZp;
	private boolean aguSrcFlag;
	private boolean aguSnkFlag;
	/**
	 * When set, SetAguParams rebuilds the patterns from the tensor descriptor even where it would
	 * otherwise keep the preloaded AGU patterns.
	 */
	private boolean forceTdb = false;

	private static final int MAX_AGU_REPEAT_PER_DIM = 65535; // all regs are 16 bits
	private static final int MAX_AGU_TOTAL_REPEAT = 65535;
	public static final int MAX_DIM_LEN = 65535;
	/**
	 * The increment limit is 32767, one bit narrower than the 65535 repeat and length limits.
	 */
	public static final int MAX_DIM_INC = (1 << 15) - 1;

	/**
	 * Seeds the patterns from a copy descriptor. The source side loads the source offset,
	 * increment and length lists. The sink side loads the sink lists and remaps their increments
	 * from native dimension distances to the output port's memory increments. If neither branch
	 * loads patterns, aguCp keeps its four empty patterns.
	 */
	public AguCopy(CopyEngTdb copyEngTdb, SdmaModuls srcOrSnk, EngCapabilities.CopyType SdmaOrDfm) {
		assert (srcOrSnk == SdmaModuls.AGU_SNK || srcOrSnk == SdmaModuls.AGU_SRC) : 
		" sdmaModule should be Snk or Src for AguCopy class";
		this.AguCopyInit();
		sdmaModule = srcOrSnk;
		cpEngType = SdmaOrDfm;
		this.isZp = copyEngTdb.getZpadSliceFlag();
		if (sdmaModule == SdmaModuls.AGU_SRC) {
			this.aguSrcFlag = copyEngTdb.getAguSrcFlag();
			// The condition reduces to "AGU source flag set and zero-pad slice flag clear", so
			// zero-pad copies keep the empty patterns here.
			if ((this.aguSrcFlag || copyEngTdb.getZpadSliceFlag()) && !copyEngTdb.getZpadSliceFlag()) {
				this.aguCp = Pattern.getPatternList(copyEngTdb.getOffsetSrc(), copyEngTdb.getMemIncSrc(),
						copyEngTdb.getLengthSrc());
			}
		}  else if (sdmaModule == SdmaModuls.AGU_SNK) {
			// Both shapes come from the output port's tensor: its logical shape, and its memory
			// increments wrapped as a shape.
			Shape outPort = new Shape(((EtensorDescriptor)copyEngTdb.getPortData(CopyEngTdb.outPort)).getMant().getShape());
			Shape memInc = new Shape(((EtensorDescriptor)copyEngTdb.getPortData(CopyEngTdb.outPort)).getMant().getMeminc());
			this.aguSnkFlag = copyEngTdb.getAguSnkFlag();
			if (this.aguSnkFlag) {
				List<Integer> isVisited = new ArrayList<>();
				this.aguCp = Pattern.getPatternList(copyEngTdb.getOffsetSnk(), copyEngTdb.getIncSnk(),
						copyEngTdb.getLengthSnk());
				List<Integer> dimDistances = outPort.getDimDistances();
				// Any pattern whose increment equals a native dimension distance takes that axis's
				// memory increment. For example, if the distances were [1,4] and the memory
				// increments [1,16], an increment of 4 would become 16. isVisited marks each
				// pattern that matched.
				for (int dim = 0; dim < this.aguCp.size(); dim++) {
					isVisited.add(0);
					int d = this.aguCp.get(dim).inc;
					for (int nativeDim = 0; nativeDim < dimDistances.size(); nativeDim++) {
						if (d == dimDistances.get(nativeDim)) {
							this.aguCp.get(dim).inc = memInc.getDimSizes(nativeDim);
							isVisited.set(dim, 1);
						}
					}
				}
				// Only the first unmatched pattern is considered; -1 means every pattern matched.
				int unvisitedDim = isVisited.indexOf(0);
				// tune unvisited dims only for logical copy!
				List<Integer> nativeMemIncList = ((EtensorDescriptor)copyEngTdb.getPortData(CopyEngTdb.outPort)).getMant().getShape().getDimDistances();
				List<Integer> memIncList = memInc.getDimSizes();
				Boolean isNative = true;

				// The layout counts as native when every native distance equals the memory
				// increment at the same index; this loop assumes memIncList is at least as long as
				// the distance list.
				for (int k = 0; k < nativeMemIncList.size(); k++){
					if (!Objects.equals(nativeMemIncList.get(k), memIncList.get(k))){
						isNative = false;
						break;
					}
				}

				// An unmatched axis is retuned only for a non-native layout. The search uses the
				// original sink increments, not the remapped ones, to find the largest increment
				// still below the unmatched axis's increment.
				if (unvisitedDim >= 0 && !isNative){
					List<Integer> phyContInt = new ArrayList<>(copyEngTdb.getIncSnk());
					int unvistedDimInc = phyContInt.get(unvisitedDim);
					int closesetSmallerInc = -1; int closesetSmallerDim = 0;
					for (int k = 0; k < isVisited.size(); k++){
						// The comparison runs over every pattern, matched or not, so the chosen
						// axis can itself be unmatched.
						if (phyContInt.get(k) > closesetSmallerInc && phyContInt.get(k) < unvistedDimInc){
							closesetSmallerInc = phyContInt.get(k); closesetSmallerDim = k;
						}
					}

					if (closesetSmallerInc != -1){
						// The unmatched axis steps over one whole run of the chosen axis. For
						// example, original increments [1,8,40] with index 2 unmatched pick index
						// 1; if index 1 was remapped to increment 16 with length 5, index 2 gets
						// 80. With no smaller increment, the pattern is left as loaded.
						this.aguCp.get(unvisitedDim).inc = this.aguCp.get(closesetSmallerDim).inc * this.aguCp.get(closesetSmallerDim).length;
					}
				}
			}
		}

	}

	// builds an AGU config list straight from a tensor descriptor, optionally simplifying its pattern first
	public static ConfigList getAguCopyCfg(TensorDescriptor tensorDesc, SdmaModuls sdmaModule, EngCapabilities.CopyType cpEngType,
										   IEngines engine, boolean isFixPattern, boolean isZp){

		// With isFixPattern set, the descriptor is first reshaped by fixDriverPattern so that
		// small axes merge and oversized axes split before the patterns are built.
		TensorDescriptor t = isFixPattern ? fixDriverPattern(tensorDesc): tensorDesc;
		AguCopy aguCopy = new AguCopy(t, sdmaModule, cpEngType);
		aguCopy.SetAgu(t, isZp);
		// The tensor constructor always sets one of the AGU flags, so SetAgu takes the
		// SetAguParams path here; the sdsp engine passed on is EnginesCommon.UNDEFINED.
		return aguCopy.setGetConfigListParamsAndDefaults(engine);
	}


	/**
	 * Builds the patterns from a tensor descriptor, with zero offsets, the memory increments as
	 * increments and the axis sizes as lengths. Exactly one AGU flag is set, matching the side, so
	 * SetAgu later uses SetAguParams.
	 */
	public AguCopy(TensorDescriptor tensorDesc, SdmaModuls srcOrSnk, EngCapabilities.CopyType SdmaOrDfm) {
		assert (srcOrSnk == SdmaModuls.AGU_SNK || srcOrSnk == SdmaModuls.AGU_SRC) :
				" sdmaModule should be Snk or Src for AguCopy class";
		this.AguCopyInit();
		sdmaModule = srcOrSnk;
		cpEngType = SdmaOrDfm;
		this.isZp = false;
		Shape aPort = new Shape(tensorDesc.getShape());
		Shape memInc = new Shape(tensorDesc.getMeminc());
		List<Integer> offset = new ArrayList<>(Collections.nCopies(aPort.getNumOfDim(), 0));
		if (sdmaModule == SdmaModuls.AGU_SRC) {
			this.aguSrcFlag = true;
			this.aguSnkFlag = false;
		}
		else if (sdmaModule == SdmaModuls.AGU_SNK) {
			this.aguSrcFlag = false;
			this.aguSnkFlag = true;
		}
		// This replaces the four empty patterns from AguCopyInit with the list built from the
		// tensor.
		this.aguCp = Pattern.getPatternList(offset, memInc.getDimSizes(), aPort.getDimSizes());
	}

	/**
	 * Describes a single flat axis of the given length with increment 0, with the base given as
	 * raw low and high words for the Dfm register path. nofDim and totalRpt are set directly, so
	 * SetAgu is not needed before setGetConfigListParamsDfm.
	 */
	public AguCopy(Integer addrDfmL,Integer addrDfmH, Integer length, SdmaModuls srcOrSnk) {
		assert (srcOrSnk == SdmaModuls.AGU_SNK || srcOrSnk == SdmaModuls.AGU_SRC) :
				" sdmaModule should be Snk or Src for AguCopy class";
		this.AguCopyInit();
		sdmaModule = srcOrSnk;
		cpEngType = EngCapabilities.CopyType.SDMA;
		this.isZp = false;
		Shape aPort = new Shape(new ArrayList<>(Collections.singletonList(length)));
		Shape memInc = new Shape(new ArrayList<>(List.of(0)));
		List<Integer> offset = new ArrayList<>(Collections.nCopies(aPort.getNumOfDim(), 0));
		if (sdmaModule == SdmaModuls.AGU_SRC) {
			this.aguSrcFlag = true;
			this.aguSnkFlag = false;
		}
		else if (sdmaModule == SdmaModuls.AGU_SNK) {
			this.aguSrcFlag = false;
			this.aguSnkFlag = true;
		}
		this.aguCp = Pattern.getPatternList(offset, memInc.getDimSizes(), aPort.getDimSizes());
		nofDim = 1;
		totalRpt = length;
		// Only entry 0 carries the base; SetCopySrcDfm and SetCopySnkDfm write these three entries
		// straight into the base registers.
		addrDfmLow[0] = addrDfmL;
		addrDfmLow[1] = 0;
		addrDfmLow[2] = 0;
		addrDfmHigh[0] = addrDfmH;
		addrDfmHigh[1] = 0;
		addrDfmHigh[2] = 0;
	}

	/**
	 * Leaves aguCp as four empty patterns for the caller to fill through the setters. It is the
	 * only constructor that adds the copy type itself to engRequirements.
	 */
	public AguCopy(SdmaModuls srcOrSnk, EngCapabilities.CopyType SdmaOrDfm) {
		assert (srcOrSnk == SdmaModuls.AGU_SNK || srcOrSnk == SdmaModuls.AGU_SRC) :
				" sdmaModule should be Snk or Src for AguCopy class";
		// This runs before AguCopyInit, which does not touch engRequirements, so the order is
		// harmless.
		engRequirements.add(new EngCapabilities.CopyType[]{SdmaOrDfm});
		this.AguCopyInit();
		this.isZp = false;
		sdmaModule = srcOrSnk;
		if (sdmaModule == SdmaModuls.AGU_SRC) {
			this.aguSrcFlag = true;
			this.aguSnkFlag = false;
		}
		else if (sdmaModule == SdmaModuls.AGU_SNK) {
			this.aguSrcFlag = false;
			this.aguSnkFlag = true;
		}
		cpEngType = SdmaOrDfm;
	}

	/**
	 * The source and sink setters write the same field; which side it means depends only on
	 * sdmaModule.
	 */
	public void setAguSrc(List<Pattern> aguSrc) {
		this.aguCp = aguSrc;
	}

	public void setAguSnk(List<Pattern> aguSnk) {
		this.aguCp = aguSnk;
	}

	/**
	 * Both getters return the live list, so edits through it change the registers written later.
	 */
	public List<Pattern> getAguSrc() {
		return this.aguCp;
	}

	public List<Pattern> getAguSnk() {
		return this.aguCp;
	}


	public boolean isAguSrcFlag() {
		return aguSrcFlag;
	}

	public boolean isAguSnkFlag() {
		return aguSnkFlag;
	}

	public void setBaseGlobalRef(int baseGlobalRef) {
		this.baseGlobalRef = baseGlobalRef;
	}

	public void setBaseLocalRef(int baseLocalRef) {
		this.baseLocalRef = baseLocalRef;
	}

	public int getBaseGlobalRef() {
		return baseGlobalRef;
	}

	public int getBaseLocalRef() {
		return baseLocalRef;
	}

	/**
	 * Each call builds a new Shape from the current patterns, in axis order.
	 */
	public Shape getAguLength() {
		return new Shape(this.fromPattern2List("length"));
	}

	public Shape getAguOffset() {
		return new Shape(this.fromPattern2List("offset"));
	}

	public Shape getAguInc() {
		return new Shape(this.fromPattern2List("inc"));
	}

	/*
	 * set the length in the dimension specified by dimIdx
	 */
	public void setAguLengthDimIdx(int lengthVal, int dimIdx) {
		// The pattern is replaced rather than edited in place because AguCopyInit fills the list
		// with one shared Pattern instance; editing its fields would change all four axes.
		Pattern patLengthChage = new Pattern(this.aguCp.get(dimIdx).startIdx, this.aguCp.get(dimIdx).inc, lengthVal);
		this.aguCp.set(dimIdx, patLengthChage);
	}

	/*
	 * set the offset in the dimension specified by dimIdx
	 */
	public void setAguOffsetDimIdx(int offsetVal, int dimIdx) {
		Pattern patLengthChage = new Pattern(offsetVal, this.aguCp.get(dimIdx).inc, this.aguCp.get(dimIdx).length);
		this.aguCp.set(dimIdx, patLengthChage);
	}

	/*
	 * set the increment in the dimension specified by dimIdx
	 */
	public void setAguIncDimIdx(int incVal, int dimIdx) {
		Pattern patLengthChage = new Pattern(this.aguCp.get(dimIdx).startIdx, incVal, this.aguCp.get(dimIdx).length);
		this.aguCp.set(dimIdx, patLengthChage);
	}

	/*
	 * set the offset length and increment as a triplet
	 */
	public void setAguPatternDimIdx(int startIdx, int incVal, int length, int dimIdx) {
		Pattern patLengthChage = new Pattern(startIdx, incVal, length);
		// A dimIdx equal to the list size appends a new axis; a larger index makes ArrayList.add
		// throw.
		if (dimIdx < this.aguCp.size()) {
			this.aguCp.set(dimIdx, patLengthChage);
		} else {
			this.aguCp.add(dimIdx, patLengthChage);
		}
	}

	/*
	 * set the base address entry specified by dimIdx
	 */
	public void setAguAddrDimIdx(int addrVal, int dimIdx) {
		// The index must be 0 to 2; SetCopySrc and SetCopySnk later re-split the sum of the three
		// entries, so only the total survives.
		this.addr[dimIdx] = addrVal;
	}

	public void SetAgu(TensorDescriptor tensorDb) {
		this.SetAgu(tensorDb, false);
	}

	/**
	 * Call after the constructor and before building the config list. The memory bank adds one
	 * connectivity requirement for the matching side, and a bank with no branch adds none. The
	 * PSUM bank exists only for the sink.
	 */
	public void SetAgu(TensorDescriptor tensorDb, Boolean zpFlag) {
		final MemBankNames memBank = tensorDb.getMemBankName();
		// add connectivity
		if (this.sdmaModule == SdmaModuls.AGU_SRC) {
			if (memBank == MemBankNames.L2)	
				this.engRequirements.add(new EngCapabilities.MemoryConnectivity[] {EngCapabilities.MemoryConnectivity.SRC_L2});
			if (memBank == MemBankNames.L1_SDSPC)	
				this.engRequirements.add(new EngCapabilities.MemoryConnectivity[] {EngCapabilities.MemoryConnectivity.SRC_L1C_FMAP});
			if (memBank == MemBankNames.L1_SDSPA)	
				this.engRequirements.add(new EngCapabilities.MemoryConnectivity[] {EngCapabilities.MemoryConnectivity.SRC_L1A});
		}
		if (this.sdmaModule == SdmaModuls.AGU_SNK) {
			if (memBank == MemBankNames.L2)
				this.engRequirements.add(new EngCapabilities.MemoryConnectivity[] {EngCapabilities.MemoryConnectivity.SNK_L2});
			if (memBank == MemBankNames.L1_SDSPC)	
				this.engRequirements.add(new EngCapabilities.MemoryConnectivity[] {EngCapabilities.MemoryConnectivity.SNK_L1C_FMAP});
			if (memBank == MemBankNames.L1_SDSPC_PSUM)
				this.engRequirements.add(new EngCapabilities.MemoryConnectivity[] {EngCapabilities.MemoryConnectivity.SNK_L1C_PSUM});
			if (memBank == MemBankNames.L1_SDSPA)	
				this.engRequirements.add(new EngCapabilities.MemoryConnectivity[] {EngCapabilities.MemoryConnectivity.SNK_L1A});
		}
		// set CfgList params
		if (!zpFlag && !this.aguSrcFlag && !this.aguSnkFlag) { // SDMA tdb copy Case
			// The descriptor path runs only when both AGU flags are clear and there is no
			// zero-padding, which happens only with the copy-descriptor constructor when its flag
			// was clear.
			this.SetAguParamsFromTdb(tensorDb);
		} else {                                              // DFM case or ZP case
			this.SetAguParams(tensorDb, zpFlag);
		}
	}

	/**
	 * Merges neighbouring axes into one when the inner axis is contiguous with the outer one and
	 * the merged length stays below thr. For example, shape [4,8] with increments [1,4] becomes
	 * shape [32] with increment [1], since 4 == 1*4 and 32 < thr.
	 */
	private static TensorDescriptor uniteSmallDims(TensorDescriptor tensorDbIn,int thr){
		// unite small dims into one to limit CFG regs
		Shape shapeIn = tensorDbIn.getShape();
		List<Integer> listShapeOut = new ArrayList<>(shapeIn.getDimSizes());
		List<Integer> listMemincOut = new ArrayList<>(tensorDbIn.getMeminc());
		boolean isDone = false;
		while(!isDone){
			isDone = true;
			for (int k = listShapeOut.size()-1; k >0; k--){
				int lenPrev = listShapeOut.get(k-1);
				int lenCurr = listShapeOut.get(k);
				int memincPrev =listMemincOut.get(k-1);
				int memincCurr = listMemincOut.get(k);
				// The merged axis keeps the inner axis's increment; an outer increment that does
				// not equal inner increment times inner length means a gap, so those axes stay
				// apart.
				if (lenPrev*lenCurr<thr && memincCurr==memincPrev*lenPrev){
					listShapeOut.set(k-1,lenPrev*lenCurr);
					listShapeOut.remove(k);
					listMemincOut.remove(k);
					isDone = false;
					// After each merge the scan restarts from the last axis until a full pass
					// merges nothing, so chains such as [2,2,2] collapse to [8].
					break;
				}
			}
		}
		TensorDescriptor res = new TensorDescriptor(new Shape(listShapeOut),listMemincOut,tensorDbIn.getBits(),
				tensorDbIn.getSimd(),tensorDbIn.getSimdIdx(),tensorDbIn.getMemBankName(),tensorDbIn.getDataPathDims(),
				tensorDbIn.getBase(),tensorDbIn.getUnsigned());
		return res;
	}


	/**
	 * Drops every axis of size 1, together with its increment; other descriptor fields are carried
	 * over unchanged.
	 */
	private static TensorDescriptor squeezePattern(TensorDescriptor tensorDbIn){
		// remove ones dim to limit CFG regs
		Shape shapeIn = tensorDbIn.getShape();
		List<Integer> listShapeOut = new ArrayList<>(shapeIn.getDimSizes());
		List<Integer> listMemincOut = new ArrayList<>(tensorDbIn.getMeminc());
		List<Integer> dimsToRemove = new ArrayList<>();
		for (int k = 0 ; k < shapeIn.getNumOfDim(); k++){
			if (shapeIn.getDimSizes(k) == 1){
				dimsToRemove.add(k);
			}
		}
		// Removal runs from the highest index down so earlier indices stay valid, and dimtorem is
		// an int, so List.remove drops by position rather than by value.
		for(int k = dimsToRemove.size()-1; k>=0; k--){
			int dimtorem = dimsToRemove.get(k);
			listMemincOut.remove(dimtorem);
			listShapeOut.remove(dimtorem);
		}

		TensorDescriptor res = new TensorDescriptor(new Shape(listShapeOut),listMemincOut,tensorDbIn.getBits(),
				tensorDbIn.getSimd(),tensorDbIn.getSimdIdx(),tensorDbIn.getMemBankName(),tensorDbIn.getDataPathDims(),
				tensorDbIn.getBase(),tensorDbIn.getUnsigned());

		return res;
	}

	/**
	 * Finds the smallest divisor k from 2 up whose quotient fits MAX_DIM_LEN and returns the two
	 * factors. For example, 131070 gives k=2 and quotient 65535, so the result is [2,65535].
	 */
	private static List<Integer> splitDim(int dimSize){
		List<Integer> res = new ArrayList<>();
		for (int k=2; k <= MAX_DIM_LEN; k ++){
			if (dimSize % k == 0 && (dimSize / k) <= MAX_DIM_LEN){
				// When k*k exceeds the size, the quotient is the smaller factor and is placed
				// first; otherwise k goes first.
				if (dimSize < k*k){
					res.add(dimSize / k);
					res.add(k);
				}
				else{
					res.add(k);
					res.add(dimSize / k);
				}

				break;
			}
		}
		// The list is empty when no divisor fits, such as for a prime above MAX_DIM_LEN; the
		// caller then leaves the axis unsplit.
		return res;
	}

	private static TensorDescriptor splitSingleDimPattern(TensorDescriptor tensorDbIn){
		/*
			Splits the first axis whose size reaches MAX_DIM_LEN (unless it is axis 3) into two axes,
			using the smallest divisor that keeps both parts within MAX_DIM_LEN.
		 */

		Shape shapeIn = tensorDbIn.getShape();
		List<Integer> listShapeOut = new ArrayList<>(shapeIn.getDimSizes());
		List<Integer> listMemincOut = new ArrayList<>(tensorDbIn.getMeminc());
		int dimToFix = -1;
		for (int k = 0 ; k < shapeIn.getNumOfDim(); k++){
			if (shapeIn.getDimSizes(k) >= MAX_DIM_LEN) {
				dimToFix = k ;
				break;
			}
		}
		// Only the first axis of size MAX_DIM_LEN or more is considered; if that is axis 3,
		// nothing is split, and at most one axis is split per call.
		if (dimToFix != -1 && dimToFix !=3 ){
			List<Integer> res = splitDim(shapeIn.getDimSizes(dimToFix));
			if (!res.isEmpty()) {
				int dimeMeminc = listMemincOut.get(dimToFix);
				listShapeOut.set(dimToFix,res.get(0));
				listShapeOut.add(dimToFix +1,res.get(1));
				// The new outer axis steps over whole inner runs. With [2,65535] and increment 4,
				// the inner axis keeps length 2 with increment 4, and the outer axis gets length
				// 65535 with increment 8.
				listMemincOut.add(dimToFix +1,dimeMeminc*res.get(0));
			}
		}
		TensorDescriptor res = new TensorDescriptor(new Shape(listShapeOut),listMemincOut,tensorDbIn.getBits(),
				tensorDbIn.getSimd(),tensorDbIn.getSimdIdx(),tensorDbIn.getMemBankName(),tensorDbIn.getDataPathDims(),
				tensorDbIn.getBase(),tensorDbIn.getUnsigned());
		return res;

	}

	/**
	 * Works on a copy of the descriptor and applies three steps in order: squeeze, unite, split.
	 */
	public static TensorDescriptor fixDriverPattern(TensorDescriptor tensorDbIn){
		// simplify pattern by removing ones  dims || uniting small dims  || splitting big dims
		TensorDescriptor res = new TensorDescriptor(tensorDbIn);
		// Squeezing is skipped when the total size is 1, because every axis would then be removed.
		if (res.getShape().getTotalSize() != 1) {
			res = squeezePattern(res);
		}
		// The merge threshold, 262144, is above MAX_DIM_LEN, so a merged axis may exceed the
		// per-axis limit; splitSingleDimPattern runs last to break such an axis up again.
		int thr = (1 << 18);
		res = uniteSmallDims(res,thr);
		res = splitSingleDimPattern(res);
		return res;

	}

	/**
	 * Returns the indices of axes longer than 1, or [0] when there are none, so at least one axis
	 * survives squeezeTensor.
	 */
	public static List<Integer> getSqueezePattern(TensorDescriptor t){
		List<Integer> list = new ArrayList<>();
		for(int i = 0; i<t.getNofDim(); i++) {
			if (t.getDimSize(i)>1) {
				list.add(i);
			}
		}
		if(list.isEmpty()){
			list.add(0);
		}
		return list;
	}

	/**
	 * Keeps only the listed axes, in the listed order, with their increments.
	 */
	public static TensorDescriptor squeezeTensor(TensorDescriptor t, List<Integer> dims){

		List<Integer>  shapeIn = t.getShape().getDimSizes();
		List<Integer> shapeOut = new ArrayList<>();
		List<Integer> memincIn = t.getMeminc();
		List<Integer> memincOut = new ArrayList<>();
		for(Integer dim: dims){
			shapeOut.add(shapeIn.get(dim));
			memincOut.add(memincIn.get(dim));
		}
		// The SIMD axis index becomes its position within dims, or -1 from indexOf when that axis
		// was dropped.
		return new TensorDescriptor(new Shape(shapeOut),memincOut,t.getBits(),t.getSimd(),dims.indexOf(t.simdIdx),
				t.getMemBankName(),t.getDataPathDims(),t.getBase(),t.getUnsigned());

	}

	/**
	 * Slice count per axis is ceil(size/thr); for example, 70000 with thr 65535 gives 2, and any
	 * size up to thr gives 1.
	 */
	public static List<Integer> getNumOfSlicePerDimBigDim(TensorDescriptor tdbIn,int thr){
		List<Integer> res = new ArrayList<>();
		for (int k = 0; k < tdbIn.getNofDim(); k++){
			res.add((int) Math.ceil((double)tdbIn.getDimSize(k) / thr));
		}
		return res;
	}

	/**
	 * An axis whose increment exceeds thr is cut into slices of length 1, one per element.
	 * validatePattern checks increments only where repeat exceeds 1, so such slices pass the
	 * increment limit.
	 */
	public static List<Integer> getNumOfSlicePerDimBigMeminc(TensorDescriptor tdbIn, int thr){
		List<Integer> res = new ArrayList<>();
		for (int k = 0; k < tdbIn.getNofDim(); k++){
			if ((Integer) tdbIn.getMeminc().get(k) > thr){
				res.add(tdbIn.getDimSize(k));
			}
			else{
				res.add(1);
			}

		}
		return res;
	}


	/**
	 * Element-wise maximum; res2 must be at least as long as res1.
	 */
	public static List<Integer> getCombineBigPatternDecisions(List<Integer> res1,List<Integer> res2){
		List<Integer> res = new ArrayList<>();
		for(int k = 0; k<res1.size(); k++){
			res.add(Math.max(res1.get(k),res2.get(k)));
		}
		return res;
	}


	/**
	 * Splits every input tensor along axis dim into numOfSlices pieces of ceil(total/numOfSlices)
	 * elements, with the last piece taking what remains. Pieces of one tensor stay next to each
	 * other in the output.
	 */
	public static List<TensorDescriptor> convBigTensorToSlicesSingle(List<TensorDescriptor> in, Integer numOfSlices, int dim) {
		List<TensorDescriptor> res = new ArrayList<>();

		for (int tindx = 0; tindx < in.size(); tindx++) {
			TensorDescriptor curr = in.get(tindx);
			int offset = 0;

			for (int sliceIndex = 0; sliceIndex < numOfSlices; sliceIndex++) {
				int total = curr.getDimSize(dim);
				// For example, total 10 in 3 slices gives a base of 4, so offsets 0, 4, 8 and
				// lengths 4, 4, 2.
				int baseSlice = (int) Math.ceil((double) total / numOfSlices);
				int length = Math.min(baseSlice, total - offset);

				res.add(new TensorDescriptor(
						curr.getSlice(dim,offset,1,length)
				));

				offset += baseSlice;
			}
		}
		return res;
	}



	/**
	 * Applies the per-axis slice counts in axis order, so the result holds the product of all
	 * counts, with axis 0 varying slowest.
	 */
	public static List<TensorDescriptor> convBigTensorToSlices(TensorDescriptor tdbIn, List<Integer> slices){
		List<TensorDescriptor> res = new ArrayList<>();
		res.add(tdbIn);
		for(int k= 0; k<slices.size(); k++){
			res = convBigTensorToSlicesSingle(res,slices.get(k),k);
		}
		return res;
	}

	/**
	 * Computes slice counts for input and output from both the length limit and the increment
	 * limit, then applies the larger count per axis to both tensors. Index i of each returned list
	 * therefore describes matching pieces; both descriptors need the same number of axes.
	 */
	public static Tuple2<List<TensorDescriptor>,List<TensorDescriptor>> getBigTensorSlices(TensorDescriptor tdbIn, TensorDescriptor tdbOut){
		List<Integer> numOfSilcesIn1 = getNumOfSlicePerDimBigDim(tdbIn,MAX_DIM_LEN);
		List<Integer> numOfSilcesIn2 = getNumOfSlicePerDimBigMeminc(tdbIn,MAX_DIM_INC);
		List<Integer> numOfSlicesIn = getCombineBigPatternDecisions(numOfSilcesIn1,numOfSilcesIn2);
		List<Integer> numOfSilces1Out = getNumOfSlicePerDimBigDim(tdbOut,MAX_DIM_LEN);
		List<Integer> numOfSilces2Out = getNumOfSlicePerDimBigMeminc(tdbOut,MAX_DIM_INC);
		List<Integer> numOfSlicesOut = getCombineBigPatternDecisions(numOfSilces1Out,numOfSilces2Out);
		// Taking the larger count across input and output keeps the two slicings aligned even when
		// only one side is over a limit.
		List<Integer> numOfSlices = getCombineBigPatternDecisions(numOfSlicesOut,numOfSlicesIn);
		List<TensorDescriptor> resIn = convBigTensorToSlices(tdbIn,numOfSlices);
		List<TensorDescriptor> resOut = convBigTensorToSlices(tdbOut,numOfSlices);

		return new Tuple2<>(resIn,resOut);
	}



	/**
	 * Each pattern list produces one sub-tensor by slicing tdbIn axis by axis with that axis's
	 * start, step and length.
	 */
	public static List<TensorDescriptor> getPartitionToBigTensors(TensorDescriptor tdbIn , List<List<Pattern>> slices){

		List<TensorDescriptor> res = new ArrayList<>();
		TensorDescriptor temp = null;
		for(List<Pattern> curPattern : slices) {

			// Starts from the full tensor for every pattern list, so the slices from one list do
			// not carry into the next.
			temp=tdbIn;

			for(int dimIdx = 0; dimIdx < curPattern.size(); dimIdx++) {

				temp = temp.getSlice(dimIdx, curPattern.get(dimIdx).startIdx, curPattern.get(dimIdx).inc, curPattern.get(dimIdx).length);
			}
			res.add(temp);
		}
		return res;
	}

	/**
	 * Each input slice yields numOfDup neighbouring copies along axis dim, while the other axes
	 * keep their values.
	 */
	public static List<List<Pattern>> getSubPatterns(List<List<Pattern>> slices, int dim, int numOfDup) {
		List<List<Pattern>> newSlices = new ArrayList<>();
		List<Integer> startIdx = new ArrayList<>();
		List<Integer> inc = new ArrayList<>();
		List<Integer> length = new ArrayList<>();
		for (List<Pattern> currentSlice: slices){
			startIdx.clear();
			inc.clear();
			length.clear();
			for (int axis = 0; axis < currentSlice.size(); axis++){
				startIdx.add(currentSlice.get(axis).startIdx);
				inc.add(currentSlice.get(axis).inc);
				length.add(currentSlice.get(axis).length);

			}

			for (int i = 0; i < numOfDup; i ++){
				// The start of copy i moves by i lengths; for example, start 0 and length 4 with
				// three copies gives starts 0, 4 and 8.
				startIdx.set(dim, currentSlice.get(dim).startIdx + i*currentSlice.get(dim).length);

				List<Pattern> addP = Pattern.getPatternList(startIdx,inc,length);
				newSlices.add(addP);
			}
		}
		return newSlices;
	}




	/**
	 * Fills patterns straight from the descriptor, with zero offsets. aguCp must already hold at
	 * least nofDim entries, because set throws past the end; AguCopyInit provides four.
	 */
	private void SetAguParamsFromTdb(TensorDescriptor tensorDb) {
		this.nofDim = tensorDb.getNofDim();
		this.totalRpt = tensorDb.getShape().getTotalSize();

		// With the optimisation on, the whole address sits in entry 0. Otherwise entry 0 holds the
		// base minus both references, and entries 1 and 2 hold the references, all multiplied by
		// four.
		if (CfgOptimizationLevel.CancelGlobalLocalBasesOpt.isOptimized()){
			this.addr[0] = AddrSpaceApi.getCopyMemBankStartAddr(tensorDb.getMemBankName()) + (tensorDb.getBase() << 2);
			this.addr[1] = 0;
			this.addr[2] = 0;
		}
		else {
			this.addr[0] = AddrSpaceApi.getCopyMemBankStartAddr(tensorDb.getMemBankName()) + ((tensorDb.getBase() - this.baseLocalRef - this.baseGlobalRef) << 2);
			this.addr[1] = this.baseLocalRef << 2;
			this.addr[2] = this.baseGlobalRef << 2;
		}
		// Each axis gets the descriptor's increment and size.
		for (int dimIdx = 0; dimIdx < this.nofDim; dimIdx++) {
			int inc = tensorDb.getDimInc(dimIdx);
			int length = tensorDb.getDimSize(dimIdx);
			Pattern patLengthChage = new Pattern(0, inc, length);
			this.aguCp.set(dimIdx, patLengthChage);
		}
	}


	/**
	 * Chooses between keeping the preloaded AGU patterns and rebuilding them from the descriptor,
	 * then sets the split base address and totalRpt.
	 */
	private void SetAguParams(TensorDescriptor tensorDb, Boolean zpFlag) {

		// The preloaded patterns are kept for the sink side, or for the source side only with
		// zero-padding; forceTdb overrides both cases.
		Boolean aguOrTdb = (this.sdmaModule == SdmaModuls.AGU_SNK) || (this.sdmaModule == SdmaModuls.AGU_SRC && zpFlag);
		if (forceTdb){
			aguOrTdb = false;
		}

		this.totalRpt = 1;
		if (CfgOptimizationLevel.CancelGlobalLocalBasesOpt.isOptimized()) {
			this.addr[0] = AddrSpaceApi.getCopyMemBankStartAddr(tensorDb.getMemBankName()) + (tensorDb.getBase() << 2);
			this.addr[1] = 0;
			this.addr[2] = 0;
		}
		else {
			this.addr[0] = AddrSpaceApi.getCopyMemBankStartAddr(tensorDb.getMemBankName()) + ((tensorDb.getBase() - this.baseLocalRef - this.baseGlobalRef) << 2);
			this.addr[1] = this.baseLocalRef << 2;
			this.addr[2] = this.baseGlobalRef << 2;
		}

		// Kept patterns are walked by list length; rebuilt patterns are walked by the descriptor's
		// axis count after the list is cleared.
		int shapeSize = aguOrTdb ? this.aguCp.size() : tensorDb.getNofDim();

		if (!aguOrTdb) {
			this.aguCp.clear();
		}
		for (int dimIdx = 0; dimIdx < shapeSize; dimIdx++) {
			int inc = aguOrTdb ? this.aguCp.get(dimIdx).inc: tensorDb.getDimInc(dimIdx);
			int length = aguOrTdb ? this.aguCp.get(dimIdx).length : tensorDb.getDimSize(dimIdx);
			int offset = aguOrTdb ? this.aguCp.get(dimIdx).startIdx : 0;
			Pattern patLengthChage = new Pattern(offset, inc, length);
			if (!aguOrTdb) {
				this.aguCp.add(dimIdx, patLengthChage);
			} else {
				// The set branch copies each kept pattern into a new object, so the list no longer
				// shares instances with AguCopyInit or the constructor.
				this.aguCp.set(dimIdx, patLengthChage);
			}
			// For kept patterns, totalRpt is the product of every length, so a zero length gives
			// 0, which SetCopySrc later treats as not filled.
			this.totalRpt *= aguOrTdb ? this.aguCp.get(dimIdx).length : tensorDb.getDimSize(dimIdx);
		}
		// The rebuilt case replaces the product with the descriptor's total size.
		if (!aguOrTdb) {
			this.totalRpt = tensorDb.getShape().getTotalSize();
		}
	}

	/**
	 * Writes the patterns into four fixed register slots; more than four patterns would overflow
	 * the local arrays. Slots past the list stay zero.
	 */
	@Override
	public void setConfigListParams() {
		int offset[] = new int[4];
		int length[] = new int[4];
		int inc[] = new int[4];
		Arrays.fill(offset, 0);
		Arrays.fill(length, 0);
		Arrays.fill(inc, 0);
		checkLengthValidSize();
		for (int i = 0; i < this.aguCp.size(); i++) {
			offset[i] = this.aguCp.get(i).startIdx;
			length[i] = this.aguCp.get(i).length;
			inc[i] = this.aguCp.get(i).inc;
		}
		// find location to cut the movement
		int thr = 1024;
		// Scanning down from the last axis, trailing axes are trimmed while each has length 0, or
		// length 1 with offset 0; axis 0 is never trimmed. For example, lengths [16,4,1,1] with
		// zero offsets leave thr at 2, and the repeats become [16,4,0,0]. The sentinel 1024 means
		// nothing is trimmed.
		for (int i = this.aguCp.size() - 1; i >= 1; i--) {
			if (length[i] > 1 || (offset[i] != 0 && length[i] == 1))
				break;
			thr = i;
		}
		// Trimmed slots get offset 0 as well as repeat 0, which validatePattern requires for any
		// slot with repeat 0.
		for (int i = thr; i < this.aguCp.size(); i++) {
			offset[i] = 0;
			length[i] = 0;
			inc[i] = 0;
		}
		if (this.sdmaModule == SdmaModuls.AGU_SRC) {
			this.SetCopySrc(offset, inc, length);
		}  else if (this.sdmaModule == SdmaModuls.AGU_SNK) {
			this.SetCopySnk(offset, inc, length);
		} else {
			assert(false) : "ERROR : Illigal copy type!!";
		}
	}

	/**
	 * Emits the source registers for all four slots, re-splits the base address, fills totalRpt if
	 * it is still 0, and validates the pattern.
	 */
	private void SetCopySrc(int offset[], int inc[], int repeat[]) {
		// This is the default value of this register. takeHalfVector and takeQuarterVector add
		// 0x1111 or 0 to the same register afterwards.
		this.addToCfgList(SdmaRegsE.SRC_MULT_EXP, 0x2222);

		for (int dim = 0; dim < 4; dim++) {
			this.addToCfgList(SdmaRegsT.srcOff[dim], offset[dim]);
			this.addToCfgList(SdmaRegsT.srcMod[dim], this.mod[dim]);
			// In the physical mode each slot is written twice: inc as 1, and the real step in
			// meminc.
			if (isLogic) {
				this.addToCfgList(SdmaRegsT.srcInc[dim], inc[dim]);
			} else {
				this.addToCfgList(SdmaRegsT.srcInc[dim], 1);
				this.addToCfgList(SdmaRegsT.srcMeminc[dim], inc[dim]);
			}
			this.addToCfgList(SdmaRegsT.srcRpt[dim], repeat[dim]);
		}
		// The three parts always sum to the full address, so re-splitting with the current
		// references makes any later setBaseLocalRef or setBaseGlobalRef take effect. In the
		// optimised mode this also moves the references back out of entry 0.
		int fulladr = this.addr[0] + this.addr[1] + this.addr[2];
		this.addr[0] = fulladr - ((this.baseGlobalRef + this.baseLocalRef) << 2);
		this.addr[1] = this.baseLocalRef << 2;
		this.addr[2] = this.baseGlobalRef << 2;
		for (int i = 0; i < 3; i++) {
			this.addToCfgList(SdmaRegsT.srcBaseLow[i], AddrSpaceApi.getBaseLow(this.addr[i]));
			this.addToCfgList(SdmaRegsT.srcBaseHigh[i], AddrSpaceApi.getBaseHigh(this.addr[i]));
		}
		// check if the user filled total repeat
		if (this.totalRpt == 0) {
			// Slots with repeat 0 are skipped, so [16,4,0,0] gives 64.
			this.totalRpt = 1;
			for (int dim = 0; dim < 4; dim++) {
				if (repeat[dim] != 0) {
					this.totalRpt *= repeat[dim];
				}
			}
		}
		// Limits are chosen by engine type: any copy type other than SDMA is checked with the DFM
		// total-size limit.
		validatePattern(offset,inc,repeat, this.mod,true, cpEngType != EngCapabilities.CopyType.SDMA,this.isZp);

	}


	// to be used with caution!!!
	private void takeHalfVector() {
		// Must run after setConfigListParams so that its value is added after the 0x2222 entry for
		// the same register.
		if (this.sdmaModule == SdmaModuls.AGU_SRC) {
			this.addToCfgList(SdmaRegsE.SRC_MULT_EXP, 0x1111);

		}
		else if (this.sdmaModule == SdmaModuls.AGU_SNK) {
			this.addToCfgList(SdmaRegsE.SNK_MULT_EXP, 0x1111);

		} else {
			assert(false) : "ERROR : Illigal copy type!!";
		}
	}

	private void takeQuarterVector() {
		if (this.sdmaModule == SdmaModuls.AGU_SRC) {
			this.addToCfgList(SdmaRegsE.SRC_MULT_EXP, 0);
			
		}
		else if (this.sdmaModule == SdmaModuls.AGU_SNK) {
			this.addToCfgList(SdmaRegsE.SNK_MULT_EXP, 0);
			
		} else {
			assert(false) : "ERROR : Illigal copy type!!";
		}
	}

	/**
	 * Checks every slot. A slot with repeat 0 must have offset 0 and adds nothing to the product.
	 * A slot with repeat above 1 must fit 65535 repeats and a 32767 increment. For DFM, the
	 * product of the repeats must fit 65535; for example, [300,300,0,0] gives 90000 and fails.
	 * Failures are reported through the TestOptions assertion.
	 */
	private static void validatePattern(int offset[], int inc[], int repeat[], int[] mod, boolean isAguSrc, boolean isDfm, boolean isZp){
		int maxRptPerDim = MAX_AGU_REPEAT_PER_DIM;
		int maxTotalSize = MAX_AGU_TOTAL_REPEAT;
		int maxIncPerDim = MAX_DIM_INC;
		if (!isDfm){
			maxTotalSize = 4194240;
		}

		int totalrpt = 1;

		for (int dim = 0 ; dim < 4 ; dim++ ){
			if (repeat[dim] != 0){
				totalrpt*=repeat[dim];
			}
			else
			{
				TestOptions.getInstance().assertion( offset[dim] == 0, "Wrong SDMA configuration. If RPT[dim] = 0, than OFFSET[dim] = 0. Axis = " + dim + ", offset = " + offset[dim]);
			}
			// Repeat 1 is exempt, so a single-element axis may carry any increment.
			if (repeat[dim] > 1)
			{
				TestOptions.getInstance().assertion( repeat[dim] <= maxRptPerDim, "Tensor exceeded the max axis size, physical axis ["+dim+"] =" + repeat[dim] + " , upper bound is: " + maxRptPerDim);
				TestOptions.getInstance().assertion( inc[dim] <= maxIncPerDim, "Tensor exceeded the max axis " + dim + " increment size, increment size = " + inc[dim] + " , upper bound is: " + maxIncPerDim);
			}
		}

		if(isDfm){
			TestOptions.getInstance().assertion(totalrpt <= maxTotalSize, "Tensor exceeded the max size for FLN, " + totalrpt+" bigger than max size =" + maxTotalSize);
		}
	}


	/**
	 * Same register layout as the source side, but totalRpt is not recomputed and the zero-pad
	 * flag is always passed as false.
	 */
	private void SetCopySnk(int offset[], int inc[], int repeat[]) {
		this.addToCfgList(SdmaRegsE.SNK_MULT_EXP, 0x2222);

		for (int dim = 0; dim < 4; dim++) {
			this.addToCfgList(SdmaRegsT.snkOff[dim], offset[dim]);
			this.addToCfgList(SdmaRegsT.snkMod[dim], this.mod[dim]);
			if (isLogic) {
				this.addToCfgList(SdmaRegsT.snkInc[dim], inc[dim]);
			} else {
				this.addToCfgList(SdmaRegsT.snkInc[dim], 1);
				this.addToCfgList(SdmaRegsT.snkMeminc[dim], inc[dim]);
			}
			this.addToCfgList(SdmaRegsT.snkRpt[dim], repeat[dim]);
		}
		int fulladr = this.addr[0] + this.addr[1] + this.addr[2];
		this.addr[0] = fulladr - ((this.baseGlobalRef + this.baseLocalRef) << 2);
		this.addr[1] = this.baseLocalRef << 2;
		this.addr[2] = this.baseGlobalRef << 2;
		for (int i = 0; i < 3; i++) {
			this.addToCfgList(SdmaRegsT.snkBaseLow[i], AddrSpaceApi.getBaseLow(this.addr[i]));
			this.addToCfgList(SdmaRegsT.snkBaseHigh[i], AddrSpaceApi.getBaseHigh(this.addr[i]));
		}

		validatePattern(offset,inc,repeat, this.mod,false, cpEngType != EngCapabilities.CopyType.SDMA,false);

	}

	// read from aguCP the list and convert it to int list
	private List<Integer> fromPattern2List(String name) {
		// An unknown name hits the assertion on each axis; with Java assertions disabled, the list
		// comes back empty.
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < this.aguCp.size(); i++) {
			switch (name) {
			case "length":
				list.add(this.aguCp.get(i).length);
				break;
			case "offset":
				list.add(this.aguCp.get(i).startIdx);
				break;
			case "inc":
				list.add(this.aguCp.get(i).inc);
				break;
			default:
				assert (false) : "Failed to recognize input string which must be length, offset or inc";
			}
		}
		return list;
	}

	/**
	 * Order matters: allocate the engine, apply the defaults for the copy type, write the pattern
	 * registers, then collect the list for the sdsp engine and attach the allocation.
	 */
	public ConfigList setGetConfigListParamsAndDefaults(IEngines sdmaEng, IEngines sdspEng) {
		this.setEngAlloc(sdmaEng);
		this.setDefaultsConfig(cpEngType, sdspEng);
		this.setConfigListParams();
		ConfigList configList = this.getConfigList(sdspEng);
		configList.setEngAlloc(this.engAlloc);
		return configList;
	}

	/**
	 * Uses EnginesCommon.UNDEFINED as the sdsp engine.
	 */
	public ConfigList setGetConfigListParamsAndDefaults(IEngines sdmaEng) {
		return this.setGetConfigListParamsAndDefaults(sdmaEng, EnginesCommon.UNDEFINED);
	}

	/**
	 * Same as the defaults variant but without setDefaultsConfig, and the list is collected for
	 * the SDMA engine.
	 */
	public ConfigList setGetConfigListParams(IEngines sdmaEng) {
		this.setEngAlloc(sdmaEng);
		this.setConfigListParams();
		ConfigList configList = this.getConfigList(sdmaEng);
		configList.setEngAlloc(this.engAlloc);
		return configList;
	}
	// to be used in extreme cases only!
	public ConfigList setGetConfigListTakeHalfVecParams(IEngines sdmaEng) {
		// The half-vector register value is added after the pattern registers and their 0x2222
		// entry.
		this.setEngAlloc(sdmaEng);
		this.setConfigListParams();
		this.takeHalfVector();
		ConfigList configList = this.getConfigList(sdmaEng);
		configList.setEngAlloc(this.engAlloc);
		return configList;
	}

	/**
	 * Same flow as the half-vector variant, with 0 added for the register instead.
	 */
	public ConfigList setGetConfigListTakeQuarterVecParams(IEngines sdmaEng) {
		this.setEngAlloc(sdmaEng);
		this.setConfigListParams();
		this.takeQuarterVector();
		ConfigList configList = this.getConfigList(sdmaEng);
		configList.setEngAlloc(this.engAlloc);
		return configList;
	}

	/**
	 * Uses the Dfm register writers, which take base words from addrDfmLow and addrDfmHigh instead
	 * of addr.
	 */
	public ConfigList setGetConfigListParamsDfm(IEngines sdmaEng) {
		this.setEngAlloc(sdmaEng);
		this.setConfigListParamsDfm();
		ConfigList configList = this.getConfigList(sdmaEng);
		configList.setEngAlloc(this.engAlloc);
		return configList;
	}

	/**
	 * Trims trailing axes exactly as setConfigListParams does and differs only in which writers it
	 * calls.
	 */
	public void setConfigListParamsDfm()  {
		int offset[] = new int[4];
		int length[] = new int[4];
		int inc[] = new int[4];
		Arrays.fill(offset, 0);
		Arrays.fill(length, 0);
		Arrays.fill(inc, 0);
		checkLengthValidSize();
		for (int i = 0; i < this.aguCp.size(); i++) {
			offset[i] = this.aguCp.get(i).startIdx;
			length[i] = this.aguCp.get(i).length;
			inc[i] = this.aguCp.get(i).inc;
		}
		// find location to cut the movement
		int thr = 1024;
		for (int i = this.aguCp.size() - 1; i >= 1; i--) {
			if (length[i] > 1 || (offset[i] != 0 && length[i] == 1))
				break;
			thr = i;
		}
		for (int i = thr; i < this.aguCp.size(); i++) {
			offset[i] = 0;
			length[i] = 0;
			inc[i] = 0;
		}
		if (this.sdmaModule == SdmaModuls.AGU_SRC) {
			this.SetCopySrcDfm(offset, inc, length);
		}  else if (this.sdmaModule == SdmaModuls.AGU_SNK) {
			this.SetCopySnkDfm(offset, inc, length);
		} else {
			assert(false) : "ERROR : Illigal copy type!!";
		}
	}

	private void SetCopySrcDfm(int offset[], int inc[], int repeat[]) {
		this.addToCfgList(SdmaRegsE.SRC_MULT_EXP, 0x2222);

		for (int dim = 0; dim < 4; dim++) {
			this.addToCfgList(SdmaRegsT.srcOff[dim], offset[dim]);
			this.addToCfgList(SdmaRegsT.srcMod[dim], this.mod[dim]);
			if (isLogic) {
				this.addToCfgList(SdmaRegsT.srcInc[dim], inc[dim]);
			} else {
				this.addToCfgList(SdmaRegsT.srcInc[dim], 1);
				this.addToCfgList(SdmaRegsT.srcMeminc[dim], inc[dim]);
			}
			this.addToCfgList(SdmaRegsT.srcRpt[dim], repeat[dim]);
		}
		int fulladr = this.addr[0] + this.addr[1] + this.addr[2];
		this.addr[0] = fulladr - ((this.baseGlobalRef + this.baseLocalRef) << 2);
		this.addr[1] = this.baseLocalRef << 2;
		this.addr[2] = this.baseGlobalRef << 2;
		for (int i = 0; i < 3; i++) {
			// The raw Dfm words go out as given; the addr re-split above updates addr but does not
			// reach these registers.
			this.addToCfgList(SdmaRegsT.srcBaseLow[i], addrDfmLow[i]);
			this.addToCfgList(SdmaRegsT.srcBaseHigh[i], addrDfmHigh[i]);
		}
		// check if the user filled total repeat
		if (this.totalRpt == 0) {
			this.totalRpt = 1;
			for (int dim = 0; dim < 4; dim++) {
				if (repeat[dim] != 0) {
					this.totalRpt *= repeat[dim];
				}
			}
		}
		validatePattern(offset,inc,repeat, this.mod,true, cpEngType != EngCapabilities.CopyType.SDMA,this.isZp);

	}

	/**
	 * Unlike SetCopySnk, this writer ignores isLogic and always uses the physical inc-1 and meminc
	 * pair.
	 */
	private void SetCopySnkDfm(int offset[], int inc[], int repeat[]) {
		this.addToCfgList(SdmaRegsE.SNK_MULT_EXP, 0x2222);

		for (int dim = 0; dim < 4; dim++) {
			this.addToCfgList(SdmaRegsT.snkOff[dim], offset[dim]);
			this.addToCfgList(SdmaRegsT.snkMod[dim], this.mod[dim]);
			this.addToCfgList(SdmaRegsT.snkInc[dim], 1);
			this.addToCfgList(SdmaRegsT.snkMeminc[dim], inc[dim]);
			this.addToCfgList(SdmaRegsT.snkRpt[dim], repeat[dim]);
		}
		int fulladr = this.addr[0] + this.addr[1] + this.addr[2];
		this.addr[0] = fulladr - ((this.baseGlobalRef + this.baseLocalRef) << 2);
		this.addr[1] = this.baseLocalRef << 2;
		this.addr[2] = this.baseGlobalRef << 2;
		for (int i = 0; i < 3; i++) {
			this.addToCfgList(SdmaRegsT.snkBaseLow[i], addrDfmLow[i]);
			this.addToCfgList(SdmaRegsT.snkBaseHigh[i], addrDfmHigh[i]);
		}
		validatePattern(offset,inc,repeat, this.mod,false,cpEngType != EngCapabilities.CopyType.SDMA,false);
	}


	/**
	 * Resets the shared state every constructor depends on: one axis, zero references, zeroed
	 * address and mod arrays, four empty patterns, and both AGU flags clear.
	 */
	private void AguCopyInit() {
		this.nofDim = 1;
		this.baseGlobalRef = 0;
		this.baseLocalRef = 0;

		this.mod = new int[4];
		this.addr = new int[3];
		this.addrDfmLow = new int[3];
		this.addrDfmHigh = new int[3];
		Arrays.fill(this.addr, 0);
		Arrays.fill(this.addrDfmLow, 0);
		Arrays.fill(this.addrDfmHigh, 0);

		Arrays.fill(this.mod, 0);
		// One Pattern instance fills all four slots, which is why the setters replace slots
		// instead of editing them.
		Pattern patEmpty = new Pattern(0, 0, 0);
		this.aguCp = new ArrayList<Pattern>();
		this.aguCp.add(patEmpty);
		this.aguCp.add(patEmpty);
		this.aguCp.add(patEmpty);
		this.aguCp.add(patEmpty);
		this.aguSrcFlag = false;
		this.aguSnkFlag = false;
	}
	
	public int getTotalRpt(){
		return totalRpt;
	}
	public void setTotalRpt(int totalRpt){
		this.totalRpt = totalRpt ;
	}
	/**
	 * Multiplies only the nonzero lengths, so all-zero patterns give 1, unlike SetAguParams where
	 * a zero length makes the product 0.
	 */
	public void updateTotalRpt(){
		int totalRpt = 1;
		for (int i = 0;i < this.aguCp.size();i++){
			if(this.aguCp.get(i).length != 0){
				totalRpt*=this.aguCp.get(i).length;
			}
		}
		this.totalRpt = totalRpt;
	}



	/**
	 * Checks each pattern length against the 65535 axis limit through the TestOptions assertion,
	 * before the lengths are copied into the register slots.
	 */
	public void checkLengthValidSize() {
		for(int i = 0; i < aguCp.size(); i ++){
			int curSize = aguCp.get(i).length;
			TestOptions.getInstance().assertion(curSize <= 65535, "Tensor too big for FLN, Axis" + i+"="+curSize+" bigger than max Axis Size =65535");
		}
	}

	/**
	 * Chooses between the logical inc-only register form and the physical inc-plus-meminc form for
	 * the non-Dfm writers and SetCopySrcDfm.
	 */
	public void setLogic(boolean logic) {
		isLogic = logic;
	}

	/**
	 * Must be set before SetAgu to have any effect, since only SetAguParams reads it.
	 */
	public void setForceTdb(boolean forceTdbFlag){this.forceTdb = forceTdbFlag;}

}
