/*
 * Builds the copy-engine configuration for one CopyEngTdb box by running a set of per-module
 * helpers: source and sink AguCopy, CopyZp, DataManip, Wem, Interleaver and Decompression. The
 * constructor creates the helpers and decides whether big-tensor conversion applies.
 * getConfiguration derives the effective input and output descriptors, picks an engine count, then
 * emits the Mant commands through the big-tensor, multiple-copy or single-copy generator, followed
 * by one single-copy command for Exp. Every generator goes through configCopySdma, which points
 * all helpers at one engine, fills their config lists, merges them and clears them. The helpers
 * and their AGU patterns are shared and changed across these calls.
 */
package engineTask.sdspV1;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.ResourceAllocCfg;
import controlResources.common.SdmaModuls;

import dsp.common.EtensorDescriptor;
import dsp.common.Pattern;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.Triplet;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.CopyEngTdb;
import dsp.etdmodel.boxes.SliceTdb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import routine.sdspV1.sdma.AguCopy;
import routine.sdspV1.sdma.CopyZp;
import routine.sdspV1.sdma.DataManip;
import routine.sdspV1.sdma.Decompression;
import routine.sdspV1.sdma.Interleaver;
import routine.sdspV1.sdma.SdmaBigDimConv;
import routine.sdspV1.sdma.TdmaFunc;
import routine.sdspV1.sdma.Wem;

public class CopyEngEtd extends EtdBox {

	/**
	 * Upper limit on parallel engines, handed to TdmaFunc.calcNumOfCopyInParallel.
	 */
	private static final int       MAX_CP_ENG  = 4;

	/**
	 * Starts at 1 and is overwritten with the first element of each numberOfCopyEngine result.
	 */
	private int numOfCopyEng;

	private final boolean isBigTensorConverter;
	/**
	 * Seeded from ResourceAllocCfg.ForceSingleCopyDefault. numberOfCopyEngine ORs further
	 * conditions into it and stores the result, so once it becomes true it stays true for later
	 * calls on this instance.
	 */
	private boolean ForceSingleCopy;

	private final AguCopy copyEngAguSrc;
	private final CopyZp copyZp;
	private final DataManip dataManipI;
	private final Wem wemI;
	private final Interleaver interleaverI;
	private final Decompression decompressionI;
	private final AguCopy copyEngAguSnk;

	/**
	 * Dimensions the box allows to be split across engines, passed unchanged to
	 * TdmaFunc.isMultipleCopies and calcNumOfCopyInParallel.
	 */
	List<Integer> parallelEngSrcDims;
	List<Integer> parallelEngSnkDims;

	public CopyEngEtd(CopyEngTdb copyEngTdb) {

		super(copyEngTdb);

		this.copyEngAguSrc = new AguCopy(copyEngTdb, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.SDMA);

		this.copyZp = new CopyZp(copyEngTdb);
		// When CopyZp flags a slice, the source AGU takes CopyZp's pattern, so every later
		// getAguSrc call reads that pattern instead of the one AguCopy built.
		if (copyZp.isZpadSliceFlag()) {
			this.copyEngAguSrc.setAguSrc(copyZp.getAguSrc());
		}

		this.copyEngAguSnk = new AguCopy(copyEngTdb, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.SDMA);

		this.dataManipI = new DataManip(copyEngTdb);
		this.wemI = new Wem(copyEngTdb);
		this.interleaverI = new Interleaver(copyEngTdb);
		this.decompressionI = new Decompression(copyEngTdb);

		this.numOfCopyEng = 1;

		EtensorDescriptor input  = (EtensorDescriptor) getPortData(CopyEngTdb.inPort);
		EtensorDescriptor output = (EtensorDescriptor) getPortData(CopyEngTdb.outPort);

		// Must run after all helpers exist, because isBigTensorConv reads the flags of copyZp,
		// both AGUs and interleaverI.
		this.isBigTensorConverter = isBigTensorConv(input.getMant(), output.getMant());
		this.ForceSingleCopy = ResourceAllocCfg.ForceSingleCopyDefault;

		this.parallelEngSrcDims  = copyEngTdb.getParallelEngSrcDims();
		this.parallelEngSnkDims  = copyEngTdb.getParallelEngSnkDims();

	}

	/**
	 * The Mant path depends on isBigTensorConverter first and then on the engine count. Exp is
	 * always copied last as a single command.
	 */
	@Override
	public EtdConfigSet getConfiguration() {

		 Tuple2<EtensorDescriptor, EtensorDescriptor> inOutEtensor2cpCfg = getEtensor2CopyConfig();

		 EtensorDescriptor inEtensor2cpCfg = inOutEtensor2cpCfg.first;
		 EtensorDescriptor outEtensor2cpCfg = inOutEtensor2cpCfg.second;

		 TensorDescriptor inMant = inEtensor2cpCfg.getMant();
		 TensorDescriptor inExp = inEtensor2cpCfg.getExp();
		 TensorDescriptor outMant = outEtensor2cpCfg.getMant();
		 TensorDescriptor outExp = outEtensor2cpCfg.getExp();

		setEtdName("COPYENG");

		// When isBigTensorConverter is set, numberOfCopyEngine returns (1,-1,-1), so the
		// big-tensor branch always runs with one engine.
		numOfCopyEng = numberOfCopyEngine(inMant, outMant).getFirst();

		/// allocate enough copy engines to process tensor
		if (this.isBigTensorConverter) { // big tensor conversion

			genConfigBigTensor(inMant, outMant);

		} else if (numOfCopyEng > 1) { // multiple copy engine

			genConfigMultipleCopies(inMant, outMant);

		} else { // single copy engine

			genConfigSingleCopy(inMant, outMant);

		}

		// Exp goes through engine 0 whatever Mant branch ran, and its command is added after the
		// Mant commands.
		genConfigSingleCopy(inExp, outExp);

		return getFinalEtdConfigList();
	}

    /**
     * Input has three exclusive cases. With no source-AGU flag and no CopyZp slice, both port
     * tensors are used as they are. With a CopyZp slice, Mant is rebuilt from the source AGU
     * length and increments on the input's base, bits, simd and bank, and Exp comes from a
     * SliceTdb cut with the AGU length and offset. With only the source-AGU flag, Mant is rebuilt
     * the same way and Exp is left unchanged. Output Mant is rebuilt from the sink AGU only when
     * that AGU is flagged.
     */
    private Tuple2<EtensorDescriptor,EtensorDescriptor> getEtensor2CopyConfig() {

	    EtensorDescriptor input  = (EtensorDescriptor)getPortData(CopyEngTdb.inPort);
	    EtensorDescriptor output = (EtensorDescriptor)getPortData(CopyEngTdb.outPort);

		TensorDescriptor inMant = null;
		TensorDescriptor inExp = null;
	    if (!this.copyEngAguSrc.isAguSrcFlag() && !this.copyZp.isZpadSliceFlag()) {
		    /// ETD explore logic for buffers
		    inMant = ((EtensorDescriptor)getPortData(CopyEngTdb.inPort)).getMant();
		    inExp = ((EtensorDescriptor)getPortData(CopyEngTdb.inPort)).getExp();
		}
		// Runs after the first case and overrides any Mant or Exp it set; with a CopyZp slice the
		// first condition is false anyway.
		if (this.copyZp.isZpadSliceFlag()) { 
			/// Need to add zp operation
			/// Fix input tensor descriptor
			
			SliceTdb slice = new SliceTdb("CopyZp",this.copyEngAguSrc.getAguLength(), this.copyEngAguSrc.getAguOffset(), input);
			
			inMant = new TensorDescriptor(this.copyEngAguSrc.getAguLength(), this.copyEngAguSrc.getAguInc().getDimSizes(),
					input.getMant().getBase() ,input.getMant().getBits() ,input.getMant().getSimd() ,
					input.getMant().getSimdIdx(), input.getMant().getMemBankName());
			inExp = ((EtensorDescriptor)slice.getPortData(SliceTdb.outPort)).getExp();
		}
	 	if (this.copyEngAguSrc.isAguSrcFlag() && !this.copyZp.isZpadSliceFlag()) {
			inMant = new TensorDescriptor(this.copyEngAguSrc.getAguLength(), this.copyEngAguSrc.getAguInc().getDimSizes(),
					input.getMant().getBase() ,input.getMant().getBits() ,input.getMant().getSimd() ,
					input.getMant().getSimdIdx(), input.getMant().getMemBankName());
			inExp = ((EtensorDescriptor)getPortData(CopyEngTdb.inPort)).getExp();
		}

		TensorDescriptor outMant = null;
		TensorDescriptor outExp = output.getExp();
		if (this.copyEngAguSnk.isAguSnkFlag()) {

			// Stores the fixed pattern back into the sink AGU, so configCopySdma later programs
			// the adjusted pattern rather than the original.
			this.copyEngAguSnk.setAguSnk(TdmaFunc.fixAguPattern(this.copyEngAguSnk.getAguSnk(),output.getMant()));
			outMant = new TensorDescriptor(this.copyEngAguSnk.getAguLength(), this.copyEngAguSnk.getAguInc().getDimSizes(),
				output.getMant().getBase() ,output.getMant().getBits() ,output.getMant().getSimd() ,
				output.getMant().getSimdIdx(), output.getMant().getMemBankName());

		} else{
			outMant = output.getMant();
		}

		EtensorDescriptor input2Copy =  new EtensorDescriptor(inMant, inExp);
		EtensorDescriptor output2Copy = new EtensorDescriptor(outMant, outExp);

		return new Tuple2<EtensorDescriptor, EtensorDescriptor>(input2Copy,output2Copy);
	}

	/**
	 * Uses only engine 0. Each pair of slices from AguCopy.getBigTensorSlices becomes its own
	 * Command, paired by index, so slices.second needs at least as many entries as slices.first.
	 * Nothing is emitted unless both tensors pass TdmaFunc.isMemBankOp.
	 */
	private void genConfigBigTensor(TensorDescriptor inMant, TensorDescriptor outMant) {

		List<IEngines> copyEng = new ArrayList<IEngines>();
		Integer engIdx0 = 0;
		copyEng.add(getEng(engIdx0));
		if (TdmaFunc.isMemBankOp(inMant.memBankName)  && TdmaFunc.isMemBankOp(outMant.memBankName)) {
			Tuple2<List<TensorDescriptor>,List<TensorDescriptor>> slices = AguCopy.getBigTensorSlices(inMant, outMant);

			for (int index = 0 ; index < slices.first.size() ; index++ ) {
				Command command = new Command();
				command.add(configCopySdma(slices.first.get(index), slices.second.get(index), copyEng, engIdx0));
				addNewCommand(command);
			}

		}

	}

	/**
	 * Emits one Command on engine 0, or none when either tensor fails TdmaFunc.isMemBankOp.
	 */
	private void genConfigSingleCopy(TensorDescriptor inMant, TensorDescriptor outMant) {

		List<IEngines> copyEng = new ArrayList<IEngines>();
		Integer engIdx0 = 0;
		copyEng.add(getEng(engIdx0));

		if (TdmaFunc.isMemBankOp(inMant.memBankName)  && TdmaFunc.isMemBankOp(outMant.memBankName)) {
		
			Command cmnd = new Command();
			cmnd.add(configCopySdma(inMant, outMant, copyEng, engIdx0));
			TdmaFunc.setSplitValue(cmnd, this.copyZp.getZpConf(), outMant);
			addNewCommand(cmnd);
		}

	}

	/**
	 * Splits the break dimension evenly and gives the leftover to index 3. For example, with size
	 * 10 and 4 engines, floor(10/4)=2 and the remainder is 10-8=2. Engines 0 to 2 get length 2 at
	 * offsets 0, 2 and 4, and engine 3 gets 2+2=4 at offset 6, which covers all 10. Source and
	 * sink are split independently along their own break dimensions.
	 */
	private void genConfigMultipleCopies(TensorDescriptor inMant, TensorDescriptor outMant) {

		Triplet<Integer,Integer,Integer> outNumberOfCopyEngine = numberOfCopyEngine(inMant, outMant);
		this.numOfCopyEng = outNumberOfCopyEngine.getFirst();
		Integer copyBreakDimSrc = outNumberOfCopyEngine.getSecond(); 
		Integer copyBreakDimSnk = outNumberOfCopyEngine.getThird();

		// Copies the dim sizes so that setting the per-engine length does not change inMant's own
		// shape.
		List<Integer> AguSrcLengthCpL = new ArrayList<Integer>(inMant.getShape().getDimSizes());
		int AguSrcLenCpBreak = (int)(Math.floor((double)AguSrcLengthCpL.get(copyBreakDimSrc)/(double)this.numOfCopyEng));
		int AguSrcLengthCpRemainder = (AguSrcLengthCpL.get(copyBreakDimSrc)) - (this.numOfCopyEng * AguSrcLenCpBreak);
		AguSrcLengthCpL.set(copyBreakDimSrc, AguSrcLenCpBreak);
		Shape AguSrcLengthCp = new Shape(AguSrcLengthCpL);

		List<Integer> AguSnkLengthCpL = new ArrayList<Integer>(outMant.getShape().getDimSizes());
		int AguSnkLenCpBreak = (int)(Math.floor((double)AguSnkLengthCpL.get(copyBreakDimSnk)/(double)this.numOfCopyEng));
		int AguSnkLengthCpRemainder = (AguSnkLengthCpL.get(copyBreakDimSnk)) - (this.numOfCopyEng * AguSnkLenCpBreak);
		AguSnkLengthCpL.set(copyBreakDimSnk, AguSnkLenCpBreak);
		Shape AguSnkLengthCp = new Shape(AguSnkLengthCpL);

		List<IEngines> copyEng = new ArrayList<IEngines>();
		Command commandExp0 = new Command();
		int tileOffsetAguSrc = 0;
		// The full AGU patterns are kept so they can be put back once every engine is configured.
		final List<Pattern> fullAguSrc = this.copyZp.isZpadSliceFlag()
				? new ArrayList<Pattern>(this.copyEngAguSrc.getAguSrc()) : null;
		final List<Pattern> fullAguSnk = this.copyEngAguSnk.isAguSnkFlag()
				? new ArrayList<Pattern>(this.copyEngAguSnk.getAguSnk()) : null;

		/// start offset of the source AGU along the break dimension
		if (this.copyZp.isZpadSliceFlag() || this.copyEngAguSrc.isAguSrcFlag()) {
			// Base start index along the break dimension; only the CopyZp branch adds it into each
			// engine's offset.
			tileOffsetAguSrc = this.copyEngAguSrc.getAguSrc().get(copyBreakDimSrc).startIdx;
		}

		for(int cpidx = 0; cpidx < this.numOfCopyEng; cpidx++) {

			TensorDescriptor inCp = null;
			TensorDescriptor outCp = null;
			// Read before the index-3 step further down grows the shared list, so the remainder is
			// added only once here.
			Integer CpSrcLength = (cpidx == 3) ? (AguSrcLengthCpL.get(copyBreakDimSrc) + AguSrcLengthCpRemainder) : AguSrcLengthCpL.get(copyBreakDimSrc);
			Integer CpSnkLength = (cpidx == 3) ? (AguSnkLengthCpL.get(copyBreakDimSnk) + AguSnkLengthCpRemainder) : AguSnkLengthCpL.get(copyBreakDimSnk);

			// AguSrc
			if (this.copyZp.isZpadSliceFlag()) {
				// set inCp
				int CpBreakOffset = tileOffsetAguSrc;
				// Offset equals start plus cpidx times length times inc. For example, start 5,
				// length 2, inc 3 and cpidx 1 give 5+6=11. The narrowed pattern is written into
				// the shared source AGU, which SetAgu reads in configCopySdma. inCp stays the full
				// inMant.
				CpBreakOffset = CpBreakOffset + (cpidx * (AguSrcLengthCpL.get(copyBreakDimSrc)*this.copyEngAguSrc.getAguSrc().get(copyBreakDimSrc).inc));
				Pattern MultiPattern = new Pattern(CpBreakOffset, this.copyEngAguSrc.getAguSrc().get(copyBreakDimSrc).inc, CpSrcLength);
				List<Pattern> AguSrcMulti = new ArrayList<Pattern>(this.copyEngAguSrc.getAguSrc());
				AguSrcMulti.set(copyBreakDimSrc, MultiPattern);
				this.copyEngAguSrc.setAguSrc(AguSrcMulti);

				inCp = inMant;

			} else if (this.copyEngAguSrc.isAguSrcFlag() && !this.copyZp.isZpadSliceFlag()) {
				// if the AGU is flagged active, in this case the single graph (copy + rearrange)
				int cpLength = AguSrcLengthCpL.get(copyBreakDimSrc);
				int CpBreakOffset = cpidx * cpLength;
				// Slices along the break dimension with step 1, starting at cpidx times the base
				// length.
				inCp = inMant.getSlice(copyBreakDimSrc, CpBreakOffset, 1, CpSrcLength);
			} else {

				// All offsets are zero except along the break dimension.
				List<Integer> AguSrcOffsetCpL = new ArrayList<Integer>(Collections.nCopies(inMant.getNofDim(), 0));
				// set input
				AguSrcOffsetCpL.set(copyBreakDimSrc, cpidx * AguSrcLengthCpL.get(copyBreakDimSrc));
				Shape AguSrcOffsetCp = new Shape(AguSrcOffsetCpL);
				if ( cpidx == 3) {
					// Grows the shared length list and shape in place before slicing, so the last
					// slice includes the remainder.
					AguSrcLengthCpL.set(copyBreakDimSrc, AguSrcLengthCpL.get(copyBreakDimSrc) + AguSrcLengthCpRemainder);
					AguSrcLengthCp = new Shape(AguSrcLengthCpL);
				}

				// inMant fills both parts because only the Mant of the slice output is read.
				EtensorDescriptor inE  = new EtensorDescriptor(inMant, inMant);
				SliceTdb sliceIn = new SliceTdb("CopyZp", AguSrcLengthCp, AguSrcOffsetCp, inE);
				inCp = ((EtensorDescriptor)sliceIn.getPortData(SliceTdb.outPort)).getMant();
			}
			
			// AguSnk
			if (this.copyEngAguSnk.isAguSnkFlag()) {
				// The sink pattern restarts at 0 with this engine's length; the output position
				// comes from the sliced outCp built below.
				Pattern MultiPattern = new Pattern(0, this.copyEngAguSnk.getAguSnk().get(copyBreakDimSnk).inc, CpSnkLength);
				List<Pattern> AguSnkMulti = new ArrayList<Pattern>(this.copyEngAguSnk.getAguSnk());
				AguSnkMulti.set(copyBreakDimSnk, MultiPattern);
				this.copyEngAguSnk.setAguSnk(AguSnkMulti);
			}
			List<Integer> AguSnkOffsetCpL = new ArrayList<Integer>(Collections.nCopies(outMant.getNofDim(), 0));
			// set output
			AguSnkOffsetCpL.set(copyBreakDimSnk, cpidx * AguSnkLengthCpL.get(copyBreakDimSnk));
			Shape AguSnkOffsetCp = new Shape(AguSnkOffsetCpL);
			if ( cpidx == 3) {
				AguSnkLengthCpL.set(copyBreakDimSnk, AguSnkLengthCpL.get(copyBreakDimSnk) + AguSnkLengthCpRemainder);
				AguSnkLengthCp = new Shape(AguSnkLengthCpL);
			}

			EtensorDescriptor outE = new EtensorDescriptor(outMant, outMant);
			SliceTdb sliceOut = new SliceTdb("CopyZp", AguSnkLengthCp, AguSnkOffsetCp, outE);
			outCp = ((EtensorDescriptor)sliceOut.getPortData(SliceTdb.outPort)).getMant();

			Integer engIdx = cpidx;
			// copyEng gains one entry per iteration, so index cpidx matches the engine that was
			// just added.
			copyEng.add(getEng(engIdx));
			ConfigList execCopy = configCopySdma(inCp, outCp, copyEng, engIdx);
            commandExp0.add(execCopy);
		}

		// Restores the full patterns after the loop narrowed them, so later calls, such as the Exp
		// copy in getConfiguration, see the complete AGU.
		if (fullAguSrc != null) {
			this.copyEngAguSrc.setAguSrc(fullAguSrc);
		}
		if (fullAguSnk != null) {
			this.copyEngAguSnk.setAguSnk(fullAguSnk);
		}

		// All engines' config lists share one Command, and its split value is set once against the
		// full outMant.
		TdmaFunc.setSplitValue(commandExp0, this.copyZp.getZpConf(), outMant);
		addNewCommand(commandExp0);
		
	}

	/**
	 * With a CopyZp slice the descriptors are used as given; otherwise each is passed through
	 * AguCopy.fixDriverPattern first. All seven helpers are bound to engine copyEng.get(cpidx),
	 * and their parameters are set before any config list is read. The final cleanCfgList calls
	 * empty the shared helpers so the next call starts from empty lists; without them, entries
	 * would carry into the next engine's config.
	 */
	private ConfigList configCopySdma(TensorDescriptor inCpPort,
			TensorDescriptor outCpPort, List<IEngines> copyEng, Integer cpidx) {

		ConfigList copyCfgFinal;

		TensorDescriptor inCp;
		TensorDescriptor outCp;
		if (this.copyZp.isZpadSliceFlag()) {
			inCp = inCpPort;
			outCp = outCpPort;
		} else {
			inCp = AguCopy.fixDriverPattern(inCpPort);
			outCp = AguCopy.fixDriverPattern(outCpPort);
		}

	 	/// TBD Need to check if got two oppertunities to set rb_gbase and which should hold the correct flnmem_opt_info (or check if they are identical)
		Integer srcGlBase = this.getFlnMemOptInfoBase(inCp);
	 	Integer snkGlBase = this.getFlnMemOptInfoBase(outCp);

		this.copyEngAguSrc.setEngAlloc(copyEng.get(cpidx));
		this.copyZp.setEngAlloc(copyEng.get(cpidx));
		this.dataManipI.setEngAlloc(copyEng.get(cpidx));
		this.wemI.setEngAlloc(copyEng.get(cpidx));
		this.interleaverI.setEngAlloc(copyEng.get(cpidx));
		this.decompressionI.setEngAlloc(copyEng.get(cpidx));
		this.copyEngAguSnk.setEngAlloc(copyEng.get(cpidx));

		// Only the source AGU is reset to defaults here; the other helpers keep the state they
		// already hold.
		copyEngAguSrc.setDefaultsConfig();

		copyEngAguSrc.setBaseGlobalRef(srcGlBase);
		copyEngAguSnk.setBaseGlobalRef(snkGlBase);

		// The sink AGU is always programmed without CopyZp mode.
		copyEngAguSrc.SetAgu(inCp, this.copyZp.isZpadSliceFlag());
		copyEngAguSnk.SetAgu(outCp, false);

		/// TBD Need communication between aguInc and agu_len: currently second is messing aguInc
		dataManipI.setConfigListParams();
		interleaverI.setConfigListParams();
		decompressionI.setConfigListParams();
		copyZp.setConfigListParams();
		copyEngAguSrc.setConfigListParams();
		wemI.setConfigListParams();
		copyEngAguSnk.setConfigListParams();

		// Module lists are appended in a fixed order: source AGU, DataManip, Interleaver, CopyZp,
		// Wem, sink AGU, Decompression.
		ConfigList copyCfgL = new ConfigList(EngCapabilities.EngineType.COPY, copyEng.get(cpidx));

		copyCfgL.add(copyEngAguSrc.getConfigList(copyEng.get(cpidx)));
		copyCfgL.add(dataManipI.getConfigList(copyEng.get(cpidx)));
		copyCfgL.add(interleaverI.getConfigList(copyEng.get(cpidx)));
		copyCfgL.add(copyZp.getConfigList(copyEng.get(cpidx)));
		copyCfgL.add(wemI.getConfigList(copyEng.get(cpidx)));
		copyCfgL.add(copyEngAguSnk.getConfigList(copyEng.get(cpidx)));
		copyCfgL.add(decompressionI.getConfigList(copyEng.get(cpidx)));

		// The returned list is the one from SdmaBigDimConv.fixBigDimZp, which receives the merged
		// list together with copyZp.
		copyCfgFinal = SdmaBigDimConv.fixBigDimZp(copyCfgL, this.copyZp);

		copyEngAguSrc.cleanCfgList();
		copyZp.cleanCfgList();
		dataManipI.cleanCfgList();
		wemI.cleanCfgList();
		interleaverI.cleanCfgList();
		decompressionI.cleanCfgList();
		copyEngAguSnk.cleanCfgList();

		return copyCfgFinal;
	}

	/**
	 * Big-tensor conversion is considered only when no CopyZp slice, no AGU flag and no
	 * interleaver is active, and Mant in and out have the same number of dimensions. That
	 * condition is then passed to TdmaFunc.isBigConv with both tensors.
	 */
	private boolean isBigTensorConv(TensorDescriptor inMant, TensorDescriptor outMant){
		/// TBD add interleaver support for big dim conv
		boolean bigConvCond = !this.copyZp.isZpadSliceFlag() && !(this.copyEngAguSrc.isAguSrcFlag()) && !(this.copyEngAguSnk.isAguSnkFlag()) &&  !(this.interleaverI.isInterleaverFlag());

		return TdmaFunc.isBigConv(
				bigConvCond &&
				(inMant.getShape().getNumOfDim() == outMant.getShape().getNumOfDim())
				, inMant, outMant);

	}

	/**
	 * Returns the engine count followed by the source and sink break dimensions. The result is
	 * (1,-1,-1) when single copy is forced; otherwise it comes from
	 * TdmaFunc.calcNumOfCopyInParallel.
	 */
	private Triplet<Integer,Integer,Integer> numberOfCopyEngine(TensorDescriptor inMant, TensorDescriptor outMant) {

		/// single copy is forced for big tensor conversion, in-place copy or when multiple copies are not possible
		ForceSingleCopy = ForceSingleCopy | this.isBigTensorConverter | TdmaFunc.isCpInplace(inMant, outMant)  
                        | (!TdmaFunc.isMultipleCopies(((EtensorDescriptor)getPortData(CopyEngTdb.inPort)).getMant(), ((EtensorDescriptor)getPortData(CopyEngTdb.outPort)).getMant(), ForceSingleCopy, this.parallelEngSrcDims, this.parallelEngSnkDims));

		if (ForceSingleCopy) {
			return new Triplet<Integer,Integer,Integer>(1,-1,-1);
		}
		Boolean isBigMemincDetected = TdmaFunc.isBigMemincDetected(((EtensorDescriptor)getPortData(CopyEngTdb.inPort)).getMant(), ((EtensorDescriptor)getPortData(CopyEngTdb.outPort)).getMant());
		
		Triplet<Integer, Integer, Integer> res = TdmaFunc.calcNumOfCopyInParallel(inMant, outMant, MAX_CP_ENG, this.parallelEngSrcDims, this.parallelEngSnkDims, isBigMemincDetected);
		// Stores the count as a side effect, so both callers leave numOfCopyEng matching the value
		// they read back.
		numOfCopyEng = res.getFirst();
		return res;
	}
}
