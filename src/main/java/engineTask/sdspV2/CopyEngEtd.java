package engineTask.sdspV2;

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
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.CopyEngTdb;
import dsp.etdmodel.boxes.SliceTdb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import routine.sdspV2.sdma.AguCopy;
import routine.sdspV2.sdma.CopyZp;
import routine.sdspV2.sdma.DataManip;
import routine.sdspV2.sdma.Decompression;
import routine.sdspV2.sdma.Interleaver;
import routine.sdspV2.sdma.SdmaBigDimConv;
import routine.sdspV2.sdma.TdmaFunc;
import routine.sdspV2.sdma.Wem;

import utils.RoutineDriver;

/**
 * This class configures the Copy (SDMA) engine and returns its configurations.
 */
public class CopyEngEtd extends EtdBox {
	/**
	 * Upper bound on parallel copies. Only an L2 to L1_SDSPC copy without interleaver takes its
	 * bound from ResourceAllocCfg.ParallelCopyEng instead.
	 */
	private static final int MAX_CP_ENG = 2;
	/**
	 * Starts at 1 and is overwritten by every call to numberOfCopyEngine.
	 */
	private int                 numOfCopyEng;        // number of Parallel copy

	/**
	 * numberOfCopyEngine only ever ORs more conditions into this, so once true it stays true for
	 * the life of this object.
	 */
	private boolean              ForceSingleCopy;

	private final boolean isBigTensorConverter;      // Big Tensor is
	                                                                       // used

	// Source AGU configuration
	private final AguCopy copyEngAguSrc;
	// Zero Padding configuration
	private final CopyZp    copyZp;
	private final DataManip dataManipI;
	private final Wem wemI;
	private final Interleaver interleaverI;
	private final Decompression decompressionI;
	private final AguCopy copyEngAguSnk; // Agu sink configuration object

	// parallel settings
	List<Integer>  parallelEngSrcDims; // source parallelEng
	// dimension index
	List<Integer>  parallelEngSnkDims; // destination parallelEng
	// dimension index

	/**
	 * Constructor.
	 * 
	 * @param tdb to analyze in ETDM model
	 */
	public CopyEngEtd(CopyEngTdb tdb) {
		super(tdb);
		
		copyEngAguSrc = new AguCopy(tdb, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.SDMA);

		// When zero padding slices, its AGU source pattern replaces the one just read into
		// copyEngAguSrc.
		copyZp = new CopyZp(tdb);
		if (copyZp.isZpadSliceFlag()) {
			copyEngAguSrc.setAguSrc(copyZp.getAguSrc());
		}
		copyEngAguSnk = new AguCopy(tdb, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.SDMA);
		dataManipI = new DataManip(tdb);
		wemI = new Wem(tdb);
		interleaverI = new Interleaver(tdb);
		decompressionI = new Decompression(tdb);

		numOfCopyEng = 1;
		EtensorDescriptor input = (EtensorDescriptor) getPortData(CopyEngTdb.inPort);
		EtensorDescriptor output = (EtensorDescriptor) getPortData(CopyEngTdb.outPort);
		// Must come after all the modules above are built, because isBigTensorConv reads the
		// zero-padding, AGU source, AGU sink and interleaver flags.
		this.isBigTensorConverter = isBigTensorConv(input.getMant(), output.getMant());
		ForceSingleCopy = ResourceAllocCfg.ForceSingleCopyDefault;
		parallelEngSrcDims = tdb.getParallelEngSrcDims();
		parallelEngSnkDims = tdb.getParallelEngSnkDims();
	}

	@Override
	public EtdConfigSet getConfiguration() {
		// Configuring Copy Engine command
		Tuple2<EtensorDescriptor, EtensorDescriptor> inOutEtensor2cpCfg = getEtensor2CopyConfig();

		EtensorDescriptor inEtensor2cpCfg = inOutEtensor2cpCfg.first;
		EtensorDescriptor outEtensor2cpCfg = inOutEtensor2cpCfg.second;

		TensorDescriptor inMant = inEtensor2cpCfg.getMant();
		TensorDescriptor inExp = inEtensor2cpCfg.getExp();
		TensorDescriptor outMant = outEtensor2cpCfg.getMant();
		TensorDescriptor outExp = outEtensor2cpCfg.getExp();
		
		setEtdName("COPYENG");

		// numOfCopyEng is determined here
		numOfCopyEng = numberOfCopyEngine(inMant, outMant).getFirst();
		// Big-tensor conversion takes precedence over parallel copies. numberOfCopyEngine also
		// returns 1 in that case.
		if (isBigTensorConverter) {
			genConfigBigTensor(inMant, outMant);

		} else if (numOfCopyEng > 1) {
			genConfigMultipleCopies(inMant, outMant);
		} else {
			genConfigSingleCopy(inMant, outMant);
		}

		// The exponent always gets its own single-engine command after the mantissa commands. It
		// is skipped when either bank is not a memory-bank operation.
		genConfigSingleCopy(inExp, outExp);

		return getFinalEtdConfigList();
	}

	/**
	 * Builds the tensors the engine actually reads and writes. The three input branches below are
	 * disjoint and together cover every flag combination, so exactly one of them sets inMant and
	 * inExp.
	 */
	private Tuple2<EtensorDescriptor, EtensorDescriptor> getEtensor2CopyConfig() {

		EtensorDescriptor input = (EtensorDescriptor) getPortData(CopyEngTdb.inPort);
		EtensorDescriptor output = (EtensorDescriptor) getPortData(CopyEngTdb.outPort);
		final EtensorDescriptor input2Copy, output2Copy;
		TensorDescriptor inMant, inExp, outMant, outExp;
		inMant = null;
		inExp = null;
		if (!copyEngAguSrc.isAguSrcFlag() && !copyZp.isZpadSliceFlag()) {
			inMant = ((EtensorDescriptor) getPortData(CopyEngTdb.inPort)).getMant();
			inExp = ((EtensorDescriptor) getPortData(CopyEngTdb.inPort)).getExp();
		}
		// With zero padding, the mantissa follows the AGU length and increments on the input base.
		// The exponent is cut from the input by a slice with the AGU length and offset.
		if (copyZp.isZpadSliceFlag()) {
			SliceTdb slice = new SliceTdb("CopyZp",
					copyEngAguSrc.getAguLength(),
					copyEngAguSrc.getAguOffset(),
					input);
			inMant = new TensorDescriptor(copyEngAguSrc.getAguLength(),
					copyEngAguSrc.getAguInc().getDimSizes(),
					input.getMant().getBase().intValue(),
					input.getMant().getBits(),
					input.getMant().getSimd(),
					input.getMant().getSimdIdx(),
					input.getMant().getMemBankName());
			inExp = ((EtensorDescriptor) slice.getPortData(SliceTdb.outPort)).getExp();
		}
		// AGU source without zero padding gets a rebuilt mantissa but keeps the full input
		// exponent.
		if (copyEngAguSrc.isAguSrcFlag() && !copyZp.isZpadSliceFlag()) {
			inMant = new TensorDescriptor(copyEngAguSrc.getAguLength(),
					copyEngAguSrc.getAguInc().getDimSizes(),
					input.getMant().getBase().intValue(),
					input.getMant().getBits(),
					input.getMant().getSimd(),
					input.getMant().getSimdIdx(),
					input.getMant().getMemBankName());
			inExp = ((EtensorDescriptor) getPortData(CopyEngTdb.inPort)).getExp();
		}

		outMant = null;
		// The sink exponent is never reshaped; only the mantissa follows the AGU sink.
		outExp = output.getExp();
		if (copyEngAguSnk.isAguSnkFlag()) {
			outMant = new TensorDescriptor(copyEngAguSnk.getAguLength(),
					copyEngAguSnk.getAguInc().getDimSizes(),
					output.getMant().getBase().intValue(),
					output.getMant().getBits(),
					output.getMant().getSimd(),
					output.getMant().getSimdIdx(),
					output.getMant().getMemBankName());
		} else {
			outMant = output.getMant();
		}

		input2Copy = new EtensorDescriptor(inMant, inExp);
		output2Copy = new EtensorDescriptor(outMant, outExp);

		return new Tuple2<EtensorDescriptor, EtensorDescriptor>(input2Copy, output2Copy);
	}

	/**
	 * Large DIM are sliced so that copy engine can process them.
	 * In this function sliced tensor are extracted and for each a copy command is created.
	 * 
	 * @param input  Mantissa of input tensor
	 * @param output Mantissa of output tensor
	 */
	private void genConfigBigTensor(TensorDescriptor input, TensorDescriptor output) {
		List<IEngines> copyEng = new ArrayList<IEngines>();
		// Every slice runs on engine 0 as its own command. Unlike the single copy, no expected
		// cycles or split value are set here.
		copyEng.add(getEng(0));
		if (TdmaFunc.isMemBankOp(input.memBankName) && TdmaFunc.isMemBankOp(output.memBankName)) {
			Tuple2<List<TensorDescriptor>, List<TensorDescriptor>> slices = AguCopy.getBigTensorSlices(input, output);

			// The source and sink slice lists are paired by index, so they must have the same
			// length.
			for (int index = 0; index < slices.first.size(); index++) {
				Command command = new Command();
				command.add(configCopySdma(slices.first.get(index), slices.second.get(index), copyEng, 0));
				addNewCommand(command);
			}

		}
	}

	/**
	 * Assigns copy engine to configure the sdma copy eng.<Br>
	 * Create a new command and configure Sdma copy eng.<br>
	 * Set expected cycles for copy eng
	 * 
	 * @param input  Tensor to extract needed information to configure Sdma copy eng.
	 * @param output Tensor to extract needed information to configure Sdma copy eng.
	 */
	private void genConfigSingleCopy(TensorDescriptor input, TensorDescriptor output) {
		List<IEngines> copyEng = new ArrayList<IEngines>();
		// Always engine 0, which matches cpidx 0 in configCopySdma.
		copyEng.add(getEng(0));
		if (TdmaFunc.isMemBankOp(input.memBankName) && TdmaFunc.isMemBankOp(output.memBankName)) {
			Command cmnd = new Command();
			cmnd.add(configCopySdma(input, output, copyEng, 0));

			TdmaFunc.setSplitValue(cmnd, copyZp.getZpConf(), output);
			// Cost is the default overhead plus the larger element count. For example, a 4x8 input
			// into a 32-element output costs overhead + 32.
			cmnd.setExpectedCycles(RoutineDriver.defaultOverhead.intValue() + Math.max(input.getShape().getTotalSize(), output.getShape().getTotalSize()));
			addNewCommand(cmnd);
		}
	}

	/**
	 * Splits the copy over several parallel copy engines and puts all their
	 * configurations into a single command.
	 *
	 * @param input  Tensor to extract needed information to configure Sdma copy eng.
	 * @param output Tensor to extract needed information to configure Sdma copy eng.
	 */
	private void genConfigMultipleCopies(TensorDescriptor input, TensorDescriptor output) {
		// Setting the number of Copy engine that will be used
		Triplet<Integer, Integer, Integer> outNumberOfCopyEngine = numberOfCopyEngine(input, output);
		// Recomputed here so the split dimensions come from the same call as the engine count.
		numOfCopyEng = outNumberOfCopyEngine.getFirst();
		// Setting the dimension indexes to be split
		final Integer copyBreakDimSrc = outNumberOfCopyEngine.getSecond(); // Dim
		// to
		// be
		// split
		// in
		// the
		// source
		final Integer copyBreakDimSnk = outNumberOfCopyEngine.getThird(); // Dim
		// to
		// be
		// split
		// in
		// the
		// sink

		Integer expectedCycles = 0;

		// Calculate the length and remainders of the source side
		List<Integer> AguSrcLengthCpL = new ArrayList<Integer>(input.getShape().getDimSizes());
		// Floor split, with the remainder going to the last engine. For example, size 10 on 3
		// engines gives lengths 3, 3 and 4 at offsets 0, 3 and 6.
		int AguSrcLenCpBreak = (int) Math.floor((double) AguSrcLengthCpL.get(copyBreakDimSrc) / numOfCopyEng);
		int AguSrcLengthCpRemainder =
				AguSrcLengthCpL.get(copyBreakDimSrc) - numOfCopyEng * AguSrcLenCpBreak;
		AguSrcLengthCpL.set(copyBreakDimSrc, AguSrcLenCpBreak);
		Shape AguSrcLengthCp = new Shape(AguSrcLengthCpL);

		// Calculate the length and remainders of the sink side
		List<Integer> AguSnkLengthCpL = new ArrayList<Integer>(output.getShape().getDimSizes());
		// The sink dimension is split the same way, independently of the source dimension.
		int AguSnkLenCpBreak = (int) Math.floor((double) AguSnkLengthCpL.get(copyBreakDimSnk) / numOfCopyEng);
		int AguSnkLengthCpRemainder =
				AguSnkLengthCpL.get(copyBreakDimSnk) - numOfCopyEng * AguSnkLenCpBreak;
		AguSnkLengthCpL.set(copyBreakDimSnk, AguSnkLenCpBreak);
		Shape AguSnkLengthCp = new Shape(AguSnkLengthCpL);

		// Initializing Sdma source side variables
		List<IEngines> copyEng = new ArrayList<IEngines>();
		// copyEng grows by one engine per iteration, so index cpidx always exists when
		// configCopySdma reads it.
		TensorDescriptor inCp, outCp;
		// One command holds every engine's configuration. Its expected cycles are the maximum over
		// the tiles, not their sum.
		Command commandExp0 = new Command();
		int tileOffsetAguSrc = 0;
		// The full AGU patterns are kept so they can be put back once every tile is configured.
		final List<Pattern> fullAguSrc = this.copyZp.isZpadSliceFlag()
				? new ArrayList<Pattern>(copyEngAguSrc.getAguSrc()) : null;
		final List<Pattern> fullAguSnk = copyEngAguSnk.isAguSnkFlag()
				? new ArrayList<Pattern>(copyEngAguSnk.getAguSnk()) : null;
		if (this.copyZp.isZpadSliceFlag() || this.copyEngAguSrc.isAguSrcFlag()) {
			// With an AGU source, tiles start from that pattern's start index on the split
			// dimension rather than from 0.
			tileOffsetAguSrc = copyEngAguSrc.getAguSrc().get(copyBreakDimSrc).startIdx;
		}

		// Loop to generate number of commands for the copyEng
		for (int cpidx = 0; cpidx < numOfCopyEng; cpidx++) { // loop over
			// parallelEng

			inCp = outCp = null; // Reset inCP and outCP pointers
			// Read before the else branch below adds the remainder to the list, so every offset
			// uses the base length.
			Integer CpSrcLength = cpidx == numOfCopyEng - 1
					? AguSrcLengthCpL.get(copyBreakDimSrc) + AguSrcLengthCpRemainder
					: AguSrcLengthCpL.get(copyBreakDimSrc);

			Integer CpSnkLength = cpidx == numOfCopyEng - 1
					? AguSnkLengthCpL.get(copyBreakDimSnk) + AguSnkLengthCpRemainder
					: AguSnkLengthCpL.get(copyBreakDimSnk);

			// Generating a split version of the AGU source calculated above
			if (this.copyZp.isZpadSliceFlag()) {
				int CpBreakOffset = tileOffsetAguSrc;
				// Offset counted in AGU steps. For example, start 2, base length 3 and increment 2
				// give offsets 2, 8 and 14 for engines 0 to 2.
				CpBreakOffset += (cpidx * AguSrcLengthCpL.get(copyBreakDimSrc)
						* copyEngAguSrc.getAguSrc().get(copyBreakDimSrc).inc);
				// Zeropadding case we replace the corresponding pattern only
				Pattern MultiPattern = new Pattern(CpBreakOffset,
						copyEngAguSrc.getAguSrc().get(copyBreakDimSrc).inc,
						CpSrcLength);
				List<Pattern> AguSrcMulti = new ArrayList<Pattern>(copyEngAguSrc.getAguSrc());
				AguSrcMulti.set(copyBreakDimSrc, MultiPattern);
				// Overwrites the shared AGU source pattern that configCopySdma reads next. The
				// whole input is passed because the pattern selects the tile.
				copyEngAguSrc.setAguSrc(AguSrcMulti);
				inCp = input;
			} else if (copyEngAguSrc.isAguSrcFlag() && !copyZp.isZpadSliceFlag()) {
				int cpLength = AguSrcLengthCpL.get(copyBreakDimSrc);
				// The input here is already AGU-shaped, so a step-1 slice along the split
				// dimension picks the tile.
				int CpBreakOffset = cpidx * cpLength;
				// Normal aguSrc case we replace the offset and the length
				inCp = input.getSlice(copyBreakDimSrc, CpBreakOffset, 1, CpSrcLength);
			} else {
				List<Integer> AguSrcOffsetCpL =
						new ArrayList<Integer>(Collections.nCopies(input.getNofDim(), 0));

				AguSrcOffsetCpL.set(copyBreakDimSrc,
						cpidx * AguSrcLengthCpL.get(copyBreakDimSrc));
				Shape AguSrcOffsetCp = new Shape(AguSrcOffsetCpL);
				// The remainder is added only on the last tile, after its offset was taken from
				// the base length.
				if (cpidx == numOfCopyEng - 1) {
					AguSrcLengthCpL.set(copyBreakDimSrc, AguSrcLengthCpL.get(copyBreakDimSrc)
							+ AguSrcLengthCpRemainder);
					AguSrcLengthCp = new Shape(AguSrcLengthCpL);
				}

				EtensorDescriptor inE = new EtensorDescriptor(input, input);
				SliceTdb sliceIn = new SliceTdb("CopyZp", AguSrcLengthCp,
						AguSrcOffsetCp, inE);
				inCp = ((EtensorDescriptor) sliceIn
						.getPortData(SliceTdb.outPort)).getMant();
			}
			// Calculate the pattern value to be replaced in the AGU sink side
			if (copyEngAguSnk.isAguSnkFlag()) {
				// The sink tile pattern starts at 0 and spans only this tile's length on the split
				// dimension.
				Pattern MultiPattern = new Pattern(0,
						copyEngAguSnk.getAguSnk().get(copyBreakDimSnk).inc,
						CpSnkLength);
				List<Pattern> AguSnkMulti = new ArrayList<Pattern>(copyEngAguSnk.getAguSnk());
				AguSnkMulti.set(copyBreakDimSnk, MultiPattern);
				copyEngAguSnk.setAguSnk(AguSnkMulti);
			}

			// Calculate the sink offset with ordering
			List<Integer> AguSnkOffsetCpL =
					new ArrayList<Integer>(Collections.nCopies(output.getNofDim(), 0));
			AguSnkOffsetCpL.set(copyBreakDimSnk,
					cpidx * AguSnkLengthCpL.get(copyBreakDimSnk));
			Shape AguSnkOffsetCp = new Shape(AguSnkOffsetCpL);

			// If last tile handle remainder
			if (cpidx == numOfCopyEng - 1) {
				AguSnkLengthCpL.set(copyBreakDimSnk, AguSnkLengthCpL.get(copyBreakDimSnk)
						+ AguSnkLengthCpRemainder);
				AguSnkLengthCp = new Shape(AguSnkLengthCpL);
			}

			// Generate the output AGU
			EtensorDescriptor outE = new EtensorDescriptor(output, output);
			SliceTdb sliceOut = new SliceTdb("CopyZp",
					AguSnkLengthCp,
					AguSnkOffsetCp,
					outE);

			outCp = ((EtensorDescriptor) sliceOut
					.getPortData(SliceTdb.outPort)).getMant();

			// Assign parallel copy engines to the current sdma object mantissa
			copyEng.add(getEng(cpidx));

			// Generate the configuration list for the current sdma command
			ConfigList execCopy = configCopySdma(inCp, outCp, copyEng, cpidx);

			// Compute the expected cycles for the current command
			expectedCycles = Math.max(expectedCycles,
					RoutineDriver.defaultOverhead.intValue() + Math.max(outCp.getShape().getTotalSize(), inCp.getShape().getTotalSize()));


			// Envelop the command inside the command expose for the
			// total copy engine
			commandExp0.add(execCopy);

		}

		if (fullAguSrc != null) {
			copyEngAguSrc.setAguSrc(fullAguSrc);
		}
		if (fullAguSnk != null) {
			copyEngAguSnk.setAguSnk(fullAguSnk);
		}

		// Assign total cycles computed for all the command computed above
		commandExp0.setExpectedCycles(expectedCycles);
		// The split value is set once for the whole command, using the full output.
		TdmaFunc.setSplitValue(commandExp0, copyZp.getZpConf(), output);
		addNewCommand(commandExp0);
	}


	/**
	 * Configuring Sdma copy engine modules.
	 *
	 * @param inCpPort  Mantissa of input tensor
	 * @param outCpPort Mantissa of output tensor
	 * @param copyEng   Allocated copy engines
	 * @param cpidx     Index of the copy engine to configure
	 * @return the configuration list of the copy engine
	 */
	private ConfigList configCopySdma(TensorDescriptor inCpPort, TensorDescriptor outCpPort, List<IEngines> copyEng, Integer cpidx) {

		final TensorDescriptor inCp, outCp;
		// With zero padding the tensors go to the modules unchanged. Otherwise
		// AguCopy.fixDriverPattern adjusts their patterns first.
		if (copyZp.isZpadSliceFlag()) {
			inCp = inCpPort;
			outCp = outCpPort;
		} else {
			inCp = AguCopy.fixDriverPattern(inCpPort);
			outCp = AguCopy.fixDriverPattern(outCpPort);
		}

		// Get input/output AGU flat memory base
		Integer srcGlBase = getFlnMemOptInfoBase(inCp);
		Integer snkGlBase = getFlnMemOptInfoBase(outCp);

		// set Logic and allocated engine
		copyEngAguSrc.setLogic(copyZp.isZpadSliceFlag());
		// All modules are bound to the same engine before any of them builds its configuration.
		copyEngAguSrc.setEngAlloc(copyEng.get(cpidx));
		copyZp.setEngAlloc(copyEng.get(cpidx));
		dataManipI.setEngAlloc(copyEng.get(cpidx));
		wemI.setEngAlloc(copyEng.get(cpidx));
		interleaverI.setEngAlloc(copyEng.get(cpidx));
		decompressionI.setEngAlloc(copyEng.get(cpidx));
		copyEngAguSnk.setEngAlloc(copyEng.get(cpidx));

		// set default configuration
		copyEngAguSrc.setDefaultsConfig();

		// Set source and sink global base address
		copyEngAguSrc.setBaseGlobalRef(srcGlBase);
		copyEngAguSnk.setBaseGlobalRef(snkGlBase);
		// Is the source related to the Zero padding object
		copyEngAguSrc.SetAgu(inCp, this.copyZp.isZpadSliceFlag());
		// Only the source side can be driven by the zero-padding logic.
		copyEngAguSnk.SetAgu(outCp, false);

		// Every module sets its parameters before any config list is collected.
		dataManipI.setConfigListParams();
		interleaverI.setConfigListParams();
		decompressionI.setConfigListParams();

		copyZp.setConfigListParams();

		copyEngAguSrc.setConfigListParams();

		wemI.setConfigListParams();

		copyEngAguSnk.setConfigListParams();

		ConfigList copyCfgL = new ConfigList(EngCapabilities.EngineType.COPY, copyEng.get(cpidx));

		// The sub-lists are appended in this fixed order. fixBigDimZp then rewrites the combined
		// list using the zero-padding state.
		copyCfgL.add(copyEngAguSrc.getConfigList(copyEng.get(cpidx)));

		copyCfgL.add(dataManipI.getConfigList(copyEng.get(cpidx)));

		copyCfgL.add(interleaverI.getConfigList(copyEng.get(cpidx)));

		copyCfgL.add(copyZp.getConfigList(copyEng.get(cpidx)));

		copyCfgL.add(wemI.getConfigList(copyEng.get(cpidx)));

		copyCfgL.add(copyEngAguSnk.getConfigList(copyEng.get(cpidx)));

		copyCfgL.add(decompressionI.getConfigList(copyEng.get(cpidx)));

		ConfigList copyCfgFinal = SdmaBigDimConv.fixBigDimZp(copyCfgL, copyZp);

		// Cleaning datastructure for repeated use
		copyEngAguSrc.cleanCfgList();
		// The modules are fields shared by every call, so their lists must be empty before the
		// next tile is configured.
		copyZp.cleanCfgList();

		dataManipI.cleanCfgList();
		wemI.cleanCfgList();
		interleaverI.cleanCfgList();
		decompressionI.cleanCfgList();

		copyEngAguSnk.cleanCfgList();

		return copyCfgFinal;
	}


	/**
	 * Checks if the big tensor converter is going to be used.<br>
	 * The check is enabled only when no zero padding slice, AGU source, AGU sink
	 * or interleaver is used and the input and output have the same number of dimensions.
	 * 
	 * @param input  Input tensor
	 * @param output Output tensor
	 * @return true if the big tensor converter is used
	 */
	private boolean isBigTensorConv(TensorDescriptor input, TensorDescriptor output) {
		// The flag and rank condition is passed to TdmaFunc.isBigConv together with both tensors.
		return TdmaFunc.isBigConv(!this.copyZp.isZpadSliceFlag()
				&& !this.copyEngAguSrc.isAguSrcFlag()
				&& !this.copyEngAguSnk.isAguSnkFlag()
				&& !this.interleaverI.isInterleaverFlag()
				&& input.getShape().getNumOfDim() == output.getShape().getNumOfDim(), input, output);
	}

	/**
	 * Determines the number of copy engines; a single copy is forced when the
	 * memory banks or the tensors prohibit multiple copies.
	 * 
	 * @param inMant  Split Input tensor
	 * @param outMant Split Output tensor
	 * @return number of Copy Engines required and the source and sink dimensions to split
	 */
	private Triplet<Integer, Integer, Integer> numberOfCopyEngine(TensorDescriptor inMant,
			TensorDescriptor outMant) {
		// The non-short-circuit | evaluates every term. isMultipleCopies sees the previous value
		// of ForceSingleCopy, and any output to L1_SDSPA forces a single copy.
		ForceSingleCopy = ForceSingleCopy |
				this.isBigTensorConverter |
				TdmaFunc.isCpInplace(inMant, outMant) |
				(!TdmaFunc.isMultipleCopies(((EtensorDescriptor) getPortData(CopyEngTdb.inPort)).getMant(),
						((EtensorDescriptor) getPortData(CopyEngTdb.outPort)).getMant(), ForceSingleCopy,
						parallelEngSrcDims, parallelEngSnkDims)) |
				(outMant.getMemBankName().equals(MemBankNames.L1_SDSPA));
		if (ForceSingleCopy) {
			// The -1 split dimensions are never read, because the split path runs only for more
			// than one engine.
			return new Triplet<Integer, Integer, Integer>(1, -1, -1);
		}

		Boolean isBigMemincDetected =
				TdmaFunc.isBigMemincDetected(((EtensorDescriptor) getPortData(CopyEngTdb.inPort)).getMant(),
						((EtensorDescriptor) getPortData(CopyEngTdb.outPort)).getMant());
		// L2 to L2 keeps the default bound even if the branch above applied.
		int maxCpEng = MAX_CP_ENG;
		if (inMant.getMemBankName().equals(MemBankNames.L2) &&
				outMant.getMemBankName().equals(MemBankNames.L1_SDSPC) && !interleaverI.isInterleaverFlag()) {
			maxCpEng = ResourceAllocCfg.ParallelCopyEng;
		}

		if (inMant.getMemBankName().equals(MemBankNames.L2) &&
				outMant.getMemBankName().equals(MemBankNames.L2)) {
			maxCpEng = MAX_CP_ENG;
		}

		Triplet<Integer, Integer, Integer> res =
				TdmaFunc.calcNumOfCopyInParallel(inMant,
						outMant,
						maxCpEng,
						parallelEngSrcDims,
						parallelEngSnkDims,
						isBigMemincDetected);

		// Also stored in the field, so later reads see the latest count.
		numOfCopyEng = res.getFirst();

		return res;
	}

}
