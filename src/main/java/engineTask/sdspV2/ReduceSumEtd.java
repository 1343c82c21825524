/*
 * Builds the engine configuration for a reduce operation (Sum, Mean or Max) over chosen tensor
 * dimensions. getConfiguration reads the ports and parameters, then picks one of five private
 * builders based on whether the input or output sits in the L1_SDSPA bank and whether raw dim 0
 * (the simd axis) is reduced. Each builder sets up a DSP routine or driver, plus SDMA AGU copies
 * for any tensor side not read or written directly, and queues them with addNewCommand.
 * getFinalEtdConfigList then returns everything queued. All builders read the same port and
 * parameter data, and several rewrite the dims list they fetch in place.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdConfigSet;
import cfgModel.SizeConstrainEtdBox;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import drivers.sdspV2.sdspa.ReduceSum8Vin8VoutDriver;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.ReduceSumTdb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV2.api.sdspa.ReduceMax;
import routine.sdspV2.api.sdspa.ReduceSum32Vto8Scalar;
import routine.sdspV2.api.sdspa.ReduceSum32Vto8V;
import routine.sdspV2.api.sdspa.ReduceSum8VecIn8ScalarOut;
import routine.sdspV2.api.sdspa.ReduceSum8Vto32V;
import routine.sdspV2.sdma.AguCopy;
import routine.sdspV2.sdma.CfgServices;

/**
 * Only getConfiguration is public. The size constraint is handled by the SizeConstrainEtdBox base,
 * which gets 1 from the constructor.
 */
public class ReduceSumEtd extends SizeConstrainEtdBox
{

	/**
	 * Passes the tile descriptor box and the fixed value 1 to the base class.
	 */
	public ReduceSumEtd(ReduceSumTdb reduceSumTdb) { super(reduceSumTdb,1); }

	/**
	 * Main calculation function.
	 *
	 */
	@Override
	public EtdConfigSet getConfiguration() {

		// Chooses a builder by bank placement, simd reduction and function name, then returns the
		// commands it queued. The branch order matters. A Sum or Mean whose input and output are
		// both in L1_SDSPA takes a 32-bit-input branch, because from32bit is tested first. If no
		// branch matches (for example an L1_SDSPA input with a function other than Sum, Mean or
		// Max), no command is added here.
		TensorDescriptor ifmapMant = ((EtensorDescriptor)getPortData("input0")).getMant();
		TensorDescriptor ofmapMant = ((EtensorDescriptor)getPortData("output0")).getMant();
		List<Integer> dimsList = getParamData(ReduceSumTdb.dimsList).getIntList();
		// Raw dim index 0 stands for the simd axis. Dims shown to the builders are 1-based for the
		// shape axes.
		boolean sumSimd = dimsList.contains(0);
		// A tensor in the L1_SDSPA bank is treated as the 32-bit side. Its address is taken from
		// the DSPA address space, not moved through a DFM copy.
		boolean from32bit =  ifmapMant.getMemBankName().equals(MemBankNames.L1_SDSPA);
		boolean to32bit =  ofmapMant.getMemBankName().equals(MemBankNames.L1_SDSPA);
		String funcName = getParamData(ReduceSumTdb.funcName).getString();
		
		// Example: input in L1_SDSPA, dims [0, 2], funcName "Sum" selects the 32-to-8 scalar
		// builder. The same case with dims [2] selects the 32-to-8 vector builder.
		if (from32bit && sumSimd && (funcName.equals("Mean") || funcName.equals("Sum")) )
			calcReduceSum32to8ScalarConfiguration();
		else if (from32bit && !sumSimd && (funcName.equals("Mean") || funcName.equals("Sum")))
			calcReduceSum32to8VectorConfiguration();
		else if (to32bit && (funcName.equals("Mean") || funcName.equals("Sum")) )
			calcReduceSum8to32Configuration();
		else if ( ( !from32bit && !to32bit && !sumSimd) || (!sumSimd && funcName.equals("Max")) )
			calcReduceSum8Vinto8VoutConfiguration();
		else if ( ( !from32bit && !to32bit && sumSimd) || (sumSimd && funcName.equals("Max")) )
			calcReduceSum8Vinto8ScalarOutConfiguration();

		// Returns every command queued by addNewCommand during this call and any earlier queued
		// state held by the base class.
		return getFinalEtdConfigList();
	}

	/**
	 * 8bit to 8bit reduce sum mixed max reduce sum calculation
	 *
	 */
	private void calcReduceSum8Vinto8VoutConfiguration() {

		//Payload parameters
		TensorDescriptor ifmapMant = ((EtensorDescriptor)getPortData("input0")).getMant();
		TensorDescriptor ofmapMant = ((EtensorDescriptor)getPortData("output0")).getMant();
		List<Integer> dimsList = getParamData(ReduceSumTdb.dimsList).getIntList();
		int expIn = getParamData(ReduceSumTdb.expIn).getInt();
		int expOut = getParamData(ReduceSumTdb.expOut).getInt();
		int expNF = getParamData(ReduceSumTdb.expNF).getInt();
		int normFactor = getParamData(ReduceSumTdb.normFactor).getInt();
		int nofElementsSum = getParamData(ReduceSumTdb.nofElementsSum).getInt();
		int nofVectorsSum = getParamData(ReduceSumTdb.nofVectorsSum).getInt();
		boolean unsigned = ifmapMant.getUnsigned();
		String funcName = getParamData(ReduceSumTdb.funcName).getString();
		// simdInIdx is kept in raw 1-based form here. Both the mask test and the slice index below
		// depend on that.
		int simdIdx = getParamData("simdInIdx").getInt();
		int simdInOrigSize = getParamData("simdInLogicSize").getInt();

		setEtdName("ReduceSum8Vinto8Vout");
		// A mask is needed for a signed max reduction over the simd axis when its logical size is not a multiple of 32
		Boolean maskCond = (!ifmapMant.unsigned && funcName.equals("Max") && dimsList.contains(simdIdx) && simdInOrigSize%32 != 0);

		//Change dims from the raw dims representation to the shape indexing representation
		for (int i =0; i < dimsList.size(); i++) {
			// Example: raw dims [2, 3] become shape indices [1, 2].
			dimsList.set(i, dimsList.get(i) - 1);
		}

		// Engine 0 moves the input into the DFM buffer that the routine reads. Engine 1 moves the
		// routine's DFM output to the output tensor.
		IEngines sdmaEngInput = getEng(0);
		IEngines sdmaEngOutput = getEng(1);
		// Every input element is visited once, so the loop count is the whole input size.
		int loopSize = ifmapMant.getShape().getTotalSize();

		// Calc the permutation list for the tiling
		List<Integer> freeDims = Calc.getSeries(0, 1, ifmapMant.getShape().getNumOfDim());
		for (int dim : dimsList) {
			freeDims.remove(Integer.valueOf(dim));
		}
		// Reduction dims come first, then the remaining dims in series order. Example: with a
		// series of 0..3 and dims [1, 2], permuteOrder is [1, 2, 0, 3]. The AGU loops below depend
		// on this order.
		List<Integer> permuteOrder = new ArrayList<>(dimsList);
		permuteOrder.addAll(freeDims);

		Command command = new Command();

		if (!maskCond) {
		}

		//calculate the exp delta of the routine
		int expDelta = (int) Math.ceil( Calc.log2(nofElementsSum) );
		if(expDelta > expOut - expNF + 2 - expIn)
			expDelta = expOut - expNF + 2 - expIn;
		// Clamped to 0..16 whichever way the cap went. A negative cap therefore yields 0.
		expDelta = Math.max(0, Math.min(expDelta, 16)); //sdspa vaccu is 16 bits
		// The accumulator receives the headroom as a negative exponent shift.
		int vaccuExpDelta = -expDelta;

		// Routines Configuration Command
		int inBase = getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC);
		int outBase = getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK);

		if(funcName.equals("Sum") || funcName.equals("Mean")) {
			setEtdName("ReduceSum8Vin8Vout");
			// The Sum and Mean path uses a driver. It receives the DFM addresses by port name
			// through memParams and reads the rest from the parameter data.
			ReduceSum8Vin8VoutDriver driver = new ReduceSum8Vin8VoutDriver();
			Map<String, Integer> memParams = new LinkedHashMap<String, Integer>();
			memParams.put("input0", inBase);
			memParams.put("output0", outBase);
			// These values are stored before getConfig is called, so the getParamData() passed to
			// it already holds them.
			setParamData("nofVectorsSum", nofVectorsSum);

			setParamData("normFactor", normFactor);

			setParamData("vaccuExpDelta", vaccuExpDelta);

			// Continuing the example (expIn 0, expDelta 5, expNF 0, expOut 3): shiftOut = 0 + 5 +
			// 0 − 3 = 2.
			int shiftOut = expIn + expDelta + expNF - expOut;
			setParamData("shiftOut", shiftOut);

			command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
		}
		else if (funcName.equals("Max")) {
			if (maskCond) {
				// Takes the input slice at the last position of the simd axis (raw index minus 1
				// for 0-based). The 128 command is queued before the reduce command, which is only
				// added at the end of this method.
				TensorDescriptor ifmapSliceForMask = ifmapMant.getSlice(simdIdx - 1, ifmapMant.getDimSize(simdIdx - 1) - 1, 1, 1);
				addNewCommand(VectorGeneratorExe.exec(128, this, ifmapSliceForMask, simdInOrigSize%32));
			}

			// Routine Configuration
			ReduceMax routine1 = new ReduceMax();
			routine1.set("LOOP_SIZE", loopSize);
			routine1.set("IN_BASE", inBase);
			routine1.set("OUT_BASE", outBase);
			routine1.set("OFMAP_SIZE", ofmapMant.getShape().getTotalSize());
			// With more than one vector per sum, the first cycle is disabled, then nofVectorsSum −
			// 1 disabled cycles are followed by 1 enabled cycle. Example: 4 vectors give
			// DISABLE_FIRST 1, NUM_OF_DIS_CYC 3, NUM_OF_EN_CYC 1. With a single vector,
			// NUM_OF_EN_CYC takes 0x7fff instead.
			routine1.set("DISABLE_FIRST", nofVectorsSum > 1 ? 1 : 0);
			routine1.set("NUM_OF_DIS_CYC", nofVectorsSum - 1);
			if(nofVectorsSum > 1) routine1.set("NUM_OF_EN_CYC", 1);
			else  routine1.set("NUM_OF_EN_CYC", 0x7fff);
			routine1.set("VARU_SIL_BLOCK", nofVectorsSum);
			// The mode type follows the input's sign: 3 for unsigned, 0 for signed.
			routine1.set("VARU_MODE_TYPE", unsigned ? 3 : 0);
			// SIMD_SUM is 0 because this builder never reduces the simd axis.
			routine1.set("SIMD_SUM", 0);
			command.add(RoutineAdapter.getConfigList(routine1));
		}

		// Sdma Configuration Command

		// Input manager
		AguCopy dfmCpIfmap = new AguCopy(ifmapMant, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);

		// Set the AGU to move between the vector parts of the reduction axis
		for (int i = 0; i < dimsList.size(); i++) {
			int sumDim = dimsList.get(i);
			// Pattern level i takes the stride and size of the i-th reduction dim, so reduction
			// dims fill the lowest levels in dimsList order.
			dfmCpIfmap.setAguPatternDimIdx(0,  ifmapMant.getMeminc().get(sumDim), ifmapMant.getDimSize(sumDim), i);
		}

		// Set the AGU to move after iterating through the vector parts of the reduction axis
		for (int i = dimsList.size(); i < ifmapMant.getShape().getNumOfDim(); i++) {
			int freeDim = permuteOrder.get(i);
			// The remaining levels take the free dims in permuteOrder. Levels, strides and sizes
			// therefore follow permuteOrder one to one.
			dfmCpIfmap.setAguPatternDimIdx(0,  ifmapMant.getMeminc().get(freeDim), ifmapMant.getDimSize(freeDim), i);
		}

		// Change the address to the hbm address
		Integer ifmapGlBase = getFlnMemOptInfoBase(ifmapMant);
		// The tensor side of the copy uses the global base from getFlnMemOptInfoBase, not a COPY
		// address space address.
		dfmCpIfmap.setBaseGlobalRef(ifmapGlBase);

		// Set and update the address to the tensor; true keeps the permuted pattern set above
		dfmCpIfmap.SetAgu(ifmapMant, true);
		// Run after the pattern and base are set, so the total repeats reflect the final per-level
		// sizes.
		dfmCpIfmap.updateTotalRpt(); // compute total repeat out of each level
		command.add(dfmCpIfmap.setGetConfigListParamsAndDefaults(sdmaEngInput));

		// The DFM side of the input copy gets inBase split into high and low parts, with the whole
		// input size as its length.
		Tuple2<Integer, Integer> inDfmBase = getDfmAddrHigLow(inBase);
		AguCopy inSnk = new AguCopy(inDfmBase.first, inDfmBase.second, ifmapMant.getShape().getTotalSize(), SdmaModuls.AGU_SNK);
		command.add(inSnk.setGetConfigListParamsDfm(sdmaEngInput));

		// Output manager
		AguCopy dfmCpOfmap = new AguCopy(ofmapMant, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);

		//Configure the address to be hbm instead of directly through the dsp memory
		Integer ofmapGlBase = getFlnMemOptInfoBase(ofmapMant);
		// The output copy reads the DFM buffer at outBase and writes to the output tensor at its
		// global base.
		dfmCpOfmap.setBaseGlobalRef(ofmapGlBase);

		// Set the address and update
		dfmCpOfmap.SetAgu(ofmapMant);
		// No pattern is set for the output copy, so SetAgu without the extra flag lays it out from
		// the output tensor alone.
		dfmCpOfmap.updateTotalRpt(); // compute total repeat out of each level
		command.add(dfmCpOfmap.setGetConfigListParamsAndDefaults(sdmaEngOutput));

		Tuple2<Integer, Integer> outDfmBase = getDfmAddrHigLow(outBase);
		// The DFM source of the output copy covers the whole output size, starting at outBase.
		AguCopy outSrc = new AguCopy(outDfmBase.first, outDfmBase.second, ofmapMant.getShape().getTotalSize(), SdmaModuls.AGU_SRC);
		command.add(outSrc.setGetConfigListParamsDfm(sdmaEngOutput));

		// The routine and both copies go into one command, so they are queued together after any
		// leading mask command.
		addNewCommand(command);

		// Mask configuration after the reduce command
		if(maskCond) {
			// The same slice is used again, with 0. These two commands bracket the reduction.
			TensorDescriptor ifmapSliceForMask = ifmapMant.getSlice(simdIdx - 1, ifmapMant.getDimSize(simdIdx - 1) - 1, 1, 1);
			addNewCommand(VectorGeneratorExe.exec(0, this, ifmapSliceForMask, simdInOrigSize%32));
		}
	}

	/**
	 * 8bit to 8bit with scalar output reduce sum mixed max reduce sum calculation
	 *
	 */
	private void calcReduceSum8Vinto8ScalarOutConfiguration() {

		//Payload parameters
		TensorDescriptor ifmapMant = ((EtensorDescriptor)getPortData("input0")).getMant();
		TensorDescriptor ofmapMant = ((EtensorDescriptor)getPortData("output0")).getMant();
		List<Integer> dimsList = getParamData(ReduceSumTdb.dimsList).getIntList();
		int expIn = getParamData(ReduceSumTdb.expIn).getInt();
		int expOut = getParamData(ReduceSumTdb.expOut).getInt();
		int expNF = getParamData(ReduceSumTdb.expNF).getInt();
		int normFactor = getParamData(ReduceSumTdb.normFactor).getInt();
		int nofVectorsSum = getParamData(ReduceSumTdb.nofVectorsSum).getInt();
		boolean unsigned = ifmapMant.getUnsigned();
		int ofmapModeType = CfgServices.getModeType(ofmapMant);
		String funcName = getParamData(ReduceSumTdb.funcName).getString();
		int simdIdx = getParamData("simdInIdx").getInt();
		int simdInOrigSize = getParamData("simdInLogicSize").getInt();

		setEtdName("ReduceSum8Vinto8ScalarOut");

		// A mask is needed for a signed max reduction over the simd axis when its logical size is not a multiple of 32
		Boolean maskCond = (!ifmapMant.unsigned && funcName.equals("Max") && dimsList.contains(simdIdx) && simdInOrigSize%32 != 0);

		// Split the exponent shift between the 16 bit and the 8 bit quantization stages
		int exp_curr = expIn + 7 + 16;
		// The exponent after both stages starts at expIn + 7 + 16. Any excess above expOut − expNF
		// + 2 goes to the 16-bit stage and the rest to the 8-bit stage. Example: expIn −4 gives
		// 19. With expOut 3 and expNF 0, delta_exp = 19 − 3 + 0 − 2 = 14, so the 8-bit shift is 19
		// − 14 − 3 + 0 + 0 = 2.
		int delta_exp = 0;
		if(exp_curr > expOut - expNF + 2)
			delta_exp = exp_curr - expOut + expNF - 2;

		// An unsigned output adds 1 to the output shifts below.
		int ofmapUnsignedFactor = (ofmapMant.getUnsigned() ? 1 : 0);

		// Here the tensor sides of both copies use COPY address space addresses, not global bases.
		AddrSpaceApi addrManagerCopy = new AddrSpaceApi(EngCapabilities.EngineType.COPY);

		int base;
		IEngines sdmaEngInput = getEng(0);
		IEngines sdmaEngOutput = getEng(1);
		int loopSize = ifmapMant.getShape().getTotalSize();

		Command command = new Command();

		// Routine command
		int expDelta = 16; //sdspa vaccu is 16 bits
		// expDelta is fixed at 16, so it cancels the −16 in shiftOut.
		if (funcName.equals("Sum") || funcName.equals("Mean")) {
			setEtdName("ReduceSum8VecIn8ScalarOut");
			ReduceSum8VecIn8ScalarOut routine1 = new ReduceSum8VecIn8ScalarOut();
			routine1.set("LOOP_SIZE", loopSize);
			routine1.set("IN_BASE", getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
			routine1.set("OUT_BASE", getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK));
			// The promote settings follow the input's sign: 8 and mode 3 when unsigned, 9 and mode
			// 0 when signed.
			routine1.set("PROMOTE_DELTA_EXP", unsigned ? 8 : 9);
			routine1.set("NORM_FACTOR", normFactor);
			routine1.set("DISABLE_FIRST", nofVectorsSum > 1 ? 1 : 0);
			routine1.set("PROMOTE_MODE_TYPE", unsigned ? 3 : 0);
			routine1.set("OFMAP_MODE_TYPE", ofmapModeType);
			routine1.set("VQUANT_16BIT_SHIFT", delta_exp);
			routine1.set("VQUANT_8BIT_SHIFT", exp_curr - delta_exp - expOut + expNF + ofmapUnsignedFactor);
			// Reduces to expIn + expNF − expOut + the unsigned factor. Example: −4 + 0 − 3 + 0 =
			// −7, which sets QUANT_SHIFT_OUT_POS 0 and QUANT_SHIFT_OUT_NEG 7.
			int shiftOut = expIn + expDelta + expNF - expOut - 16 + ofmapUnsignedFactor;
			// A negative total is split into a separate negative field, so each field stays
			// non-negative.
			routine1.set("QUANT_SHIFT_OUT_POS", Math.max(shiftOut, 0));
			routine1.set("QUANT_SHIFT_OUT_NEG", Math.max(-shiftOut, 0));
			// RELU_THR is 0x7FFF for an unsigned output and 0 for a signed one.
			routine1.set("RELU_THR", ofmapMant.getUnsigned() ? 0x7FFF : 0);
			command.add(RoutineAdapter.getConfigList(routine1));
		}
		else if (funcName.equals("Max")) {
			if (maskCond) {
				TensorDescriptor ifmapSliceForMask = ifmapMant.getSlice(simdIdx - 1, ifmapMant.getDimSize(simdIdx - 1) - 1, 1, 1);
				addNewCommand(VectorGeneratorExe.exec(128, this, ifmapSliceForMask, simdInOrigSize%32));
			}

			ReduceMax routine1 = new ReduceMax();
			routine1.set("LOOP_SIZE", loopSize);
			routine1.set("IN_BASE", getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
			routine1.set("OUT_BASE", getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK));
			routine1.set("OFMAP_SIZE", ofmapMant.getShape().getTotalSize());
			// Unlike the vector path, the Max settings here do not depend on nofVectorsSum. They
			// are fixed at DISABLE_FIRST 1, 0x7fff disabled cycles, 1 enabled cycle, and SIMD_SUM
			// 1.
			routine1.set("DISABLE_FIRST", 1);
			routine1.set("NUM_OF_DIS_CYC", 0x7fff);
			routine1.set("NUM_OF_EN_CYC", 1);
			routine1.set("VARU_SIL_BLOCK", nofVectorsSum);
			routine1.set("VARU_MODE_TYPE", unsigned ? 3 : 0);
			routine1.set("SIMD_SUM", 1);
			command.add(RoutineAdapter.getConfigList(routine1));
		}

		// Input manager
		AguCopy dfmCpIfmap = new AguCopy(ifmapMant, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
		// No per-dimension pattern is set. Only the COPY base address at level 0 is set before the
		// repeats are recomputed.
		base = addrManagerCopy.getAddr(ifmapMant);
		dfmCpIfmap.setAguAddrDimIdx(base, 0);
		dfmCpIfmap.updateTotalRpt();
		command.add(dfmCpIfmap.setGetConfigListParamsAndDefaults(sdmaEngInput));

		// Output manager
		AguCopy dfmCpOfmap = new AguCopy(ofmapMant, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
		// base is reused for the output copy, after the input copy has already consumed its
		// earlier value.
		base = addrManagerCopy.getAddr(ofmapMant);
		dfmCpOfmap.setAguAddrDimIdx(base, 0);
		dfmCpOfmap.updateTotalRpt();
		command.add(dfmCpOfmap.setGetConfigListParamsAndDefaults(sdmaEngOutput));

		// As in the vector builder, any 128 mask command precedes this one and the 0 mask command
		// follows it.
		addNewCommand(command);

		// Mask configuration after the reduce command
		if(maskCond) {
			TensorDescriptor ifmapSliceForMask = ifmapMant.getSlice(simdIdx - 1, ifmapMant.getDimSize(simdIdx - 1) - 1, 1, 1);
			addNewCommand(VectorGeneratorExe.exec(0, this, ifmapSliceForMask, simdInOrigSize%32));
		}
	}


	/**
	 * 32bit to 8bit with scalar output type
	 *
	 */
	private void calcReduceSum32to8ScalarConfiguration() {

		//Payload parameters
		TensorDescriptor ifmapMant = ((EtensorDescriptor)getPortData("input0")).getMant();
		TensorDescriptor ofmapMant = ((EtensorDescriptor)getPortData("output0")).getMant();
		List<Integer> dimsList = getParamData(ReduceSumTdb.dimsList).getIntList();
		int expIn = getParamData(ReduceSumTdb.expIn).getInt();
		int expOut = getParamData(ReduceSumTdb.expOut).getInt();
		int expNF = getParamData(ReduceSumTdb.expNF).getInt();
		int normFactor = getParamData(ReduceSumTdb.normFactor).getInt();
		int nofVectorsSum = getParamData(ReduceSumTdb.nofVectorsSum).getInt();
		int ofmapModeType = CfgServices.getModeType(ofmapMant);

		setEtdName("ReduceSum32to8Scalar");
		// The simd entry is dropped before the shift to 0-based, so raw 0 never becomes −1. This
		// edits the list returned by getIntList in place.
		boolean sumSimd = dimsList.contains(0);
		if (sumSimd)
			dimsList.remove(Integer.valueOf(0));

		//Change dims from the raw dims representation to the shape indexing representation
		for (int i =0; i < dimsList.size(); i++) {
			dimsList.set(i, dimsList.get(i) - 1);
		}

		int ofmapUnsignedFactor = (ofmapMant.getUnsigned() ? 1 : 0);
		// There is no input copy: the input is in L1_SDSPA and the routine reads it at its DSPA
		// address. Engine 0 is therefore the output copy engine.
		IEngines sdmaEngOutput = getEng(0);
		AddrSpaceApi addrManagerCopy = new AddrSpaceApi(EngCapabilities.EngineType.COPY);
		int loopSize = ifmapMant.getShape().getTotalSize();

		// Calc the permutation list for the tiling
		List<Integer> freeDims = Calc.getSeries(0, 1, ifmapMant.getShape().getNumOfDim());
		for (int dim : dimsList) {
			freeDims.remove(Integer.valueOf(dim));
		}
		List<Integer> permuteOrder = new ArrayList<>(dimsList);
		permuteOrder.addAll(freeDims);

		Command command = new Command();

		int delta_exp = 0;
		// The 16-bit shift applies only when expIn exceeds expOut − expNF + 2. In that case expIn
		// + expNF − expOut − 2 is at least 1, capped at 15. Example: expIn 20, expOut 2, expNF 1
		// gives 17, clamped to 15.
		int quantBackOff = 2;
		if(expIn > expOut - expNF + quantBackOff)
			delta_exp = Math.min(15, Math.max(expIn + expNF - expOut - quantBackOff, -15));

		// Routine configuration
		ReduceSum32Vto8Scalar routine1 = new ReduceSum32Vto8Scalar();
		AddrSpaceApi addrManagerDSPA = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
		routine1.set("LOOP_SIZE", loopSize);
		// The routine reads the input straight from the DSPA address space, while it writes to the
		// DFM buffer drained by the output copy.
		routine1.set("IFMAP_BASE", addrManagerDSPA.getAddr(ifmapMant));
		routine1.set("OUT_BASE", getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK));
		routine1.set("OFMAP_MODE_TYPE", ofmapModeType);
		routine1.set("NORM_FACTOR", normFactor);
		routine1.set("DISABLE_FIRST", nofVectorsSum > 1 ? 1 : 0);
		routine1.set("NUM_OF_DIS_CYC", nofVectorsSum - 1);
		if(nofVectorsSum > 1) routine1.set("NUM_OF_EN_CYC", 1);
		else  routine1.set("NUM_OF_EN_CYC", 0x7fff);
		routine1.set("VQUANT_16BIT_SHIFT", delta_exp);
		// The 8-bit stage takes the remainder. Continuing the example: 20 − 15 − 2 + 1 + u = 4 +
		// u, where u is 1 for an unsigned output.
		routine1.set("VQUANT_8BIT_SHIFT", expIn  - delta_exp - expOut + expNF + ofmapUnsignedFactor);
		routine1.set("RELU_THR", ofmapMant.getUnsigned() ? 0x7FFF : 0);
		command.add(RoutineAdapter.getConfigList(routine1));

		// Output manager
		AguCopy dfmCpOfmap = new AguCopy(ofmapMant, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
		// The output copy moves the routine's DFM result to the output tensor at its COPY address.
		int base = addrManagerCopy.getAddr(ofmapMant);
		dfmCpOfmap.setAguAddrDimIdx(base, 0);
		dfmCpOfmap.updateTotalRpt();
		command.add(dfmCpOfmap.setGetConfigListParamsAndDefaults(sdmaEngOutput));

		addNewCommand(command);
	}

	/**
	 * 32bit to 8bit with vector output type
	 *
	 */
	private void calcReduceSum32to8VectorConfiguration() {

		//Payload parameters
		TensorDescriptor ifmapMant = ((EtensorDescriptor)getPortData("input0")).getMant();
		TensorDescriptor ofmapMant = ((EtensorDescriptor)getPortData("output0")).getMant();
		List<Integer> dimsList = getParamData(ReduceSumTdb.dimsList).getIntList();
		int expIn = getParamData(ReduceSumTdb.expIn).getInt();
		int expOut = getParamData(ReduceSumTdb.expOut).getInt();
		int expNF = getParamData(ReduceSumTdb.expNF).getInt();
		int normFactor = getParamData(ReduceSumTdb.normFactor).getInt();
		int nofElementsSum = getParamData(ReduceSumTdb.nofElementsSum).getInt();
		int nofVectorsSum = getParamData(ReduceSumTdb.nofVectorsSum).getInt();
		boolean unsigned = ifmapMant.getUnsigned();
		int ofmapModeType = CfgServices.getModeType(ofmapMant);
		// Unlike the 8-bit vector builder, simdInIdx is converted to 0-based here, so it can index
		// the slices directly.
		int simdIdx = getParamData("simdInIdx").getInt() - 1; //Start index at zero

		setEtdName("ReduceSum32to8Vector");
		boolean sumSimd = dimsList.contains(0);
		if (sumSimd)
			dimsList.remove(Integer.valueOf(0));

		//Change dims from the raw dims representation to the shape indexing representation
		for (int i =0; i < dimsList.size(); i++) {
			dimsList.set(i, dimsList.get(i) - 1);
		}

		int ofmapUnsignedFactor = (ofmapMant.getUnsigned() ? 1 : 0);
		int ifmapUnsignedFactor = (ifmapMant.getUnsigned() ? 1 : 0);
		IEngines sdmaEngOutput = getEng(0);
		AddrSpaceApi addrManagerCopy = new AddrSpaceApi(EngCapabilities.EngineType.COPY);
		// The routine handles the input in four parts, so it loops over a quarter of the input
		// size.
		int loopSize = ifmapMant.getShape().getTotalSize()/4;

		// Calc the permutation list for the tiling
		List<Integer> freeDims = Calc.getSeries(0, 1, ifmapMant.getShape().getNumOfDim());
		for (int dim : dimsList) {
			freeDims.remove(Integer.valueOf(dim));
		}
		List<Integer> permuteOrder = new ArrayList<>(dimsList);
		permuteOrder.addAll(freeDims);

		Command command = new Command();

		ReduceSum32Vto8V routine1 = new ReduceSum32Vto8V();

		// Calculate the tiling of the 4 parts of the ifmap for the sdspa routine and set to the routine
		TensorDescriptor ifmapSlice1 = ifmapMant.getSlice(simdIdx, 0, 4, ifmapMant.getDimSize(simdIdx)/4);
		TensorDescriptor ifmapSlice2 = ifmapMant.getSlice(simdIdx, 1, 4, ifmapMant.getDimSize(simdIdx)/4);
		TensorDescriptor ifmapSlice3 = ifmapMant.getSlice(simdIdx, 2, 4, ifmapMant.getDimSize(simdIdx)/4);
		TensorDescriptor ifmapSlice4 = ifmapMant.getSlice(simdIdx, 3, 4, ifmapMant.getDimSize(simdIdx)/4);
		AddrSpaceApi addrManagerDSPA = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
		// Each slice is taken at offset 0 to 3 along the simd axis, with 4 and a quarter of that
		// axis size as the other arguments. Example: a simd size of 64 gives 16 per slice. Strides
		// and repeats are read from the first slice only, so all four slices are treated as
		// sharing one layout.
		List<Integer> memInc = ifmapSlice1.getMeminc();

		routine1.set("LOOP_SIZE", loopSize);
		// When the simd axis is reduced, OFMAP_SIZE is 0, not the output size.
		routine1.set("OFMAP_SIZE", sumSimd ? 0 : ofmapMant.getShape().getTotalSize());
		routine1.set("IFMAP0_BASE", addrManagerDSPA.getAddr(ifmapSlice1));
		routine1.set("IFMAP1_BASE", addrManagerDSPA.getAddr(ifmapSlice2));
		routine1.set("IFMAP2_BASE", addrManagerDSPA.getAddr(ifmapSlice3));
		routine1.set("IFMAP3_BASE", addrManagerDSPA.getAddr(ifmapSlice4));
		routine1.set("OFMAP_BASE", getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK));
		routine1.set("NORM_FACTOR", normFactor);
		routine1.set("DISABLE_FIRST", nofVectorsSum > 1 ? 1 : 0);
		routine1.set("NUM_OF_DIS_CYC", nofVectorsSum - 1);
		if(nofVectorsSum > 1) routine1.set("NUM_OF_EN_CYC", 1);
		else  routine1.set("NUM_OF_EN_CYC", 0x7fff);
		routine1.set("OFMAP_MODE_TYPE", ofmapModeType);

		// calculating quantization parameters
		int shiftScalar16bit = 0;
		int quantBackOff = 2;
		// The 16-bit shift follows the same rule as the 32-to-8 scalar builder: zero unless expIn
		// exceeds expOut − expNF + 2, then capped at 15.
		if(expIn > expOut - expNF + quantBackOff)
			shiftScalar16bit = Math.min(15, Math.max(expIn + expNF - expOut - quantBackOff, -15));
		// The 8-bit shift also corrects for a sign change between input and output. Example: a
		// signed input and an unsigned output add 1, while the reverse subtracts 1.
		int shiftScalar8bit = expIn  - shiftScalar16bit - expOut + expNF + (ofmapUnsignedFactor - ifmapUnsignedFactor);
		routine1.set("QUANT32_TO_16_SHIFT", Math.max(shiftScalar16bit, 0));
		// Both shifts are set as at least 0.
		routine1.set("QUANT_SHIFT_OUT", Math.max(shiftScalar8bit, 0));

		routine1.set("RELU_THR", ofmapMant.getUnsigned() ? 0x7FFF : 0);

		// Set the needed values of the tiling to properly read the tensor correctly between the 4 parts
		routine1.set("IFMAP_INC_D1", memInc.get(0));
		// Missing higher dims of the slice give zero for increments and repeats. A 1-D slice
		// therefore sets only IFMAP_INC_D1 and IFMAP_RPT_D1.
		routine1.set("IFMAP_INC_D2", ifmapSlice1.getNofDim() > 1 ? memInc.get(1) : 0);
		routine1.set("IFMAP_INC_D3", ifmapSlice1.getNofDim() > 2 ? memInc.get(2) : 0);
		routine1.set("IFMAP_RPT_D1", ifmapSlice1.getDimSize(0));
		routine1.set("IFMAP_RPT_D2", ifmapSlice1.getNofDim() > 1 ? ifmapSlice1.getDimSize(1) : 0);
		command.add(RoutineAdapter.getConfigList(routine1));

		// Output manager
		AguCopy dfmCpOfmap = new AguCopy(ofmapMant, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
		int base = addrManagerCopy.getAddr(ofmapMant);
		dfmCpOfmap.setAguAddrDimIdx(base, 0);
		dfmCpOfmap.updateTotalRpt();
		command.add(dfmCpOfmap.setGetConfigListParamsAndDefaults(sdmaEngOutput));

		addNewCommand(command);
	}


	/**
	 * 8bit to 32bit with 16bit in32 mode reduce sum calculation
	 *
	 */
	private void calcReduceSum8to32Configuration() {

		//Payload parameters
		TensorDescriptor ifmapMant = ((EtensorDescriptor)getPortData("input0")).getMant();
		TensorDescriptor ofmapMant = ((EtensorDescriptor)getPortData("output0")).getMant();
		List<Integer> dimsList = getParamData(ReduceSumTdb.dimsList).getIntList();
		int nofVectorsSum = getParamData(ReduceSumTdb.nofVectorsSum).getInt();
		boolean unsigned = ifmapMant.getUnsigned();
		// Converted to 0-based so it can index the output slices below.
		int simdIdx = getParamData("simdInIdx").getInt() - 1;

		setEtdName("ReduceSum8Vto32V");
		boolean sumSimd = dimsList.contains(0);
		if (sumSimd)
			dimsList.remove(Integer.valueOf(0));

		//Change dims from the raw dims representation to the shape indexing representation
		for (int i =0; i < dimsList.size(); i++) {
			dimsList.set(i, dimsList.get(i) - 1);
		}

		// Engine 0 is the input copy. The output goes to L1_SDSPA through four DSPA addresses, so
		// there is no output copy.
		IEngines sdmaEngInput = getEng(0);
		AddrSpaceApi addrManagerCopy = new AddrSpaceApi(EngCapabilities.EngineType.COPY);
		int loopSize = ifmapMant.getShape().getTotalSize();

		// Calc the permutation list for the tiling
		List<Integer> freeDims = Calc.getSeries(0, 1, ifmapMant.getShape().getNumOfDim());
		for (int dim : dimsList) {
			freeDims.remove(Integer.valueOf(dim));
		}
		List<Integer> permuteOrder = new ArrayList<>(dimsList);
		permuteOrder.addAll(freeDims);

		Command command = new Command();

		ReduceSum8Vto32V routine1 = new ReduceSum8Vto32V();

		// Calculate the tiling of the 4 parts of the ofmap for the sdspa routine
		TensorDescriptor ofmapSlice1 = ofmapMant.getSlice(simdIdx, 0, 4, ofmapMant.getDimSize(simdIdx)/4);
		TensorDescriptor ofmapSlice2 = ofmapMant.getSlice(simdIdx, 1, 4, ofmapMant.getDimSize(simdIdx)/4);
		TensorDescriptor ofmapSlice3 = ofmapMant.getSlice(simdIdx, 2, 4, ofmapMant.getDimSize(simdIdx)/4);
		TensorDescriptor ofmapSlice4 = ofmapMant.getSlice(simdIdx, 3, 4, ofmapMant.getDimSize(simdIdx)/4);

		// The four output slices are cut along the simd axis at offsets 0 to 3, each holding a
		// quarter of that axis. Strides and repeats come from the first slice only.
		List<Integer> memInc = ofmapSlice1.getMeminc();
		AddrSpaceApi addrManagerDSPA = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
		routine1.set("LOOP_SIZE", loopSize);
		// Each of the four output parts holds a quarter of the output, so OFMAP_SIZE is the total
		// divided by 4.
		routine1.set("OFMAP_SIZE", ofmapMant.getShape().getTotalSize()/4);
		routine1.set("IN_BASE", getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
		routine1.set("OUT_BASE1", addrManagerDSPA.getAddr(ofmapSlice1));
		routine1.set("OUT_BASE2", addrManagerDSPA.getAddr(ofmapSlice2));
		routine1.set("OUT_BASE3", addrManagerDSPA.getAddr(ofmapSlice3));
		routine1.set("OUT_BASE4", addrManagerDSPA.getAddr(ofmapSlice4));
		// The summation size and the disable and enable cycle counts follow nofVectorsSum, as in
		// the Max path. Example: 4 gives 3 disabled cycles and 1 enabled cycle.
		routine1.set("SUMMATION_SIZE", nofVectorsSum);
		routine1.set("DISABLE_FIRST", nofVectorsSum > 1 ? 1 : 0);
		routine1.set("NUM_OF_DIS_CYC", nofVectorsSum - 1);
		if(nofVectorsSum > 1) routine1.set("NUM_OF_EN_CYC", 1);
		else  routine1.set("NUM_OF_EN_CYC", 0x7fff);
		routine1.set("PROMOTE_MODE_TYPE", unsigned ? 3 : 0);
		// The promote settings follow the input's sign: 8 and mode 3 when unsigned, 9 and mode 0
		// when signed.
		routine1.set("PROMOTE_DELTA_EXP", unsigned ? 8 : 9);

		// Set the needed values of the tiling to properly equally divide the tensor to 4 parts between output
		routine1.set("OFMAP_INC_D1", memInc.get(0));
		routine1.set("OFMAP_INC_D2", ofmapSlice1.getNofDim() > 1 ? memInc.get(1) : 0);
		routine1.set("OFMAP_INC_D3", ofmapSlice1.getNofDim() > 2 ? memInc.get(2) : 0);
		routine1.set("OFMAP_RPT_D1", ofmapSlice1.getDimSize(0));
		routine1.set("OFMAP_RPT_D2", ofmapSlice1.getNofDim() > 1 ? ofmapSlice1.getDimSize(1) : 0);
		command.add(RoutineAdapter.getConfigList(routine1));

		// Input manager
		AguCopy dfmCpIfmap = new AguCopy(ifmapMant, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);

		// Set the AGU to move between the vector parts of the reduction axis
		for (int i = 0; i < dimsList.size(); i++) {
			// As in the 8-bit vector builder, the reduction dims fill the lowest pattern levels,
			// and the free dims follow in permuteOrder.
			int sumDim = dimsList.get(i);
			dfmCpIfmap.setAguPatternDimIdx(0,  ifmapMant.getMeminc().get(sumDim), ifmapMant.getDimSize(sumDim), i);
		}

		// Set the AGU to move after iterating through the vector parts of the reduction axis
		for (int i = dimsList.size(); i < ifmapMant.getShape().getNumOfDim(); i++) {
			int freeDim = permuteOrder.get(i);
			dfmCpIfmap.setAguPatternDimIdx(0, ifmapMant.getMeminc().get(freeDim), ifmapMant.getDimSize(freeDim), i);
		}

		// Set the base address of the ifmap
		int base = addrManagerCopy.getAddr(ifmapMant);
		// Here the tensor base comes from the COPY address space, not a global base. It is set
		// after the pattern and before the repeats are recomputed.
		dfmCpIfmap.setAguAddrDimIdx(base, 0);
		dfmCpIfmap.updateTotalRpt();
		command.add(dfmCpIfmap.setGetConfigListParamsAndDefaults(sdmaEngInput));

		// The routine and the input copy are queued as one command. No mask command is added on
		// this path.
		addNewCommand(command);
	}
}
