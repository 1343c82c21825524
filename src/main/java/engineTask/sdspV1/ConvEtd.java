/*
 * Builds the hardware setup for one convolution: a command that first programs copy engines to
 * fetch and decompress coefficient slices, then carries the parameter list of one DSPC routine and
 * a split value. getConfiguration reads the mantissa descriptors of the coeff and ifmap ports and
 * derives bitsFactor = 8 / coefficient bits. It then calls at most one calc* method, chosen by
 * kernel height and width, input channels and output channels. Each calc* method reads the coeff,
 * ifmap, psum and ofmap ports, computes copy-side addresses with a COPY AddrSpaceApi and routine
 * pointers with a DSPC one, and registers its command with addNewCommand; when coefficients go
 * through copy engines, the routine's coefficient bases are the DFM addresses of those same
 * engines. The only shared state is numOfCh, set by the constructors through calcNumOfCpEng and
 * read by the conv1x1 path as its copy count.
 */
package engineTask.sdspV1;

import static java.lang.Math.ceil;
import static java.lang.Math.max;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities.CopyType;
import controlResources.common.EngCapabilities.EngineType;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.ConvPsumTdb;
import dsp.etdmodel.boxes.ConvTdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspc.Conv1x1x1x4_Bias;
import routine.sdspV1.api.sdspc.Conv1x1x2x4_Bias;
import routine.sdspV1.api.sdspc.Conv1x1x4x2;
import routine.sdspV1.api.sdspc.Conv2x2x1x1_2Path;
import routine.sdspV1.api.sdspc.Conv2x2x1x2NoPsumShift;
import routine.sdspV1.api.sdspc.Conv3x3x1x1NoPsumShift;
import routine.sdspV1.api.sdspc.Conv5x1x1x1;
import routine.sdspV1.api.sdspc.Conv7x1x1x1;
import routine.sdspV1.sdma.AguCopy;
import routine.sdspV1.sdma.DataManip;
import routine.sdspV1.sdma.Decompression;

/**
 * Builds the copy-engine and DSPC routine configurations of a convolution,
 * choosing the routine by the coefficient shape.
 */
public class ConvEtd extends EtdBox{
	// number of copy engines used for the conv1x1 coefficient copies
	private int numOfCh = 4; 
	
	
	/**
	 * Wraps a plain conv box. calcNumOfCpEng reads the coeff port, so it is called only after
	 * super(convTdb) has run; if no shape rule matches there, numOfCh keeps its initial value of
	 * 4.
	 */
	public ConvEtd(ConvTdb convTdb) {
		super(convTdb);
		calcNumOfCpEng();
	}
	
	/**
	 * Same setup for the variant box that carries a psum input; the copy count is derived from the
	 * coefficient shape in the same way as in the other constructor.
	 */
	public ConvEtd(ConvPsumTdb convTdb) {
		super(convTdb);
		calcNumOfCpEng();
		
	}

	@Override
	public EtdConfigSet getConfiguration() {
		TensorDescriptor coeffMant = ((EtensorDescriptor) getPortData("coeff")).getMant();
		TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData("ifmap")).getMant();
		// Kernel height and width come from coeff dims 0 and 1, but the input channel count is
		// taken from the ifmap's dim 2. The shape tested below is therefore the coefficient shape
		// padded up to the ifmap channel count.
		int kH = coeffMant.getShape().getDimSizes(0);
		int kW = coeffMant.getShape().getDimSizes(1);
		int ich = ifmapMant.getShape().getDimSizes(2);
		int och = coeffMant.getShape().getDimSizes(3);
		// 8-bit coefficients give bitsFactor 1, 4-bit give 2 and 2-bit give 4. Each shape below
		// scales its output-channel count by 1/bitsFactor, so 16/bitsFactor is 16 for 8-bit and 8
		// for 4-bit. Coefficient widths must be at most 8 bits; a wider width makes bitsFactor 0,
		// and the integer divisions then throw.
		int bitsFactor = 8 / coeffMant.getBits();
		Shape coeffShapeAfterPad = Shape.of(kH, kW, ich, och);
		// Cases served by the 4-input conv1x1 routine: four or three padded input channels with
		// 16/bitsFactor outputs, and the listed 8-bit-only shapes. The bitsFactor <= 1 terms
		// restrict those clauses to 8-bit or wider coefficients.
		if (coeffShapeAfterPad.isEqual(Shape.of(1, 1, 4, 16 /bitsFactor)) 
				|| coeffShapeAfterPad.isEqual(Shape.of(1, 1, 3, 16 /bitsFactor)) 
				|| (coeffShapeAfterPad.isEqual(Shape.of(1, 1, 2, 16)) && bitsFactor <=1 && och == 32) 
				|| (coeffShapeAfterPad.isEqual(Shape.of(1, 1, 4, 1)) && bitsFactor <= 1) 
				|| (coeffShapeAfterPad.isEqual(Shape.of(1, 1, 1, 16)) && bitsFactor <=1 && och == 32)) {
			calcConv1x1Configuration();
		} else if ( coeffShapeAfterPad.isEqual(Shape.of(1, 1, 2, 32 /bitsFactor)) ) {
				calcConv1x1x2x4Configuration();
		} else if ( coeffShapeAfterPad.isEqual(Shape.of(1, 1, 2, 16 /bitsFactor))) {
				calcConv1x1x2x4Configuration();
		} else if (coeffMant.getShape().isEqual(Shape.of(1, 1, 1, 32/bitsFactor))) {
			calcConv1x1x1x4Configuration();
		} else if (coeffMant.getShape().isEqual(Shape.of(1, 1, 1, 16/bitsFactor))) {
			calcConv1x1x1x4Configuration();
		} else if (coeffMant.getShape().isEqual(Shape.of(1, 1, 1, 8/bitsFactor))) {
			calcConv1x1x1x4Configuration();
		} else if (coeffMant.getShape().isEqual(Shape.of(2, 2, 1, 16/bitsFactor))) {
			// A 2x2 kernel over a two-channel ifmap uses the routine that reads both channels as
			// separate paths; any other channel count uses the single-path 2x2 routine.
			if (ifmapMant.getDimSize(2) == 2) {
				calcConv2x2_2pathConfiguration();
			} else {
				calcConv2x2Configuration();
			}
		} else if (coeffMant.getShape().isEqual(Shape.of(3, 3, 1, 8/bitsFactor))) {
			calcConv3x3Configuration();
		} else if (coeffMant.getShape().isEqual(Shape.of(5, 1, 1, 8/bitsFactor))) {
			calcConv5x1x1x1Configuration();
		} else if (coeffMant.getShape().isEqual(Shape.of(1, 5, 1, 8/bitsFactor))) {
			// The 1x5 and 1x7 shapes reuse the 5x1 and 7x1 routines with height and width
			// exchanged inside their calc methods.
			calcConv1x5x1x1Configuration();
		} else if (coeffMant.getShape().isEqual(Shape.of(7, 1, 1, 8/bitsFactor))) {
			calcConv7x1x1x1Configuration();
		} else if (coeffMant.getShape().isEqual(Shape.of(1, 7, 1, 8/bitsFactor))) {
			calcConv1x7x1x1Configuration();
		} else {
			// With JVM assertions disabled, an unsupported shape configures nothing, and control
			// still reaches the return below.
			assert false : "No support for shape size=" + coeffMant.getShape();
		}
		return getFinalEtdConfigList();
	
	}
	
	/**
	 * Sets up the 4-input conv1x1 routine. Up to numOfCh copy engines each stream one input
	 * channel's block of output-channel coefficients, and the routine accumulates onto the psum
	 * input and writes the ofmap. The routine's coefficient bases are read from copy engines 0 to
	 * 3, so this path expects the coefficients in L2, where those four engines are gathered.
	 */
	private void calcConv1x1Configuration() {
		TensorDescriptor coeffMant = ((EtensorDescriptor) getPortData("coeff")).getMant();
		TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData("ifmap")).getMant();
		TensorDescriptor psumMant  = ((EtensorDescriptor) getPortData("psum")).getMant(); 
		TensorDescriptor ofmapMant = ((EtensorDescriptor) getPortData("ofmap")).getMant(); 
		List<Integer> decompressionLut = getParamData("decompression_lut").getIntList();
		int ifmapHInc = ifmapMant.getDimInc(0);
		int ifmapWInc = ifmapMant.getDimInc(1);
		int ifmapHLength = ifmapMant.getDimSize(0);
		int ifmapWLength = ifmapMant.getDimSize(1);
		int psumHInc = psumMant.getDimInc(0);
		int psumWInc = psumMant.getDimInc(1);
		int psumHLength = psumMant.getDimSize(0);
		int psumWLength = psumMant.getDimSize(1);
		int ofmapHInc = ofmapMant.getDimInc(0);
		int ofmapWInc = ofmapMant.getDimInc(1);
		int ofmapHLength = ofmapMant.getDimSize(0);
		int ofmapWLength = ofmapMant.getDimSize(1);
		// The global base of the coefficient memory region. The copy source is split into an
		// offset, a local base (tensor base minus this value) and this global base.
		Integer coeffGlBase = getFlnMemOptInfoBase(coeffMant);
		// Copy-engine source addresses come from the COPY address space. Every pointer the DSPC
		// routine dereferences comes from the DSPC address space, so the two managers are not
		// interchangeable.
		AddrSpaceApi addrManagerCopy = new AddrSpaceApi(EngineType.COPY); 
		AddrSpaceApi addrManagerSdspc = new AddrSpaceApi(EngineType.DSPC); 
		Command command = new Command();
		
		List<IEngines> copyEng = new ArrayList<>();
		// A 1x1 ifmap is one pixel that is reused for every output position. This flag sets the
		// ifmap predicate to 1 and allows masking of padded coefficient copies.
		boolean ifmapBroadCastMode = ifmapMant.getDimSize(0) * ifmapMant.getDimSize(1) == 1 ? true : false; 
		// Copy engines are collected only for L2 coefficients. The list index equals the input
		// channel a copy serves.
		if (coeffMant.getMemBankName() == MemBankNames.L2) {
			copyEng.add(getEng(0));
			copyEng.add(getEng(1));
			copyEng.add(getEng(2));
			copyEng.add(getEng(3));
		}
		// Coefficient broadcast: the psum has more channels than the coefficients have outputs.
		// For example, 16 psum channels against 1 coefficient output gives true, so ochSize drops
		// to 1.
		boolean coeffBroadCastMode = (psumMant.getDimSize(2) > coeffMant.getDimSize(3)) ? true : false;
		// True when the ifmap has more channels than the coefficients, for example 4 against 3.
		// The copies for the missing channels can then be masked.
		boolean coeffBroadcastModeCout = (ifmapMant.getDimSize(2) > coeffMant.getDimSize(2)) ? true : false;
		int ochSize = coeffBroadCastMode ? 1 : 16; 
		int numberOfActualIch;
		// Bytes per copy row: ochSize * bits / 8. For 16 outputs this is 16 bytes at 8 bits and 8
		// bytes at 4 bits; in broadcast mode with 4-bit coefficients, 1 * 4 / 8 truncates to 0.
		int ochCompressed = ochSize * coeffMant.getBits() / 8; 
		{
			// we use only coeff layout from now on
			setEtdName("CONV1X1X4X2");
			// set CopyEng agus prms. numOfCh times same threaded copy
			numberOfActualIch = coeffMant.getDimSize(2);			
			if(coeffMant.getMemBankName() == MemBankNames.L2) {
				// numOfCh copies are issued, and copy i uses engine i from the four gathered
				// above, so numOfCh must not exceed 4. The values set by calcNumOfCpEng are 2, 3
				// or 4.
				for (int ich = 0; ich < numOfCh; ich++) {
					AguCopy dfmCpSrc = new AguCopy(SdmaModuls.AGU_SRC, CopyType.DFM_SRC);
					dfmCpSrc.setAguIncDimIdx(coeffMant.getMeminc().get(3), 0);
					dfmCpSrc.setAguLengthDimIdx(ochCompressed, 0);
					dfmCpSrc.setBaseGlobalRef(coeffGlBase);
					dfmCpSrc.setBaseLocalRef(coeffMant.getBase() - coeffGlBase);
					// ich % numberOfActualIch wraps extra copies onto existing channels. With 3
					// real channels, copy 3 reads channel 0 again. Subtracting both base refs
					// leaves only the tensor-relative offset in dim 0, while dims 1 and 2 carry
					// the local and global refs themselves.
					int addrSrc = addrManagerCopy.getAddr(coeffMant, 0, 0, ich % numberOfActualIch, 0)
							- dfmCpSrc.getBaseGlobalRef() - dfmCpSrc.getBaseLocalRef();
					dfmCpSrc.setAguAddrDimIdx(addrSrc, 0);
					dfmCpSrc.setAguAddrDimIdx(dfmCpSrc.getBaseLocalRef(), 1);
					dfmCpSrc.setAguAddrDimIdx(dfmCpSrc.getBaseGlobalRef(), 2);
					command.add(dfmCpSrc.setGetConfigListParamsAndDefaults(copyEng.get(ich)));

					// Each engine gets its own decompression block built from the coefficient
					// descriptor and the shared lookup table. It is added right after that
					// engine's copy parameters.
					Decompression decompression = new Decompression(coeffMant, decompressionLut);
					command.add(decompression.setGetConfigListParams(copyEng.get(ich)));

					// copies beyond the actual input channels are masked out when broadcasting
					if ( ich >= numberOfActualIch) {
						// The surplus copy gets a data-manip mask of 0 only when the ifmap or the
						// coefficient channels are broadcast. Otherwise the wrapped copy is left
						// unmasked.
						if (ifmapBroadCastMode || coeffBroadcastModeCout) { 
							DataManip dataManipSnk = new DataManip(coeffMant);
							dataManipSnk.setDataManipMask(0);
							command.add(dataManipSnk.setGetConfigListParams(copyEng.get(ich)));
						}
					}
				} 
			}
			// set Dspc Prms accorrding to Conv1X1 routine
			Conv1x1x4x2 routine1 = new Conv1x1x4x2();
			// The shift applied to the psum input, taken directly from the numOfShifts parameter.
			int psumShift = getParamData("numOfShifts").getInt();

			// The number of ifmap channels with no matching coefficient channel. For example, a
			// 4-channel ifmap with 3-channel coefficients gives 1.
			int zeroFillInputs = ifmapMant.getShape().getDimSizes(2) - coeffMant.getShape().getDimSizes(2);
			int [] invertMSB = new int[]{0,0,0,0};
			//invertMSB is '2' for activations that are unsigned
			if (ifmapMant.getUnsigned()) {
				// For an unsigned ifmap, only the real channels get mode 2, and the padded tail
				// stays 0. With zeroFillInputs = 1 the array becomes {2,2,2,0}. zeroFillInputs
				// must stay in 0..4 to keep the loop bound inside the array.
				for (int i = 0; i < (invertMSB.length - zeroFillInputs); i++) {
					invertMSB[i] = 2;
				}
			}
			routine1.set("INVERT_MSB_MODE_ICH0", invertMSB[0]);
			routine1.set("INVERT_MSB_MODE_ICH1", invertMSB[1]);
			routine1.set("INVERT_MSB_MODE_ICH2", invertMSB[2]);
			routine1.set("INVERT_MSB_MODE_ICH3", invertMSB[3]);

			int coeffInvertMSB = 0;
			if (coeffMant.getUnsigned()) {
				for (int i = 0; i < numberOfActualIch; i++) {
					// Packs one 2-bit field per real channel, with value 2 at bits 2i..2i+1. For 3
					// unsigned channels: 2 | 8 | 32 = 42.
					coeffInvertMSB = coeffInvertMSB | (2<<(2*i));
				}
			}
			routine1.set("COEFF_INVERT_MSB_MODE", coeffInvertMSB);

			// The routine's per-channel coefficient bases are the DFM source addresses of engines
			// 0 to 3. Channel i therefore reads whatever copy i streamed, including any wrapped or
			// masked copy.
			routine1.set("COEFF_OCH01_ICH0_BASE", getDfmAddr(copyEng.get(0), CopyType.DFM_SRC));
			routine1.set("COEFF_OCH01_ICH1_BASE", getDfmAddr(copyEng.get(1), CopyType.DFM_SRC));
			routine1.set("COEFF_OCH01_ICH2_BASE", getDfmAddr(copyEng.get(2), CopyType.DFM_SRC));
			routine1.set("COEFF_OCH01_ICH3_BASE", getDfmAddr(copyEng.get(3), CopyType.DFM_SRC));
			// One repetition per output pixel; for example, a 4x4 ofmap gives 16.
			int convLoopSize = ofmapMant.getDimSize(0) * ofmapMant.getDimSize(1);
			routine1.set("NUM_OF_REPITIONS", convLoopSize);

			//we always start with addr(0,0) from base
			routine1.set("FMAP_INPUT_ICH0_BASE", addrManagerSdspc.getAddr(ifmapMant, 0, 0, 0));
			// The ifmap channel stride (meminc of dim 2) lets the routine reach channels 1 to 3
			// from the channel-0 base.
			routine1.set("FMAP_OFFSET_IN_INC", ifmapMant.getMeminc().get(2));
	
			// Two output channels are written per step, so the bases of ofmap channels 0 and 1 are
			// passed separately.
			routine1.set("PSUM_OUTPUT_OCH0_BASE", addrManagerSdspc.getAddr(ofmapMant, 0, 0, 0));
			routine1.set("PSUM_OUTPUT_OCH1_BASE", addrManagerSdspc.getAddr(ofmapMant, 0, 0, 1));

			routine1.set("PSUM_IN_OCH0_BASE", addrManagerSdspc.getAddr(psumMant, 0, 0, 0));
			routine1.set("PSUM_IN_OCH1_BASE", addrManagerSdspc.getAddr(psumMant, 0, 0, 1));

			routine1.set("IFMAP_INC_H", ifmapHInc);
			routine1.set("IFMAP_RPT_H", ifmapHLength);
			routine1.set("IFMAP_INC_W", ifmapWInc);
			routine1.set("IFMAP_RPT_W", ifmapWLength);

			routine1.set("PSUM_IN_RPT_H", psumHLength);
			routine1.set("PSUM_IN_RPT_W", psumWLength);

			routine1.set("SHIFT_VALUE_FOR_PSUM_IN", psumShift);

			routine1.set("OFMAP_INC_H", ofmapHInc);
			routine1.set("OFMAP_RPT_H", ofmapHLength);
			routine1.set("OFMAP_INC_W", ofmapWInc);
			routine1.set("OFMAP_RPT_W", ofmapWLength);

			
			// A psum of one pixel is a single value applied to every output. Zero increments keep
			// the pointer fixed, and predicate 1 reads it once. Otherwise the psum is walked like
			// the ofmap, with one read per output pixel.
			if (psumMant.getDimSize(1) * psumMant.getDimSize(0) == 1) {
				routine1.set("PSUM_IN_INC_H", 0);
				routine1.set("PSUM_IN_INC_W", 0);
				routine1.set("PSUM_IN_PREDICATE", 1);
			} else {
				routine1.set("PSUM_IN_INC_H", psumHInc);
				routine1.set("PSUM_IN_INC_W", psumWInc);
				routine1.set("PSUM_IN_PREDICATE", ofmapMant.getDimSize(0) * ofmapMant.getDimSize(1));
			}
			// A one-pixel ifmap is read once; otherwise it is read once per output pixel, the same
			// count as NUM_OF_REPITIONS.
			if (ifmapBroadCastMode) {
				//add predicate for this mode
				routine1.set("IFMAP_PREDICATE", 1);
			} else {
				routine1.set("IFMAP_PREDICATE", convLoopSize);
			}
			// Limits the coefficient reads to ochSize: 1 in coefficient-broadcast mode, 16
			// otherwise.
			routine1.set("COEFFS_PREDICATE", ochSize);

			// The routine config is added after all copy-engine configs in the same command.
			command.add(RoutineAdapter.getConfigList(routine1));
		}
		// The split value is the ofmap bank's enum ordinal plus one, times the psum height. For
		// example, ordinal 1 and psum height 8 give 16. Every calc method uses the same formula.
		command.splitValue = (ofmapMant.getMemBankName().ordinal()+1) * psumMant.getDimSize(0);
		addNewCommand(command);
	}

	/**
	 * Sets up the two-input routine with four output channels per step. In L2 it uses four copies,
	 * laid out as 2 output-channel groups by 2 input channels; in L1 the routine reads the
	 * coefficient tensor directly.
	 */
	private void calcConv1x1x2x4Configuration() {
		TensorDescriptor coeffMant = ((EtensorDescriptor) getPortData("coeff")).getMant();
		TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData("ifmap")).getMant();
		TensorDescriptor psumMant  = ((EtensorDescriptor) getPortData("psum")).getMant(); 
		TensorDescriptor ofmapMant = ((EtensorDescriptor) getPortData("ofmap")).getMant(); 
		List<Integer> decompressionLut = getParamData("decompression_lut").getIntList();
		int ifmapHInc = ifmapMant.getDimInc(0);
		int ifmapWInc = ifmapMant.getDimInc(1);
		int ifmapHLength = ifmapMant.getDimSize(0);
		int ifmapWLength = ifmapMant.getDimSize(1);
		int ofmapHInc = ofmapMant.getDimInc(0);
		int ofmapWInc = ofmapMant.getDimInc(1);
		int ofmapHLength = ofmapMant.getDimSize(0);
		int ofmapWLength = ofmapMant.getDimSize(1);
		AddrSpaceApi addrManagerCopy = new AddrSpaceApi(EngineType.COPY); 
		AddrSpaceApi addrManagerSdspc = new AddrSpaceApi(EngineType.DSPC); 
		Command command = new Command();
		
		List<IEngines> copyEng = new ArrayList<>();
		if (coeffMant.getMemBankName() == MemBankNames.L2) {
			copyEng.add(getEng(0));
			copyEng.add(getEng(1));
			copyEng.add(getEng(2));
			copyEng.add(getEng(3));
		}
		{
			// we use only coeff layout from now on
			setEtdName("CONV1X1X2X4");
			if(coeffMant.getMemBankName() == MemBankNames.L2) {
				// set CopyEng agus prms. 2 och groups x 2 ich copies
				int numberOfActualIch;
				// cpIndex = ochGr * 2 + ich. Engine 0 gets group 0 / channel 0, engine 1 gets
				// group 0 / channel 1, engine 2 gets group 1 / channel 0, and engine 3 gets group
				// 1 / channel 1, which matches the OCH01 and OCH23 base assignments below.
				int cpIndex = 0;
				int ochGroupSize = 16; 
				numberOfActualIch = 2;			
				int ochCompressed = ochGroupSize * coeffMant.getBits() / 8; 
				Integer coeffGlBase = getFlnMemOptInfoBase(coeffMant);
				for (int ochGr = 0 ; ochGr < 2; ochGr++) {
					for (int ich = 0; ich < 2; ich++) {
						AguCopy dfmCpSrc = new AguCopy(SdmaModuls.AGU_SRC, CopyType.DFM_SRC);
						dfmCpSrc.setAguIncDimIdx(coeffMant.getMeminc().get(3), 0);
						dfmCpSrc.setAguLengthDimIdx(ochCompressed, 0);
						dfmCpSrc.setBaseGlobalRef(coeffGlBase);
						dfmCpSrc.setBaseLocalRef(coeffMant.getBase() - coeffGlBase);
						// Output group 1 starts at coordinate ochCompressed in dim 3 (16 for
						// 8-bit, 8 for 4-bit). In this path the computed source address is passed
						// as it stands, with no base refs subtracted and nothing set in dims 1 and
						// 2.
						int addrSrc = addrManagerCopy.getAddr(coeffMant, 0, 0, ich % numberOfActualIch, ochCompressed * ochGr);
						dfmCpSrc.setAguAddrDimIdx(addrSrc, 0);
						command.add(dfmCpSrc.setGetConfigListParamsAndDefaults(copyEng.get(cpIndex)));
		
						Decompression decompression = new Decompression(coeffMant,decompressionLut);
						command.add(decompression.setGetConfigListParams(copyEng.get(cpIndex)));
						cpIndex++;
					}
				} 
			}
			// set Dspc Prms accorrding to Conv1X1X2X4 routine
			Conv1x1x2x4_Bias routine1 = new Conv1x1x2x4_Bias();
			// For an unsigned ifmap, invertMSB marks the real input channels. For example, ifmap 2
			// with coefficients 1 gives zeroFillInputs 1 and {2,0}; equal channel counts give
			// {2,2}.
			int zeroFillInputs = ifmapMant.getShape().getDimSizes(2) - coeffMant.getShape().getDimSizes(2);
			int [] invertMSB = {0,0};
			//invertMSB is '2' for activations that are unsigned
			if (ifmapMant.getUnsigned()) {
				for (int i = 0; i < (invertMSB.length - zeroFillInputs); i++) {
					invertMSB[i] = 2;
				}
			}
			routine1.set("INVERT_MSB_MODE_ICH0", invertMSB[0]);
			routine1.set("INVERT_MSB_MODE_ICH1", invertMSB[1]);
			//assume that this routine is always in 16 mode
			routine1.set("COEFF_LOOP_SIZE", 16);
			// From L2, each base is a copy engine's DFM buffer and INC_COEFF is 0. From L1, the
			// bases are DSPC addresses inside the coefficient tensor and INC_COEFF is 1.
			if(coeffMant.getMemBankName() == MemBankNames.L2) {
				routine1.set("COEFF_OCH01_ICH0_BASE", getDfmAddr(copyEng.get(0), CopyType.DFM_SRC));
				routine1.set("COEFF_OCH01_ICH1_BASE", getDfmAddr(copyEng.get(1), CopyType.DFM_SRC));
				routine1.set("COEFF_OCH23_ICH0_BASE", getDfmAddr(copyEng.get(2), CopyType.DFM_SRC));
				routine1.set("COEFF_OCH23_ICH1_BASE", getDfmAddr(copyEng.get(3), CopyType.DFM_SRC));	
				routine1.set("INC_COEFF", 0);
			} else {
				//we read not from L2 but from L1. Calculate addr
				routine1.set("COEFF_OCH01_ICH0_BASE", addrManagerSdspc.getAddr(coeffMant, 0, 0, 0, 0));
				routine1.set("COEFF_OCH01_ICH1_BASE", addrManagerSdspc.getAddr(coeffMant, 0, 0, 1, 0));
				// The second output group starts 16 * bits / 8 along dim 3, the same offset the L2
				// copies use for group 1.
				routine1.set("COEFF_OCH23_ICH0_BASE", addrManagerSdspc.getAddr(coeffMant, 0, 0, 0, 16 * coeffMant.getBits() / 8));
				routine1.set("COEFF_OCH23_ICH1_BASE", addrManagerSdspc.getAddr(coeffMant, 0, 0, 1, 16 * coeffMant.getBits() / 8));
				routine1.set("INC_COEFF", 1);
			}
			routine1.set("MOD_COEFF", 0);
			
			
			// Fixed routine parameter, set the same way as in the single-input routine.
			routine1.set("SIMD_OUT", 8);
			int convLoopSize = ofmapMant.getDimSize(0) * ofmapMant.getDimSize(1);
			routine1.set("NUM_OF_REPITIONS", convLoopSize);

			//we always start with addr(0,0) from base
			routine1.set("FMAP_INPUT_ICH0_BASE", addrManagerSdspc.getAddr(ifmapMant, 0, 0, 0));
			routine1.set("FMAP_INPUT_ICH1_BASE", addrManagerSdspc.getAddr(ifmapMant, 0, 0, 1));

			// Four consecutive ofmap channels are written per step, one base each.
			routine1.set("FSUM_OUTPUT_OCH0_BASE", addrManagerSdspc.getAddr(ofmapMant, 0, 0, 0));
			routine1.set("FSUM_OUTPUT_OCH1_BASE", addrManagerSdspc.getAddr(ofmapMant, 0, 0, 1));
			routine1.set("FSUM_OUTPUT_OCH2_BASE", addrManagerSdspc.getAddr(ofmapMant, 0, 0, 2));
			routine1.set("FSUM_OUTPUT_OCH3_BASE", addrManagerSdspc.getAddr(ofmapMant, 0, 0, 3));

			routine1.set("IFMAP_INC_H", ifmapHInc);
			routine1.set("IFMAP_RPT_H", ifmapHLength);
			routine1.set("IFMAP_INC_W", ifmapWInc);
			routine1.set("IFMAP_RPT_W", ifmapWLength);

			routine1.set("OFMAP_INC_H", ofmapHInc);
			routine1.set("OFMAP_RPT_H", ofmapHLength);
			routine1.set("OFMAP_INC_W", ofmapWInc);
			routine1.set("OFMAP_RPT_W", ofmapWLength);
			
			// The psum port supplies the bias for this routine. Its base is channel 0, and the
			// increment of 1 steps to the next channel's bias.
			routine1.set("BIAS_BASE", addrManagerSdspc.getAddr(psumMant, 0, 0, 0));
			routine1.set("IN_INC_BIAS", 1);	
			int bitsFactor = 8 / coeffMant.getBits();
			// With 16/bitsFactor outputs (16 for 8-bit) only the first group exists, so outputs 2
			// and 3 are never written. With 32/bitsFactor they are written once per output pixel.
			if (coeffMant.getShape().getDimSizes(3) == 16/bitsFactor) {
				routine1.set("OUTPUT_2_3_PREDICATE", 0);
			} else {
				routine1.set("OUTPUT_2_3_PREDICATE", ofmapMant.getDimSize(0) * ofmapMant.getDimSize(1));				
			}
			command.add(RoutineAdapter.getConfigList(routine1));
		}
		// Same split formula as the other routines: (ofmap bank ordinal + 1) * psum height.
		command.splitValue = (ofmapMant.getMemBankName().ordinal()+1) * psumMant.getDimSize(0);
		addNewCommand(command);

	}

	/**
	 * Sets up the single-input routine with up to four outputs. In L2, two copy engines each
	 * stream one output-channel group of the single input channel; in L1, the routine addresses
	 * the coefficient tensor directly.
	 */
	private void calcConv1x1x1x4Configuration() {
		TensorDescriptor coeffMant = ((EtensorDescriptor) getPortData("coeff")).getMant();
		TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData("ifmap")).getMant();
		TensorDescriptor psumMant  = ((EtensorDescriptor) getPortData("psum")).getMant(); 
		TensorDescriptor ofmapMant = ((EtensorDescriptor) getPortData("ofmap")).getMant(); 
		List<Integer> decompressionLut = getParamData("decompression_lut").getIntList();
		int ifmapHInc = ifmapMant.getDimInc(0);
		int ifmapWInc = ifmapMant.getDimInc(1);
		int ifmapHLength = ifmapMant.getDimSize(0);
		int ifmapWLength = ifmapMant.getDimSize(1);
		int ofmapHInc = ofmapMant.getDimInc(0);
		int ofmapWInc = ofmapMant.getDimInc(1);
		int ofmapHLength = ofmapMant.getDimSize(0);
		int ofmapWLength = ofmapMant.getDimSize(1);
		AddrSpaceApi addrManagerCopy = new AddrSpaceApi(EngineType.COPY); 
		AddrSpaceApi addrManagerSdspc = new AddrSpaceApi(EngineType.DSPC); 
		Command command = new Command();
		
		List<IEngines> copyEng = new ArrayList<>();
		// Only two engines are needed, because there are two output groups and one input channel.
		if (coeffMant.getMemBankName() == MemBankNames.L2) {
			copyEng.add(getEng(0));
			copyEng.add(getEng(1));
		}
		{
			// we use only coeff layout from now on
			setEtdName("CONV1X1X1X4");
			if(coeffMant.getMemBankName() == MemBankNames.L2) {
				// set CopyEng agus prms. 2 times same threaded copy
				int numberOfActualIch;
				// cpIndex 0 fetches output group 0 and cpIndex 1 fetches group 1, which starts at
				// dim-3 coordinate ochCompressed. This matches the OCH01 and OCH23 bases set from
				// engines 0 and 1.
				int cpIndex = 0;
				int ochGroupSize = 16; 
				numberOfActualIch = 1;			
				int ochCompressed = ochGroupSize * coeffMant.getBits() / 8; 
				Integer coeffGlBase = getFlnMemOptInfoBase(coeffMant);
				for (int ochGr = 0 ; ochGr < 2; ochGr++) {
					for (int ich = 0; ich < 1; ich++) {
						AguCopy dfmCpSrc = new AguCopy(SdmaModuls.AGU_SRC, CopyType.DFM_SRC);
						dfmCpSrc.setAguIncDimIdx(coeffMant.getMeminc().get(3), 0);
						dfmCpSrc.setAguLengthDimIdx(ochCompressed, 0);
						dfmCpSrc.setBaseGlobalRef(coeffGlBase);
						dfmCpSrc.setBaseLocalRef(coeffMant.getBase() - coeffGlBase);
						int addrSrc = addrManagerCopy.getAddr(coeffMant, 0, 0, ich % numberOfActualIch, ochCompressed * ochGr);
						dfmCpSrc.setAguAddrDimIdx(addrSrc, 0);
						command.add(dfmCpSrc.setGetConfigListParamsAndDefaults(copyEng.get(cpIndex)));
		
						Decompression decompression = new Decompression(coeffMant, decompressionLut);
						command.add(decompression.setGetConfigListParams(copyEng.get(cpIndex)));
						cpIndex++;
					}
				} 
			}
			// set Dspc Prms accorrding to Conv1X1X1X4 routine
			Conv1x1x1x4_Bias routine1 = new Conv1x1x1x4_Bias();
			int zeroFillInputs = ifmapMant.getShape().getDimSizes(2) - coeffMant.getShape().getDimSizes(2);
			// Only invertMSB[0] reaches the routine. For example, an unsigned ifmap with 1 channel
			// gives {2,2}, and with 2 channels gives {2,0}; either way entry 0 is 2.
			int [] invertMSB = {0,0};
			//invertMSB is '2' for activations that are unsigned
			if (ifmapMant.getUnsigned()) {
				for (int i = 0; i < (invertMSB.length - zeroFillInputs); i++) {
					invertMSB[i] = 2;
				}
			}
			routine1.set("INVERT_MSB_MODE_ICH", invertMSB[0]);
			//assume that this routine is always in 16 mode
			routine1.set("COEFF_LOOP_SIZE_PTR", 16);
			// Same L2/L1 split as the two-input routine: DFM buffers with no increment, or direct
			// DSPC addresses with increment 1.
			if(coeffMant.getMemBankName() == MemBankNames.L2) {
				routine1.set("COEFF_BASE_OCH01_ICH0_PTR", getDfmAddr(copyEng.get(0), CopyType.DFM_SRC));
				routine1.set("COEFF_BASE_OCH23_ICH0_PTR", getDfmAddr(copyEng.get(1), CopyType.DFM_SRC));
				routine1.set("COEFF_INC_PTR", 0);
			} else {
				//we read not from L2 but from L1. Calculate addr
				routine1.set("COEFF_BASE_OCH01_ICH0_PTR", addrManagerSdspc.getAddr(coeffMant, 0, 0, 0, 0));
				routine1.set("COEFF_BASE_OCH23_ICH0_PTR", addrManagerSdspc.getAddr(coeffMant, 0, 0, 0, 16 * coeffMant.getBits() / 8));
				routine1.set("COEFF_INC_PTR", 1);
			}
			routine1.set("COEFF_MOD_PTR", 0);
			routine1.set("SIMD_OUT_PTR", 8);
			int convLoopSize = ofmapMant.getDimSize(0) * ofmapMant.getDimSize(1);
			routine1.set("NUM_OF_REPITIONS_PTR", convLoopSize);
			int bitsFactor = 8/coeffMant.getBits(); 
			// Output predicates follow the coefficient output count. With 8-bit coefficients, 8
			// outputs turn off both extra outputs, 16 turns on output 1 only, and 32 turns on all
			// of them for every output pixel.
			if (coeffMant.getShape().getDimSizes(3) == 8/bitsFactor) {
				routine1.set("OUTPUT_1_PREDICATE", 0);
				routine1.set("OUTPUT_2_3_PREDICATE", 0);
			} else if (coeffMant.getShape().getDimSizes(3) == 16/bitsFactor) {
				routine1.set("OUTPUT_1_PREDICATE", ofmapMant.getDimSize(0) * ofmapMant.getDimSize(1));
				routine1.set("OUTPUT_2_3_PREDICATE", 0);
			} else {
				routine1.set("OUTPUT_1_PREDICATE", ofmapMant.getDimSize(0) * ofmapMant.getDimSize(1));
				routine1.set("OUTPUT_2_3_PREDICATE", ofmapMant.getDimSize(0) * ofmapMant.getDimSize(1));				
			}
		
			//we always start with addr(0,0) from base
			routine1.set("FMAP_INPUT_ICH_BASE_PTR", addrManagerSdspc.getAddr(ifmapMant, 0, 0, 0));
			routine1.set("FSUM_OUTPUT_OCH0_BASE_PTR", addrManagerSdspc.getAddr(ofmapMant, 0, 0, 0));
			routine1.set("FSUM_OUTPUT_OCH1_BASE_PTR", addrManagerSdspc.getAddr(ofmapMant, 0, 0, 1));
			routine1.set("FSUM_OUTPUT_OCH2_BASE_PTR", addrManagerSdspc.getAddr(ofmapMant, 0, 0, 2));
			routine1.set("FSUM_OUTPUT_OCH3_BASE_PTR", addrManagerSdspc.getAddr(ofmapMant, 0, 0, 3));
			// As in the two-input routine, the psum port acts as the bias source, stepped by one
			// channel.
			routine1.set("BIAS_BASE_PTR", addrManagerSdspc.getAddr(psumMant, 0, 0, 0));
			routine1.set("BIAS_OFFSET_IN_INC", 1);	
			routine1.set("IFMAP_INC_H_PTR", ifmapHInc);
			routine1.set("IFMAP_RPT_H_PTR", ifmapHLength);
			routine1.set("IFMAP_INC_W_PTR", ifmapWInc);
			routine1.set("IFMAP_RPT_W_PTR", ifmapWLength);
			routine1.set("OFMAP_INC_H_PTR", ofmapHInc);
			routine1.set("OFMAP_RPT_H_PTR", ofmapHLength);
			routine1.set("OFMAP_INC_W_PTR", ofmapWInc);
			routine1.set("OFMAP_RPT_W_PTR", ofmapWLength);
		
			command.add(RoutineAdapter.getConfigList(routine1));
		}
		// Same bank-and-height split value as the other routines.
		command.splitValue = (ofmapMant.getMemBankName().ordinal()+1) * psumMant.getDimSize(0);
		addNewCommand(command);

	}

	
	/**
	 * Sets up the single-path 2x2 routine. Four copies, one per kernel tap, each bring the
	 * two-output block for that tap, and the routine walks the ifmap in width phases of step dw.
	 * The routine's coefficient bases come from engines 0 to 3, so this path expects L2
	 * coefficients.
	 */
	private void calcConv2x2Configuration() {
		TensorDescriptor coeffMant = ((EtensorDescriptor) getPortData("coeff")).getMant();
		TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData("ifmap")).getMant();
		TensorDescriptor psumMant  = ((EtensorDescriptor) getPortData("psum")).getMant(); 
		TensorDescriptor ofmapMant = ((EtensorDescriptor) getPortData("ofmap")).getMant(); 
		List<Integer> decompressionLut = getParamData("decompression_lut").getIntList();
		// dw is the width step. Width loops advance dw columns and repeat W / dw times, while the
		// phase increment moves one column.
		int dw = getParamData("dw").getInt();
		int ifmapHInc = ifmapMant.getDimInc(0);
		int ifmapWInc = ifmapMant.getDimInc(1);
		int ifmapHLength = ifmapMant.getDimSize(0);
		int ifmapWLength = ifmapMant.getDimSize(1);
		int psumHInc = psumMant.getDimInc(0);
		int psumWInc = psumMant.getDimInc(1);
		int psumHLength = psumMant.getDimSize(0);
		int ofmapWInc = ofmapMant.getDimInc(1);
		AddrSpaceApi addrManagerCopy = new AddrSpaceApi(EngineType.COPY); 
		AddrSpaceApi addrManagerSdspc = new AddrSpaceApi(EngineType.DSPC); 
		Command command = new Command();
		
		List<IEngines> copyEng = new ArrayList<>();
		if (coeffMant.getMemBankName() == MemBankNames.L2) {
			copyEng.add(getEng(0));
			copyEng.add(getEng(1));
			copyEng.add(getEng(2));
			copyEng.add(getEng(3));
		}
		final	int NOF_ICH = 1;
		final	int NOF_OCH = 2;
		final	int K_COEFF = 2;
		// 1 input channel * 2 outputs * 8 gives 16 coefficient entries per tap. ochCompressed
		// scales that by bits / 8, giving 16 bytes at 8-bit and 8 bytes at 4-bit.
		final	int coeffLoopSize = NOF_ICH * NOF_OCH * 8;
		int ochCompressed = coeffLoopSize * coeffMant.getBits() / 8; 
		{
			// we use only coeff layout from now on
			setEtdName("CONV2X2X1X2");
			// set CopyEng agus prms. 4 times same threaded copy, one per kernel tap
			int ochIch = coeffMant.getDimInc(3) ;	
			int counter = 0;
			Integer coeffGlBase = getFlnMemOptInfoBase(coeffMant);
			// Width is the outer loop and height the inner one. Counter 0 is tap (h0,w0), 1 is
			// (h1,w0), 2 is (h0,w1) and 3 is (h1,w1), matching the COL0ROW0, COL0ROW1, COL1ROW0,
			// COL1ROW1 bases, with column = w and row = h.
			for (int w = 0 ; w < K_COEFF; w++) {
				for (int h = 0; h < K_COEFF; h++) {
					AguCopy dfmCpSrc = new AguCopy(SdmaModuls.AGU_SRC, CopyType.DFM_SRC);	
					dfmCpSrc.setAguIncDimIdx(ochIch, 0);
					dfmCpSrc.setAguLengthDimIdx(ochCompressed, 0);
					// The source address is the first output coefficient of tap (h, w). Unlike the
					// conv1x1 path, the base refs are not subtracted from it.
					dfmCpSrc.setAguAddrDimIdx(addrManagerCopy.getAddr(coeffMant, h, w, 0, 0), 0);
					dfmCpSrc.setBaseGlobalRef(coeffGlBase);
					dfmCpSrc.setBaseLocalRef(coeffMant.getBase() -  coeffGlBase);
					command.add(dfmCpSrc.setGetConfigListParamsAndDefaults(copyEng.get(counter)));

					Decompression decompression = new Decompression(coeffMant, decompressionLut);
					command.add(decompression.setGetConfigListParams(copyEng.get(counter)));
					counter++;
				} 
			} 
			// set Dspc Prms accorrding to Conv2X2 routine
			Conv2x2x1x2NoPsumShift routine1 = new Conv2x2x1x2NoPsumShift();
			// A single input channel needs one inversion mode: 2 for an unsigned ifmap, else 0.
			routine1.set("INVERT_MSB_MODE", ifmapMant.getUnsigned() ? 2 : 0);
			routine1.set("COEFF_LOOP_SIZE", coeffLoopSize);
			routine1.set("COEFF_COL0ROW0_BASE", getDfmAddr(copyEng.get(0), CopyType.DFM_SRC));
			routine1.set("COEFF_COL0ROW1_BASE", getDfmAddr(copyEng.get(1), CopyType.DFM_SRC));
			routine1.set("COEFF_COL1ROW0_BASE", getDfmAddr(copyEng.get(2), CopyType.DFM_SRC));
			routine1.set("COEFF_COL1ROW1_BASE", getDfmAddr(copyEng.get(3), CopyType.DFM_SRC));
			
			//we always start with addr(0,0) from base
			routine1.set("IFMAP_BASE", addrManagerSdspc.getAddr(ifmapMant, 0, 0, 0));
			routine1.set("IFMAP_INC_H", ifmapHInc);
			routine1.set("IFMAP_RPT_H", ifmapHLength);
			// The conv loop covers every input pixel, ifmap H * W, not only the output pixels.
			routine1.set("CONV_LOOP_SIZE", ifmapMant.getDimSize(0) * ifmapMant.getDimSize(1));
			// Example: W = 8 and dw = 2 give a width increment of 2 columns, 4 repeats, and a
			// phase step of one column. If W is not a multiple of dw, the integer division drops
			// the remainder.
			routine1.set("IFMAP_INC_W", ifmapWInc*dw);
			routine1.set("IFMAP_RPT_W", ifmapWLength/dw);
			routine1.set("IFMAP_INC_PHASE", ifmapWInc);

		
			routine1.set("PSUM_OUTPUT_OCH0_BASE", addrManagerSdspc.getAddr(ofmapMant, 0, 0, 0));
			routine1.set("PSUM_OUTPUT_OCH1_BASE", addrManagerSdspc.getAddr(ofmapMant, 0, 0, 1));

			routine1.set("PSUM_INPUT_OCH0_BASE", addrManagerSdspc.getAddr(psumMant, 0, 0, 0));
			routine1.set("PSUM_INPUT_OCH1_BASE", addrManagerSdspc.getAddr(psumMant, 0, 0, 1));

			routine1.set("PSUM_IN_RPT_H", psumHLength);
			routine1.set("PSUM_IN_RPT_W", ifmapWLength/dw);
			if (psumMant.getDimSize(1) * psumMant.getDimSize(0) == 1) {
				routine1.set("PSUM_IN_INC_H", 0);
				routine1.set("PSUM_IN_INC_W", 0);
				routine1.set("PSUM_IN_OFF_W", 0);
				routine1.set("PSUM_IN_MOD_W", 0x7FFF);
				routine1.set("PSUM_IN_INC_PHASE", 0);
				routine1.set("PSUM_IN_PREDICATE", 1);

				
			} else {
				routine1.set("PSUM_IN_INC_H", psumHInc);
				routine1.set("PSUM_IN_INC_W", psumWInc*dw);
				// Offset and modulus for wrapping between width phases. With W = 8, dw = 2 and
				// psum width increment 1, OFF_W = (4 - 1) * 1 * 2 = 6 and MOD_W = 8.
				routine1.set("PSUM_IN_OFF_W", (ifmapWLength/dw - (K_COEFF - 1)) * psumWInc*dw);
				routine1.set("PSUM_IN_MOD_W", ifmapWLength * psumWInc);
				routine1.set("PSUM_IN_INC_PHASE", psumWInc);
				routine1.set("PSUM_IN_PREDICATE", ofmapMant.getDimSize(0) * ofmapMant.getDimSize(1));
			}
			
			routine1.set("OFMAP_NOFRES", ofmapMant.getDimSize(0) * ofmapMant.getDimSize(1));
			routine1.set("PSUM_OUT_INC_D1", ofmapMant.getDimInc(0));
			routine1.set("PSUM_OUT_RPT_D1", ofmapMant.getDimSize(0));
			routine1.set("PSUM_OUT_INC_D2", ofmapWInc*dw);
			// The ofmap uses the same phase wrap as the psum, with the ofmap width increment: for
			// W = 8, dw = 2 and increment 1, that gives 6 and 8.
			routine1.set("PSUM_OUT_OFF_D2", (ifmapWLength/dw - (K_COEFF - 1)) * ofmapWInc*dw);
			routine1.set("PSUM_OUT_MOD_D2", ifmapWLength * ofmapWInc);
			routine1.set("PSUM_OUT_RPT_D2", ifmapWLength/dw);
			routine1.set("PSUM_OUT_INC_D3", ofmapWInc);
			// The enable/disable pattern is the ofmap height followed by the leftover ifmap
			// height. For example, ifmap H 9 and ofmap H 8 give 8 and 1.
			routine1.set("SCMU_ENABLE_PATTERN", ofmapMant.getDimSize(0));
			routine1.set("SCMU_DISABLE_PATTERN", ifmapMant.getDimSize(0) - ofmapMant.getDimSize(0));

			command.add(RoutineAdapter.getConfigList(routine1));
		}
		// Same bank-and-height split value as the other routines.
		command.splitValue = (ofmapMant.getMemBankName().ordinal()+1) * psumMant.getDimSize(0);
		addNewCommand(command);

	}

	
	/**
	 * Sets up the 2x2 routine that reads both ifmap channels as two paths. The coefficient copies
	 * are the same as in the single-path version, one engine per tap, and the routine expects L2
	 * coefficients because it reads engines 0 to 3.
	 */
	private void calcConv2x2_2pathConfiguration() {
		TensorDescriptor coeffMant = ((EtensorDescriptor) getPortData("coeff")).getMant();
		TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData("ifmap")).getMant();
		TensorDescriptor psumMant  = ((EtensorDescriptor) getPortData("psum")).getMant(); 
		TensorDescriptor ofmapMant = ((EtensorDescriptor) getPortData("ofmap")).getMant(); 
		List<Integer> decompressionLut = getParamData("decompression_lut").getIntList();
		int psumHInc = psumMant.getDimInc(0);
		int psumWInc = psumMant.getDimInc(1);
		int psumHLength = psumMant.getDimSize(0);
		int psumWLength = psumMant.getDimSize(1);
		AddrSpaceApi addrManagerCopy = new AddrSpaceApi(EngineType.COPY); 
		AddrSpaceApi addrManagerSdspc = new AddrSpaceApi(EngineType.DSPC); 
		Command command = new Command();
		
		List<IEngines> copyEng = new ArrayList<>();
		if (coeffMant.getMemBankName() == MemBankNames.L2) {
			copyEng.add(getEng(0));
			copyEng.add(getEng(1));
			copyEng.add(getEng(2));
			copyEng.add(getEng(3));
		}
		final	int NOF_ICH = 1;
		final	int NOF_OCH = 2;
		final	int K_COEFF = 2;
		final	int LoopSize = NOF_ICH * NOF_OCH * 8;
		int ochCompressed = LoopSize * coeffMant.getBits() / 8; 
		{
			// we use only coeff layout from now on
			setEtdName("CONV2X2X1X1_2Path");
			// set CopyEng agus prms. 4 times same threaded copy, one per kernel tap
			int ochIch = coeffMant.getDimInc(3);
			int ifmapHInc = ifmapMant.getDimInc(0);
			int ifmapWInc = ifmapMant.getDimInc(1);
			int ifmapHLength = ifmapMant.getDimSize(0);
			int ifmapWLength = ifmapMant.getDimSize(1);
		
			int counter = 0;
			Integer coeffGlBase = getFlnMemOptInfoBase(coeffMant);
			// Engine order: counter 0 is (h0,w0), 1 is (h1,w0), 2 is (h0,w1) and 3 is (h1,w1),
			// matching the COL/ROW base names below.
			for (int w = 0 ; w < K_COEFF; w++) {
				for (int h = 0; h < K_COEFF; h++) {
					AguCopy dfmCpSrc = new AguCopy(SdmaModuls.AGU_SRC, CopyType.DFM_SRC);	
					dfmCpSrc.setAguIncDimIdx(ochIch, 0);
					dfmCpSrc.setAguLengthDimIdx(ochCompressed, 0);
					dfmCpSrc.setAguAddrDimIdx(addrManagerCopy.getAddr(coeffMant, h, w, 0, 0), 0);
					dfmCpSrc.setBaseGlobalRef(coeffGlBase);
					dfmCpSrc.setBaseLocalRef(coeffMant.getBase() -  coeffGlBase);
					command.add(dfmCpSrc.setGetConfigListParamsAndDefaults(copyEng.get(counter)));

					Decompression decompression = new Decompression(coeffMant, decompressionLut);
					command.add(decompression.setGetConfigListParams(copyEng.get(counter)));
					counter++;
				} 
			} 
			// set Dspc Prms accorrding to Conv2X2 routine
			Conv2x2x1x1_2Path routine1 = new Conv2x2x1x1_2Path();
			routine1.set("INVERT_MSB_MODE",ifmapMant.getUnsigned() ? 2 : 0);
			routine1.set("COEFF_LOOP_SIZE_PTR", LoopSize);
			routine1.set("COEFF_BASE_COL0ROW0_PTR", getDfmAddr(copyEng.get(0), CopyType.DFM_SRC));
			routine1.set("COEFF_BASE_COL0ROW1_PTR", getDfmAddr(copyEng.get(1), CopyType.DFM_SRC));
			routine1.set("COEFF_BASE_COL1ROW0_PTR", getDfmAddr(copyEng.get(2), CopyType.DFM_SRC));
			routine1.set("COEFF_BASE_COL1ROW1_PTR", getDfmAddr(copyEng.get(3), CopyType.DFM_SRC));
			//just a start with addr(0,0) from base
			routine1.set("IFMAP_PATH0_BASE_PTR", addrManagerSdspc.getAddr(ifmapMant, 0, 0, 0));
			routine1.set("IFMAP_PATH1_BASE_PTR", addrManagerSdspc.getAddr(ifmapMant, 0, 0, 1));
			routine1.set("IFMAP_INC_H_PTR", ifmapHInc);
			// (K_COEFF - 1) * ifmap H: one ifmap column's worth of delay for a 2-wide kernel. For
			// example, ifmap H 8 gives 8.
			routine1.set("DELAY_LOOP_SIZE_PTR", (K_COEFF - 1)* ifmapHLength);  
			routine1.set("IFMAP_RPT_H_PTR", ifmapHLength);
			// Loop count is ifmap height times ofmap width. For example, a 9-high ifmap with an
			// 8-wide ofmap gives 72.
			routine1.set("CONV_LOOP_SIZE_PTR", ifmapMant.getDimSize(0) * ofmapMant.getDimSize(1));
			routine1.set("IFMAP_INC_W_PTR", ifmapWInc);
			// Width repeats are W - 1, but never less than 2. W = 8 gives 7, and W = 2 gives 2.
			routine1.set("IFMAP_RPT_W_PTR", max(2, ifmapWLength -1));
			
			
			routine1.set("PSUM_OUTPUT_OCH0_BASE_PTR", addrManagerSdspc.getAddr(ofmapMant, 0, 0, 0));
			routine1.set("PSUM_OUTPUT_OCH1_BASE_PTR", addrManagerSdspc.getAddr(ofmapMant, 0, 0, 1));

			routine1.set("PSUM_INPUT_OCH0_BASE_PTR", addrManagerSdspc.getAddr(psumMant, 0, 0, 0));
			routine1.set("PSUM_INPUT_OCH1_BASE_PTR", addrManagerSdspc.getAddr(psumMant, 0, 0, 1));

			routine1.set("PSUM_IN_RPT_H_PTR", psumHLength);
			routine1.set("PSUM_IN_RPT_W_PTR", psumWLength);
			// A one-pixel psum is held fixed and read once. Otherwise it is walked with its own
			// strides.
			if (psumMant.getDimSize(1) * psumMant.getDimSize(0) == 1) {
				routine1.set("PSUM_IN_INC_H_PTR", 0);
				routine1.set("PSUM_IN_INC_W_PTR", 0);
				routine1.set("PSUM_IN_PREDICATE", 1);
			} else {

				routine1.set("PSUM_IN_INC_H_PTR", psumHInc);
				routine1.set("PSUM_IN_INC_W_PTR", psumWInc);
				routine1.set("PSUM_IN_PREDICATE", 65535);
			}
			

			routine1.set("PSUM_OUT_INC_D1_PTR", ofmapMant.getDimInc(0));
			routine1.set("PSUM_OUT_INC_D2_PTR", ofmapMant.getDimInc(1));
			routine1.set("PSUM_OUT_RPT_D1_PTR", ofmapMant.getDimSize(0));
			routine1.set("PSUM_OUT_RPT_D2_PTR", ofmapMant.getDimSize(1));
			
			
			// The enable/disable pattern is the ofmap height followed by the remaining ifmap
			// height, as in the single-path 2x2 routine.
			routine1.set("SCMU_ENABLE_PATTERN_PTR", ofmapMant.getDimSize(0));
			routine1.set("SCMU_DISABLE_PATTERN_PTR", ifmapMant.getDimSize(0) - ofmapMant.getDimSize(0));
			routine1.set("OUTPUT_PREDICATE", ofmapMant.getDimSize(0) * ofmapMant.getDimSize(1));
			command.add(RoutineAdapter.getConfigList(routine1));
		}
		// Same bank-and-height split value as the other routines.
		command.splitValue = (ofmapMant.getMemBankName().ordinal()+1) * psumMant.getDimSize(0);
		addNewCommand(command);

		
	}
	
	
	
	/**
	 * Sets up the 3x3 routine. Three copies, one per kernel column, each fetch a 2D block: 8
	 * output coefficients per row for 3 kernel rows. The coefficient bases come from engines 0 to
	 * 2, so this path expects L2 coefficients.
	 */
	private void calcConv3x3Configuration() {
		TensorDescriptor coeffMant = ((EtensorDescriptor) getPortData("coeff")).getMant();
		TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData("ifmap")).getMant();
		TensorDescriptor psumMant  = ((EtensorDescriptor) getPortData("psum")).getMant(); 
		TensorDescriptor ofmapMant = ((EtensorDescriptor) getPortData("ofmap")).getMant(); 
		List<Integer> decompressionLut = getParamData("decompression_lut").getIntList();
		int dw = getParamData("dw").getInt();
		int ifmapHInc = ifmapMant.getDimInc(0);
		int ifmapWInc = ifmapMant.getDimInc(1);
		int ifmapHLength = ifmapMant.getDimSize(0);
		int ifmapWLength = ifmapMant.getDimSize(1);
		int psumHInc = psumMant.getDimInc(0);
		int psumWInc = psumMant.getDimInc(1);
		int psumHLength = psumMant.getDimSize(0);
		int ofmapHInc = ofmapMant.getDimInc(0);
		int ofmapWInc = ofmapMant.getDimInc(1);
		int ofmapHLength = ofmapMant.getDimSize(0);
		AddrSpaceApi addrManagerCopy = new AddrSpaceApi(EngineType.COPY); 
		AddrSpaceApi addrManagerSdspc = new AddrSpaceApi(EngineType.DSPC); 
		Command command = new Command();
		
		List<IEngines> copyEng = new ArrayList<>();
		if (coeffMant.getMemBankName() == MemBankNames.L2) {
			copyEng.add(getEng(0));
			copyEng.add(getEng(1));
			copyEng.add(getEng(2));
		}
		final	int NOF_ICH = 1;
		final	int NOF_OCH = 8;
		final	int K_COEFF = 3;
		// 1 input * 8 outputs * 3 rows gives 24 coefficient entries per copy.
		final	int coeffLoopSize = NOF_ICH * NOF_OCH * K_COEFF;
		// Bytes per copy row: 8 outputs * bits / 8, which is 8 at 8-bit and 4 at 4-bit.
		int ochCompressed = NOF_OCH * coeffMant.getBits() / 8; 
		{
			// we use only coeff layout from now on
			setEtdName("CONV3X3X1X1");
			// set CopyEng agus prms. 3 times same threaded copy, one per kernel column
			int counter = 0;
			Integer coeffGlBase = getFlnMemOptInfoBase(coeffMant);
			// Copy k starts at kernel column k, row 0. Dim 0 walks output channels, and dim 1
			// steps down the kernel rows by the coefficient dim-0 increment.
			for (int k = 0; k < K_COEFF; k++) {
					AguCopy dfmCpSrc = new AguCopy(SdmaModuls.AGU_SRC, CopyType.DFM_SRC);	
					dfmCpSrc.setAguIncDimIdx(coeffMant.getMeminc().get(3), 0);
					dfmCpSrc.setAguLengthDimIdx(ochCompressed, 0);
					dfmCpSrc.setAguIncDimIdx(coeffMant.getMeminc().get(0), 1);
					dfmCpSrc.setAguLengthDimIdx(3, 1); //TODO hardcoded
					dfmCpSrc.setBaseGlobalRef(coeffGlBase);
					dfmCpSrc.setBaseLocalRef(coeffMant.getBase() -  coeffGlBase);
					dfmCpSrc.setAguAddrDimIdx(addrManagerCopy.getAddr(coeffMant, 0, k, 0, 0), 0);
					command.add(dfmCpSrc.setGetConfigListParamsAndDefaults(copyEng.get(counter)));

					Decompression decompression = new Decompression(coeffMant, decompressionLut);
					command.add(decompression.setGetConfigListParams(copyEng.get(counter)));
					counter++;
				} 
			
			// set Dspc Prms accorrding to Conv3X3 routine
			Conv3x3x1x1NoPsumShift routine1 = new Conv3x3x1x1NoPsumShift();
			routine1.set("INVERT_MSB_MODE", ifmapMant.getUnsigned() ? 2 : 0);
			routine1.set("COEFF_LOOP_SIZE", coeffLoopSize);
			routine1.set("COEFF_COL0_BASE", getDfmAddr(copyEng.get(0), CopyType.DFM_SRC));
			routine1.set("COEFF_COL1_BASE", getDfmAddr(copyEng.get(1), CopyType.DFM_SRC));
			routine1.set("COEFF_COL2_BASE", getDfmAddr(copyEng.get(2), CopyType.DFM_SRC));

			routine1.set("IFMAP_BASE", addrManagerSdspc.getAddr(ifmapMant, 0, 0, 0));
			routine1.set("IFMAP_INC_H", ifmapHInc);
			routine1.set("IFMAP_RPT_H", ifmapHLength);
			// dw width phasing as in the 2x2 routine. For example, W = 8 and dw = 1 give an
			// increment of one column and 8 repeats.
			routine1.set("IFMAP_INC_W", ifmapWInc*dw);
			routine1.set("IFMAP_RPT_W", ifmapWLength/dw);
			routine1.set("IFMAP_INC_PHASE", ifmapWInc);
			routine1.set("PSUM_IN_RPT_H", psumHLength);
			routine1.set("PSUM_IN_RPT_W", ifmapWLength/dw);
			routine1.set("PSUM_OUT_INC_D1", ofmapHInc);
			routine1.set("PSUM_OUT_RPT_D1", ofmapHLength);
			routine1.set("PSUM_OUT_INC_D2", ofmapWInc*dw);
			// For a 3-wide kernel the offset is (W / dw - 2) phase steps. With W = 8, dw = 1 and
			// width increment 1, OFF_D2 = 6 and MOD_D2 = 8.
			routine1.set("PSUM_OUT_OFF_D2", (ifmapWLength/dw - (K_COEFF - 1)) * ofmapWInc*dw);
			routine1.set("PSUM_OUT_MOD_D2", ifmapWLength * ofmapWInc);
			routine1.set("PSUM_OUT_RPT_D2", ifmapWLength/dw);
			routine1.set("PSUM_OUT_INC_D3", ofmapWInc);
			// The delay line is one ifmap column deep, i.e. the ifmap height.
			routine1.set("DELAY_LINE_DEPTH", ifmapMant.getDimSize(0));
			routine1.set("CONV_LOOP_SIZE", ifmapMant.getDimSize(0)*ifmapMant.getDimSize(1));
			routine1.set("PSUM_OUT_BASE", addrManagerSdspc.getAddr(ofmapMant, 0, 0, 0));
			routine1.set("PSUM_IN_BASE", addrManagerSdspc.getAddr(psumMant, 0, 0, 0));

			// A one-pixel psum uses zero increments and a single read. Otherwise it uses the same
			// width wrap as the ofmap, scaled by the psum width increment.
			if (psumMant.getDimSize(1) * psumMant.getDimSize(0) == 1) {
				routine1.set("PSUM_IN_INC_H", 0);
				routine1.set("PSUM_IN_INC_W", 0);
				routine1.set("PSUM_IN_INC_PHASE", 0);
				routine1.set("PSUM_IN_OFF_W", 0);
				routine1.set("PSUM_IN_MOD_W", 0x7FFF);
				routine1.set("PSUM_IN_PREDICATE", 1);
			} else {
				routine1.set("PSUM_IN_INC_H", psumHInc);
				routine1.set("PSUM_IN_INC_W", psumWInc*dw);
				routine1.set("PSUM_IN_INC_PHASE", psumWInc);
				routine1.set("PSUM_IN_OFF_W", (ifmapWLength/dw - (K_COEFF - 1)) * psumWInc*dw);
				routine1.set("PSUM_IN_MOD_W", ifmapWLength * psumWInc);
				routine1.set("PSUM_IN_PREDICATE", ofmapMant.getDimSize(0) * ofmapMant.getDimSize(1));
			}
			// The enable/disable pattern is the ofmap height followed by the leftover ifmap
			// height. For example, ifmap H 10 and ofmap H 8 give 8 and 2.
			routine1.set("SCMU_ENABLE_PATTERN", ofmapMant.getDimSize(0));
			routine1.set("SCMU_DISABLE_PATTERN", ifmapMant.getDimSize(0) - ofmapMant.getDimSize(0));
			routine1.set("OUTPUT_PREDICATE", ofmapMant.getDimSize(0) * ofmapMant.getDimSize(1));
			command.add(RoutineAdapter.getConfigList(routine1));
		}
		// Same bank-and-height split value as the other routines.
		command.splitValue = (ofmapMant.getMemBankName().ordinal()+1) * psumMant.getDimSize(0);
		addNewCommand(command);

	}
	
	/**
	 * Sets up the 5x1 routine. The five kernel rows are split over three copy engines, which are
	 * always gathered here, whatever bank the coefficients are in.
	 */
	private void calcConv5x1x1x1Configuration() {
		TensorDescriptor coeffMant = ((EtensorDescriptor) getPortData("coeff")).getMant();
		TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData("ifmap")).getMant();
		TensorDescriptor psumMant  = ((EtensorDescriptor) getPortData("psum")).getMant(); 
		TensorDescriptor ofmapMant = ((EtensorDescriptor) getPortData("ofmap")).getMant(); 
		List<Integer> decompressionLut = getParamData("decompression_lut").getIntList();
		AddrSpaceApi addrManagerCopy = new AddrSpaceApi(EngineType.COPY); 
		AddrSpaceApi addrManagerSdspc = new AddrSpaceApi(EngineType.DSPC); 
		Command command = new Command();
		List<IEngines> copyEng = new ArrayList<>();
		copyEng.add(getEng(0));
		copyEng.add(getEng(1));
		copyEng.add(getEng(2));

		Integer coeffGlBase = getFlnMemOptInfoBase(coeffMant);
		
		// kernel rows split over the copy engines: start row and row count per engine
		List<Integer> addrOffset = Arrays.asList(0,2,4);
		List<Integer> rowSize = Arrays.asList(2,2,1);
		final	int NOF_ICH = 1;
		final	int NOF_OCH = 8;
		final	int mdim = 3;
		final	int khdim = 0;
	
		int ochCompressed = NOF_OCH * coeffMant.getBits() / 8; 
		// 8 outputs * ceil(5 / 3) = 8 * 2 = 16 coefficient entries per engine buffer. This sizes
		// the loop for the largest row share.
		int coeffLoopSize = NOF_ICH * NOF_OCH * (int)ceil( (double)5 / (double)copyEng.size());
		{
			for (int k = 0; k < copyEng.size(); k++) {
				AguCopy dfmCpSrc = new AguCopy(SdmaModuls.AGU_SRC, CopyType.DFM_SRC);
				// Dim 0 walks the 8 output coefficients (dim 3 of the tensor), and dim 1 steps
				// kernel rows (dim 0) for that engine's row count.
				dfmCpSrc.setAguIncDimIdx(coeffMant.getDimInc(mdim), 0);
				dfmCpSrc.setAguLengthDimIdx(ochCompressed, 0);
				dfmCpSrc.setAguIncDimIdx(coeffMant.getDimInc(khdim), 1);
				dfmCpSrc.setAguLengthDimIdx(rowSize.get(k), 1);
				dfmCpSrc.setBaseGlobalRef(coeffGlBase);
				dfmCpSrc.setBaseLocalRef(coeffMant.getBase() - coeffGlBase);
				dfmCpSrc.setAguAddrDimIdx(addrManagerCopy.getAddr(coeffMant, addrOffset.get(k), 0, 0, 0), 0);
				command.add(dfmCpSrc.setGetConfigListParamsAndDefaults(copyEng.get(k)));
				Decompression decompression = new Decompression(coeffMant, decompressionLut);
				command.add(decompression.setGetConfigListParams(copyEng.get(k)));
			} 
				
			{
			// we use only coeff layout from now on
			setEtdName("Conv5X1X1X1");
			
			// set Dspc Prms accorrding to Conv5X1X1X1 routine
			Conv5x1x1x1 routine1 = new Conv5x1x1x1();
			routine1.set("INVERT_MSB_MODE", ifmapMant.getUnsigned() ? 2 : 0);
			routine1.set("COEFF_LOOP_SIZE", coeffLoopSize);
			routine1.set("COEFF0_BASE", getDfmAddr(copyEng.get(0), CopyType.DFM_SRC));
			routine1.set("COEFF1_BASE", getDfmAddr(copyEng.get(1), CopyType.DFM_SRC));
			routine1.set("COEFF2_BASE", getDfmAddr(copyEng.get(2), CopyType.DFM_SRC));

			
			//just a start with addr(0,0) from base
			routine1.set("IFMAP_BASE", addrManagerSdspc.getAddr(ifmapMant, 0, 0, 0));
			routine1.set("PSUM_BASE", addrManagerSdspc.getAddr(psumMant, 0, 0, 0));
			routine1.set("OFMAP_BASE", addrManagerSdspc.getAddr(ofmapMant, 0, 0, 0));
			// The loop covers every ifmap pixel, H * W.
			routine1.set("LOOP_SIZE", ifmapMant.getDimSize(0) * ifmapMant.getDimSize(1));

			// The enable/disable pattern uses heights because the kernel runs along H. For
			// example, ifmap H 12 and ofmap H 8 give 8 and 4.
			routine1.set("SCMU_ENABLE", ofmapMant.getDimSize(0));
			routine1.set("SCMU_DISABLE", ifmapMant.getDimSize(0) - ofmapMant.getDimSize(0));
			routine1.set("OFMAP_PREDICATE", ofmapMant.getDimSize(0) * ofmapMant.getDimSize(1));
			
			// D1 is the height axis, the one the kernel spans, and D2 is width.
			routine1.set("IFMAP_INC_D1", ifmapMant.getDimInc(0));
			routine1.set("IFMAP_LENGTH_D1", ifmapMant.getDimSize(0));
			routine1.set("IFMAP_INC_D2", ifmapMant.getDimInc(1));
			routine1.set("PSUM_LENGTH_D1", psumMant.getDimSize(0));
			routine1.set("OFMAP_INC_D1", ofmapMant.getDimInc(0));
			routine1.set("OFMAP_LENGTH_D1", ofmapMant.getDimSize(0));
			routine1.set("OFMAP_INC_D2", ofmapMant.getDimInc(1));

			// A one-pixel psum uses zero increments and one read. Otherwise there is one psum read
			// per output pixel.
			if (psumMant.getDimSize(1) * psumMant.getDimSize(0) == 1) {
				routine1.set("PSUM_INC_D1", 0);
				routine1.set("PSUM_INC_D2", 0);
				routine1.set("PSUM_PREDICATE", 1);
			} else {
				routine1.set("PSUM_INC_D1", psumMant.getDimInc(0));
				routine1.set("PSUM_INC_D2", psumMant.getDimInc(1));
				routine1.set("PSUM_PREDICATE", ofmapMant.getDimSize(0) * ofmapMant.getDimSize(1));
			}
			command.add(RoutineAdapter.getConfigList(routine1));
		}
		// Same bank-and-height split value as the other routines.
		command.splitValue = (ofmapMant.getMemBankName().ordinal()+1) * psumMant.getDimSize(0);
		addNewCommand(command);
	}
	}

	/**
	 * Sets up the 1x5 case with the 5x1 routine. Kernel columns are split over three engines, and
	 * every routine axis parameter swaps height and width so the kernel runs along W.
	 */
	private void calcConv1x5x1x1Configuration() {
		TensorDescriptor coeffMant = ((EtensorDescriptor) getPortData("coeff")).getMant();
		TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData("ifmap")).getMant();
		TensorDescriptor psumMant  = ((EtensorDescriptor) getPortData("psum")).getMant(); 
		TensorDescriptor ofmapMant = ((EtensorDescriptor) getPortData("ofmap")).getMant(); 
		List<Integer> decompressionLut = getParamData("decompression_lut").getIntList();
		AddrSpaceApi addrManagerCopy = new AddrSpaceApi(EngineType.COPY); 
		AddrSpaceApi addrManagerSdspc = new AddrSpaceApi(EngineType.DSPC); 
		Command command = new Command();
		List<IEngines> copyEng = new ArrayList<>();
		copyEng.add(getEng(0));
		copyEng.add(getEng(1));
		copyEng.add(getEng(2));

		Integer coeffGlBase = getFlnMemOptInfoBase(coeffMant);
		
		// kernel columns split over the copy engines: start column and column count per engine
		List<Integer> addrOffset = Arrays.asList(0,2,4);
		List<Integer> rowSize = Arrays.asList(2,2,1);
		final	int NOF_ICH = 1;
		final	int NOF_OCH = 8;
		final	int mdim = 3;
		final	int kwdim = 1;
	
		int ochCompressed = NOF_OCH * coeffMant.getBits() / 8; 
		// 8 * ceil(5 / 3) = 16 entries per buffer, as in the 5x1 case.
		int coeffLoopSize = NOF_ICH * NOF_OCH * (int)ceil( (double)5 / (double)copyEng.size());
		{
			for (int k = 0; k < copyEng.size(); k++) {
				AguCopy dfmCpSrc = new AguCopy(SdmaModuls.AGU_SRC, CopyType.DFM_SRC);
				dfmCpSrc.setAguIncDimIdx(coeffMant.getDimInc(mdim), 0);
				dfmCpSrc.setAguLengthDimIdx(ochCompressed, 0);
				// Dim 1 steps kernel columns (coefficient dim 1) instead of rows.
				dfmCpSrc.setAguIncDimIdx(coeffMant.getDimInc(kwdim), 1);
				dfmCpSrc.setAguLengthDimIdx(rowSize.get(k), 1);
				dfmCpSrc.setBaseGlobalRef(coeffGlBase);
				dfmCpSrc.setBaseLocalRef(coeffMant.getBase() - coeffGlBase);
				dfmCpSrc.setAguAddrDimIdx(addrManagerCopy.getAddr(coeffMant, 0, addrOffset.get(k), 0, 0), 0);
				command.add(dfmCpSrc.setGetConfigListParamsAndDefaults(copyEng.get(k)));
				Decompression decompression = new Decompression(coeffMant, decompressionLut);
				command.add(decompression.setGetConfigListParams(copyEng.get(k)));
			} 
				
			{
			// we use only coeff layout from now on
			setEtdName("Conv1X5X1X1");
			
			// set Dspc Prms accorrding to Conv5X1X1X1 routine, with H and W swapped
			Conv5x1x1x1 routine1 = new Conv5x1x1x1();
			routine1.set("INVERT_MSB_MODE", ifmapMant.getUnsigned() ? 2 : 0);
			routine1.set("COEFF_LOOP_SIZE", coeffLoopSize);
			routine1.set("COEFF0_BASE", getDfmAddr(copyEng.get(0), CopyType.DFM_SRC));
			routine1.set("COEFF1_BASE", getDfmAddr(copyEng.get(1), CopyType.DFM_SRC));
			routine1.set("COEFF2_BASE", getDfmAddr(copyEng.get(2), CopyType.DFM_SRC));

			
			//just a start with addr(0,0) from base
			routine1.set("IFMAP_BASE", addrManagerSdspc.getAddr(ifmapMant, 0, 0, 0));
			routine1.set("PSUM_BASE", addrManagerSdspc.getAddr(psumMant, 0, 0, 0));
			routine1.set("OFMAP_BASE", addrManagerSdspc.getAddr(ofmapMant, 0, 0, 0));
			
			routine1.set("LOOP_SIZE", ifmapMant.getDimSize(0) * ifmapMant.getDimSize(1));

			// The enable/disable pattern uses widths here. For example, ifmap W 12 and ofmap W 8
			// give 8 and 4.
			routine1.set("SCMU_ENABLE", ofmapMant.getDimSize(1));
			routine1.set("SCMU_DISABLE", ifmapMant.getDimSize(1) - ofmapMant.getDimSize(1));
			routine1.set("OFMAP_PREDICATE", ofmapMant.getDimSize(0) * ofmapMant.getDimSize(1));
			
			// D1 is now width and D2 is height, so the routine's inner walk follows W.
			routine1.set("IFMAP_INC_D1", ifmapMant.getDimInc(1));
			routine1.set("IFMAP_LENGTH_D1", ifmapMant.getDimSize(1));
			routine1.set("IFMAP_INC_D2", ifmapMant.getDimInc(0));
			routine1.set("PSUM_LENGTH_D1", psumMant.getDimSize(1));
			routine1.set("OFMAP_INC_D1", ofmapMant.getDimInc(1));
			routine1.set("OFMAP_LENGTH_D1", ofmapMant.getDimSize(1));
			routine1.set("OFMAP_INC_D2", ofmapMant.getDimInc(0));


			if (psumMant.getDimSize(1) * psumMant.getDimSize(0) == 1) {
				routine1.set("PSUM_INC_D1", 0);
				routine1.set("PSUM_INC_D2", 0);
				routine1.set("PSUM_PREDICATE", 1);
			} else {
				// The psum increments are swapped in the same way: D1 is width and D2 is height.
				routine1.set("PSUM_INC_D1", psumMant.getDimInc(1));
				routine1.set("PSUM_INC_D2", psumMant.getDimInc(0));
				routine1.set("PSUM_PREDICATE", ofmapMant.getDimSize(0) * ofmapMant.getDimSize(1));
			}
			
			command.add(RoutineAdapter.getConfigList(routine1));
		}
		// The split value still uses the psum height, not its width.
		command.splitValue = (ofmapMant.getMemBankName().ordinal()+1) * psumMant.getDimSize(0);
		addNewCommand(command);
	}
}
	/**
	 * Sets up the 7x1 routine. The seven kernel rows are split over four copy engines, which are
	 * always gathered here.
	 */
	private void calcConv7x1x1x1Configuration() {
		TensorDescriptor coeffMant = ((EtensorDescriptor) getPortData("coeff")).getMant();
		TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData("ifmap")).getMant();
		TensorDescriptor psumMant  = ((EtensorDescriptor) getPortData("psum")).getMant(); 
		TensorDescriptor ofmapMant = ((EtensorDescriptor) getPortData("ofmap")).getMant(); 
		List<Integer> decompressionLut = getParamData("decompression_lut").getIntList();
		AddrSpaceApi addrManagerCopy = new AddrSpaceApi(EngineType.COPY); 
		AddrSpaceApi addrManagerSdspc = new AddrSpaceApi(EngineType.DSPC); 
		Command command = new Command();
		List<IEngines> copyEng = new ArrayList<>();
		copyEng.add(getEng(0));
		copyEng.add(getEng(1));
		copyEng.add(getEng(2));
		copyEng.add(getEng(3));

		Integer coeffGlBase = getFlnMemOptInfoBase(coeffMant);
		
		// kernel rows split over the copy engines: start row and row count per engine
		List<Integer> addrOffset = Arrays.asList(0,2,4,6);
		List<Integer> rowSize = Arrays.asList(2,2,2,1);
		final	int NOF_ICH = 1;
		final	int NOF_OCH = 8;
		final	int mdim = 3;
		final	int khdim = 0;
	
		int ochCompressed = NOF_OCH * coeffMant.getBits() / 8; 
		// 8 outputs * ceil(7 / 4) = 8 * 2 = 16 entries per engine buffer.
		int coeffLoopSize = NOF_ICH * NOF_OCH * (int)ceil( (double)7 / (double)copyEng.size());
		{
			for (int k = 0; k < copyEng.size(); k++) {
				AguCopy dfmCpSrc = new AguCopy(SdmaModuls.AGU_SRC, CopyType.DFM_SRC);
				dfmCpSrc.setAguIncDimIdx(coeffMant.getDimInc(mdim), 0);
				dfmCpSrc.setAguLengthDimIdx(ochCompressed, 0);
				dfmCpSrc.setAguIncDimIdx(coeffMant.getDimInc(khdim), 1);
				dfmCpSrc.setAguLengthDimIdx(rowSize.get(k), 1);
				dfmCpSrc.setBaseGlobalRef(coeffGlBase);
				dfmCpSrc.setBaseLocalRef(coeffMant.getBase() - coeffGlBase);
				dfmCpSrc.setAguAddrDimIdx(addrManagerCopy.getAddr(coeffMant, addrOffset.get(k), 0, 0, 0), 0);
				command.add(dfmCpSrc.setGetConfigListParamsAndDefaults(copyEng.get(k)));
				Decompression decompression = new Decompression(coeffMant, decompressionLut);
				command.add(decompression.setGetConfigListParams(copyEng.get(k)));
			} 
				
			{
			// we use only coeff layout from now on
			setEtdName("Conv7X1X1X1");
			
			// set Dspc Prms accorrding to Conv7X1X1X1 routine
			Conv7x1x1x1 routine1 = new Conv7x1x1x1();
			routine1.set("INVERT_MSB_MODE", ifmapMant.getUnsigned() ? 2 : 0);
			routine1.set("COEFF_LOOP_SIZE", coeffLoopSize);
			routine1.set("COEFF0_BASE", getDfmAddr(copyEng.get(0), CopyType.DFM_SRC));
			routine1.set("COEFF1_BASE", getDfmAddr(copyEng.get(1), CopyType.DFM_SRC));
			routine1.set("COEFF2_BASE", getDfmAddr(copyEng.get(2), CopyType.DFM_SRC));
			routine1.set("COEFF3_BASE", getDfmAddr(copyEng.get(3), CopyType.DFM_SRC));

			
			//just a start with addr(0,0) from base
			routine1.set("IFMAP_BASE", addrManagerSdspc.getAddr(ifmapMant, 0, 0, 0));
			routine1.set("PSUM_BASE", addrManagerSdspc.getAddr(psumMant, 0, 0, 0));
			routine1.set("OFMAP_BASE", addrManagerSdspc.getAddr(ofmapMant, 0, 0, 0));
			
			routine1.set("LOOP_SIZE", ifmapMant.getDimSize(0) * ifmapMant.getDimSize(1));

			// Heights drive the enable/disable pattern, as in the 5x1 case. For example, ifmap H
			// 14 and ofmap H 8 give 8 and 6.
			routine1.set("SCMU_ENABLE", ofmapMant.getDimSize(0));
			routine1.set("SCMU_DISABLE", ifmapMant.getDimSize(0) - ofmapMant.getDimSize(0));
			routine1.set("OFMAP_PREDICATE", ofmapMant.getDimSize(0) * ofmapMant.getDimSize(1));
			
			routine1.set("IFMAP_INC_D1", ifmapMant.getDimInc(0));
			routine1.set("IFMAP_LENGTH_D1", ifmapMant.getDimSize(0));
			routine1.set("IFMAP_INC_D2", ifmapMant.getDimInc(1));
			routine1.set("PSUM_LENGTH_D1", psumMant.getDimSize(0));
			routine1.set("OFMAP_INC_D1", ofmapMant.getDimInc(0));
			routine1.set("OFMAP_LENGTH_D1", ofmapMant.getDimSize(0));
			routine1.set("OFMAP_INC_D2", ofmapMant.getDimInc(1));

			// A one-pixel psum uses zero increments and one read. Otherwise there is one psum read
			// per output pixel.
			if (psumMant.getDimSize(1) * psumMant.getDimSize(0) == 1) {
				routine1.set("PSUM_INC_D1", 0);
				routine1.set("PSUM_INC_D2", 0);
				routine1.set("PSUM_PREDICATE", 1);
			} else {
				routine1.set("PSUM_INC_D1", psumMant.getDimInc(0));
				routine1.set("PSUM_INC_D2", psumMant.getDimInc(1));
				routine1.set("PSUM_PREDICATE", ofmapMant.getDimSize(0) * ofmapMant.getDimSize(1));
			}
			
			command.add(RoutineAdapter.getConfigList(routine1));
		}
		// Same bank-and-height split value as the other routines.
		command.splitValue = (ofmapMant.getMemBankName().ordinal()+1) * psumMant.getDimSize(0);
		addNewCommand(command);
	}
}

	/**
	 * Sets up the 1x7 case with the 7x1 routine. Kernel columns are split over four engines, and
	 * the height and width axes are exchanged as in the 1x5 case.
	 */
	private void calcConv1x7x1x1Configuration() {
		TensorDescriptor coeffMant = ((EtensorDescriptor) getPortData("coeff")).getMant();
		TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData("ifmap")).getMant();
		TensorDescriptor psumMant  = ((EtensorDescriptor) getPortData("psum")).getMant(); 
		TensorDescriptor ofmapMant = ((EtensorDescriptor) getPortData("ofmap")).getMant(); 
		List<Integer> decompressionLut = getParamData("decompression_lut").getIntList();
		AddrSpaceApi addrManagerCopy = new AddrSpaceApi(EngineType.COPY); 
		AddrSpaceApi addrManagerSdspc = new AddrSpaceApi(EngineType.DSPC); 
		Command command = new Command();
		List<IEngines> copyEng = new ArrayList<>();
		copyEng.add(getEng(0));
		copyEng.add(getEng(1));
		copyEng.add(getEng(2));
		copyEng.add(getEng(3));

		Integer coeffGlBase = getFlnMemOptInfoBase(coeffMant);
		
		// kernel columns split over the copy engines: start column and column count per engine
		List<Integer> addrOffset = Arrays.asList(0,2,4,6);
		List<Integer> rowSize = Arrays.asList(2,2,2,1);
		final	int NOF_ICH = 1;
		final	int NOF_OCH = 8;
		final	int mdim = 3;
		final	int kwdim = 1;
	
		int ochCompressed = NOF_OCH * coeffMant.getBits() / 8; 
		int coeffLoopSize = NOF_ICH * NOF_OCH * (int)ceil( (double)7 / (double)copyEng.size());
		{
			for (int k = 0; k < copyEng.size(); k++) {
				AguCopy dfmCpSrc = new AguCopy(SdmaModuls.AGU_SRC, CopyType.DFM_SRC);
				dfmCpSrc.setAguIncDimIdx(coeffMant.getDimInc(mdim), 0);
				dfmCpSrc.setAguLengthDimIdx(ochCompressed, 0);
				// Dim 1 steps along kernel columns (coefficient dim 1).
				dfmCpSrc.setAguIncDimIdx(coeffMant.getDimInc(kwdim), 1);
				dfmCpSrc.setAguLengthDimIdx(rowSize.get(k), 1);
				dfmCpSrc.setBaseGlobalRef(coeffGlBase);
				dfmCpSrc.setBaseLocalRef(coeffMant.getBase() - coeffGlBase);
				dfmCpSrc.setAguAddrDimIdx(addrManagerCopy.getAddr(coeffMant, 0, addrOffset.get(k), 0, 0), 0);
				command.add(dfmCpSrc.setGetConfigListParamsAndDefaults(copyEng.get(k)));
				Decompression decompression = new Decompression(coeffMant, decompressionLut);
				command.add(decompression.setGetConfigListParams(copyEng.get(k)));
			} 
				
			{
			// we use only coeff layout from now on
			setEtdName("Conv1X7X1X1");
			
			// set Dspc Prms accorrding to Conv7X1X1X1 routine, with H and W swapped
			Conv7x1x1x1 routine1 = new Conv7x1x1x1();
			routine1.set("INVERT_MSB_MODE", ifmapMant.getUnsigned() ? 2 : 0);
			routine1.set("COEFF_LOOP_SIZE", coeffLoopSize);
			routine1.set("COEFF0_BASE", getDfmAddr(copyEng.get(0), CopyType.DFM_SRC));
			routine1.set("COEFF1_BASE", getDfmAddr(copyEng.get(1), CopyType.DFM_SRC));
			routine1.set("COEFF2_BASE", getDfmAddr(copyEng.get(2), CopyType.DFM_SRC));
			routine1.set("COEFF3_BASE", getDfmAddr(copyEng.get(3), CopyType.DFM_SRC));

			
			//just a start with addr(0,0) from base
			routine1.set("IFMAP_BASE", addrManagerSdspc.getAddr(ifmapMant, 0, 0, 0));
			routine1.set("PSUM_BASE", addrManagerSdspc.getAddr(psumMant, 0, 0, 0));
			routine1.set("OFMAP_BASE", addrManagerSdspc.getAddr(ofmapMant, 0, 0, 0));
			
			routine1.set("LOOP_SIZE", ifmapMant.getDimSize(0) * ifmapMant.getDimSize(1));

			// The enable/disable pattern uses widths. For example, ifmap W 14 and ofmap W 8 give 8
			// and 6.
			routine1.set("SCMU_ENABLE", ofmapMant.getDimSize(1));
			routine1.set("SCMU_DISABLE", ifmapMant.getDimSize(1) - ofmapMant.getDimSize(1));
			routine1.set("OFMAP_PREDICATE", ofmapMant.getDimSize(0) * ofmapMant.getDimSize(1));
			
			// D1 is width and D2 is height, so the routine walks along W.
			routine1.set("IFMAP_INC_D1", ifmapMant.getDimInc(1));
			routine1.set("IFMAP_LENGTH_D1", ifmapMant.getDimSize(1));
			routine1.set("IFMAP_INC_D2", ifmapMant.getDimInc(0));
			routine1.set("PSUM_LENGTH_D1", psumMant.getDimSize(1));
			routine1.set("OFMAP_INC_D1", ofmapMant.getDimInc(1));
			routine1.set("OFMAP_LENGTH_D1", ofmapMant.getDimSize(1));
			routine1.set("OFMAP_INC_D2", ofmapMant.getDimInc(0));


			if (psumMant.getDimSize(1) * psumMant.getDimSize(0) == 1) {
				routine1.set("PSUM_INC_D1", 0);
				routine1.set("PSUM_INC_D2", 0);
				routine1.set("PSUM_PREDICATE", 1);
			} else {
				routine1.set("PSUM_INC_D1", psumMant.getDimInc(1));
				routine1.set("PSUM_INC_D2", psumMant.getDimInc(0));
				routine1.set("PSUM_PREDICATE", ofmapMant.getDimSize(0) * ofmapMant.getDimSize(1));
			}
			
			command.add(RoutineAdapter.getConfigList(routine1));
		}
		// The split value still uses the psum height.
		command.splitValue = (ofmapMant.getMemBankName().ordinal()+1) * psumMant.getDimSize(0);
		addNewCommand(command);
	}
}
	/**
	 * Sets numOfCh from the raw coefficient shape. Unlike getConfiguration, it does not pad the
	 * input channels to the ifmap count. Example: 8-bit 1x1x3x16 matches no rule here, so numOfCh
	 * keeps its initial value of 4, and the conv1x1 path issues 4 copies and wraps copy 3 to
	 * channel 0.
	 */
	private void calcNumOfCpEng () {
		TensorDescriptor coeffMant = ((EtensorDescriptor) getPortData("coeff")).getMant();
		
		int bitsFactor = 8 / coeffMant.getBits();
		// The 1x1 shapes with four or two input channels, and the 8-bit 1x1x1x16, use four copies.
		if (coeffMant.getShape().isEqual(Shape.of(1, 1, 4, 16 /bitsFactor)) 
				|| coeffMant.getShape().isEqual(Shape.of(1, 1, 2, 16 /bitsFactor)) 
				|| (coeffMant.getShape().isEqual(Shape.of(1, 1, 1, 16)) &&  bitsFactor <=1) 
				|| coeffMant.getShape().isEqual(Shape.of(1, 1, 2, 32 /bitsFactor)) ) {
			numOfCh = 4;
		} else if (coeffMant.getShape().isEqual(Shape.of(1, 1, 1, 32/bitsFactor))) {
			numOfCh = 2;
		} else if (coeffMant.getShape().isEqual(Shape.of(2, 2, 1, 16/bitsFactor))
				|| coeffMant.getShape().isEqual(Shape.of(7, 1, 1, 8/bitsFactor))
				|| coeffMant.getShape().isEqual(Shape.of(1, 7, 1, 8/bitsFactor))) {
			// The 2x2 and 7-tap kernels use four engines, which matches the engine count their
			// calc methods gather.
			numOfCh = 4;	
		} else if (coeffMant.getShape().isEqual(Shape.of(3, 3, 1, 8/bitsFactor))
				|| coeffMant.getShape().isEqual(Shape.of(5, 1, 1, 8/bitsFactor))
				|| coeffMant.getShape().isEqual(Shape.of(1, 5, 1, 8/bitsFactor))) {
			// The 3x3 and 5-tap kernels use three engines, one per column or per row share in
			// their calc methods.
			numOfCh = 3;	
		}
	}
}
