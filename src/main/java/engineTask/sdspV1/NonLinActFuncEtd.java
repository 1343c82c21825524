/*
 * Builds the engine-task configuration for a lookup-based nonlinear activation on the DSPA engine.
 * getConfiguration reads the input, LUT and output tensor ports and the function-type parameter,
 * then picks one of three builders by function type and input mantissa width. Each builder fills
 * routine registers from exponent parameters and memory addresses and appends them to a Command,
 * together with any SDMA copy setups. It then hands the Command to addNewCommand, and
 * getConfiguration returns the accumulated list. In every builder, engine 1 carries input copies
 * and engine 0 carries output copies.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdConfigSet;
import cfgModel.SizeConstrainEtdBox;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.NonLinActFuncTdb;
import dsp.etdmodel.boxes.SizeConstrainsTdb;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.Abs8bits;
import routine.sdspV1.api.sdspa.NonlinInOut16;
import routine.sdspV1.api.sdspa.NonlinInOut8;
import routine.sdspV1.sdma.AguCopy;
import routine.sdspV1.sdma.DataManip;

public class NonLinActFuncEtd extends SizeConstrainEtdBox {

	public NonLinActFuncEtd(SizeConstrainsTdb tdb) {
		super(tdb, 1);
	}


	@Override
	public EtdConfigSet getConfiguration(){
		
		EtensorDescriptor ifmap = (EtensorDescriptor) getPortData(getInPortName(0));
		EtensorDescriptor lut = (EtensorDescriptor)getPortData(NonLinActFuncTdb.lutPort);
		EtensorDescriptor ofmap = (EtensorDescriptor)getPortData(getOutPortName());
		
		String nonLinType = getParamData(NonLinActFuncTdb.nonLinType).getString();
		
		// Function names split three ways: table-driven functions use the 8-bit exclusive routine
		// only for 8-bit mantissas, the Exp variants always take the 16-bit path, and Abs uses its
		// own 8-bit routine that needs no LUT.
		switch (nonLinType) {
			case "Sigmoid":
			case "Tanh":
			case "Swish":
			case "HardSwish":
			case "Sqrt":
			case "Rsqrt":
			case "HardSigmoid":
			case "Gelu":
			case "Prelu":
			case "Sin":
			case "Cos":
				if (ifmap.getMant().getBits() == 8) {// 8bit Nlu-Exclusive Routine
					getNlu8BitIO(ifmap, lut, ofmap);
				} else { // Nlu-as-Lut Routine
					getNlu16BitIO(ifmap, lut, ofmap);
				}
				break;
			case "Exp":
			case "Exp2Lut":
				// Exp and Exp2Lut use the same routine for both 8 and 16 bit ifmap.
				getNlu16BitIO(ifmap, lut, ofmap); // No 8bit Nlu-Exclusive Routine
				break;
			case "Abs":
				// Abs has a specific Exclusive Routine for 8-bit input
				if (ifmap.getMant().getBits() == 8) { // 8bit Nlu-Exclusive Routine
					getAbs8BitIO(ifmap, ofmap);
				} else { // Nlu-as-Lut Routine
					getNlu16BitIO(ifmap, lut, ofmap);
				}
				break;
			default:
				// With assertions disabled, an unknown name falls through and no command is added
				// here, so the returned list holds only what earlier calls built.
				assert(false) :  "FuncName not configured correctly";
				break;
		}
		return getFinalEtdConfigList();
	}


	@SuppressWarnings("static-access")
	public void getNlu16BitIO(EtensorDescriptor ifmap, EtensorDescriptor lut, EtensorDescriptor ofmap) {
		setEtdName("NonLinActFuncTdb");
		NonlinInOut16 routine = new NonlinInOut16();

		IEngines sdmaEngInput = getEng(1);
		IEngines sdmaEngOutput = getEng(0);

		TensorDescriptor ifmapMantPort = ifmap.getMant();
		TensorDescriptor ofmapMantPort = ofmap.getMant();

		//Param IO
		int outputExp = getParamData("outputExp").getInt();
		int outLutExp = getParamData("outLutExp").getInt();
		int inLutExp = getParamData("inLutExp").getInt();
		int inputExp = getParamData("inputExp").getInt();
		// The element mask is read here but only used when the input is in L2.
		int inCopyElementMask = getParamData("mask").getInt();

		Command command = new Command();

		AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

		// L2 placement decides both the base address and the increment chosen below for each side.
		boolean isInL2cond = (ifmapMantPort.getMemBankName().equals(MemBankNames.L2)) ? true : false;
		boolean isOutL2cond = (ofmapMantPort.getMemBankName().equals(MemBankNames.L2)) ? true : false;

		routine.set("MODE_TYPE", 1);
		routine.set("LUT_BASE", addrManagerSdspa.getAddr(lut.getMant()));
		routine.set("LOOP_SIZE", ifmapMantPort.getShape().getTotalSize());
		routine.set("IN_VEC_BASE", isInL2cond?getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC).intValue():addrManagerSdspa.getAddr(ifmapMantPort));
		routine.set("OUT_VEC_BASE", isOutL2cond?getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK).intValue():addrManagerSdspa.getAddr(ofmapMantPort));
		// An L2 tensor is reached through its DFM port address, so its increment is 0 and the
		// routine keeps using the same address. A tensor outside L2 is walked one element per loop
		// step.
		routine.set("INPUT_INC", isInL2cond?0:1);
		routine.set("OUTPUT_INC", isOutL2cond?0:1);
		// Each exponent gap is split into a non-negative left and right shift, so at most one of
		// each pair is nonzero. For example, inputExp 5 and inLutExp 3 give POS 2 and NEG 0, and
		// swapping the two values gives POS 0 and NEG 2.
		routine.set("DELTA_SHIFT_IN_ML_POS",Math.max(inputExp - inLutExp, 0));
		routine.set("DELTA_SHIFT_IN_ML_NEG",Math.max(inLutExp - inputExp, 0));
		routine.set("DELTA_SHIFT_OUT_ML_POS",Math.max(outLutExp - outputExp, 0));
		routine.set("DELTA_SHIFT_OUT_ML_NEG",Math.max(outputExp - outLutExp, 0));
		
		
		// Routine registers go into the command first, ahead of any copy setups.
		command.add(RoutineAdapter.getConfigList(routine));

		// Copy input to L1 if needed
		if (isInL2cond) {
			// The copy and the data-manipulation step below are both configured on this same
			// fixed-up descriptor.
			TensorDescriptor ifmapMant = AguCopy.fixDriverPattern(ifmapMantPort);
			
			AguCopy dfmCpIfmap = new AguCopy(ifmapMant,
						SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
			dfmCpIfmap.SetAgu(ifmapMant, false);
			command.add(dfmCpIfmap.setGetConfigListParamsAndDefaults(sdmaEngInput));

			
			// Expand the element mask to a byte mask over 32 bytes
			assert (inCopyElementMask == 0
					|| inCopyElementMask == 0x00FF
					|| inCopyElementMask == 0xFF00
					|| inCopyElementMask == 0xFFFF) : "Given Element Mask Value isn't supported. Only Byte mask supported";
			// Each of the 32 bits selects one byte. 0x55555555 sets every even bit and 0xAAAAAAAA
			// every odd bit, so the low-byte and high-byte element masks keep alternate bytes;
			// 0xFFFF keeps all bytes and 0 keeps none.
			int ByteMask_32Bytes = 0x00000000;
			if (inCopyElementMask == 0x00FF) {
				ByteMask_32Bytes = 0x55555555;
			} else if (inCopyElementMask == 0xFF00) {
				ByteMask_32Bytes = 0xAAAAAAAA;
			} else if (inCopyElementMask == 0xFFFF) {
				ByteMask_32Bytes = 0xFFFFFFFF;
			}
			DataManip dataManip = new DataManip(ifmapMant);
			dataManip.setDataManipMask(ByteMask_32Bytes);
			command.add(dataManip.setGetConfigListParams(sdmaEngInput));	
		}

		// Copy output back to L2 if needed
		if (isOutL2cond) {
			TensorDescriptor ofmapMant = AguCopy.fixDriverPattern(ofmapMantPort);
			
			AguCopy dfmCpOfmap = new AguCopy(ofmapMant,
					SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
			dfmCpOfmap.SetAgu(ofmapMant, false);
			
			command.add(dfmCpOfmap.setGetConfigListParamsAndDefaults(sdmaEngOutput));
		}
		addNewCommand(command);
	}

	@SuppressWarnings("static-access")
	public void getNlu8BitIO(EtensorDescriptor ifmap, EtensorDescriptor lut, EtensorDescriptor ofmap)  {
		setEtdName("NonLinActFuncTdb");
		NonlinInOut8 routine = new NonlinInOut8();

		IEngines sdmaEngInput = getEng(1);
		IEngines sdmaEngOutput = getEng(0);

		int outputExp = getParamData("outputExp").getInt();
		int outLutExp = getParamData("outLutExp").getInt();
		int inLutExp = getParamData("inLutExp").getInt();
		int inputExp = getParamData("inputExp").getInt();
		Boolean isOfmapUnsigned = getParamData("isOfmapUnsigned").getBoolean();

		Command command = new Command();

		AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

		// An unsigned output takes one more bit of shift. For example, outputExp 7 and outLutExp 4
		// give dexpOut 2 when unsigned, sent as OUTPUT_DEXP -2, or dexpOut 3 and OUTPUT_DEXP -3
		// when signed.
		int dexpOut = outputExp - outLutExp - (isOfmapUnsigned?1:0);
		
		routine.set("INPUT_BASE", getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
		// Unlike the 16-bit routine, this one receives the input exponent gap as a single signed
		// value rather than split into two shifts.
		routine.set("INPUT_DEXP", inputExp - inLutExp);
		routine.set("LOOP_SIZE", ifmap.getMant().getShape().getTotalSize());
		routine.set("LUT_BASE", addrManagerSdspa.getAddr(lut.getMant()));
		routine.set("LUT_INC", 1);
		routine.set("OUTPUT_BASE", getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK));
		routine.set("OUTPUT_DEXP", -dexpOut);
		// Unsigned output selects mode 3 and a nonzero RELU threshold; signed output leaves both
		// at 0.
		routine.set("OFMAP_MODE", isOfmapUnsigned?3:0);
		routine.set("RELU_THR",isOfmapUnsigned?0x7FFF:0);
		routine.set("IFMAP_MODE_TYPE", ifmap.getMant().getModeType());
		
		int expDelta =  0; 
		
		// Mode type 3 reduces the accumulator output shift by one
		if (ifmap.getMant().getModeType()== 3) {
			expDelta = 1;
		}
		
		// The shift is 16, or 15 when the input mantissa mode type is 3.
		routine.set("VACCU_ML_OUT", 16-expDelta);
		
		command.add(RoutineAdapter.getConfigList(routine));

		TensorDescriptor ifmapMantPort = ifmap.getMant();
		TensorDescriptor ifmapMant = AguCopy.fixDriverPattern(ifmapMantPort);
		
		AguCopy dfmCpIfmap = new AguCopy(ifmapMant,
				SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
		dfmCpIfmap.SetAgu(ifmapMant, false);
		command.add(dfmCpIfmap.setGetConfigListParamsAndDefaults(sdmaEngInput));

		
		TensorDescriptor ofmapMantPort = ofmap.getMant();
		TensorDescriptor ofmapMant = AguCopy.fixDriverPattern(ofmapMantPort);
		
		AguCopy dfmCpOfmap = new AguCopy(ofmapMant,
				SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
		dfmCpOfmap.SetAgu(ofmapMant, false);
		
		command.add(dfmCpOfmap.setGetConfigListParamsAndDefaults(sdmaEngOutput));
		

		addNewCommand(command);
	}

	@SuppressWarnings("static-access")
	public void getAbs8BitIO(EtensorDescriptor ifmap, EtensorDescriptor ofmap) {
		setEtdName("NonLinActFuncTdb");
		Abs8bits routine = new Abs8bits();

		IEngines sdmaEngInput = getEng(1);
		IEngines sdmaEngOutput = getEng(0);

		Command command = new Command();

		routine.set("INPUT_BASE", getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
		routine.set("LOOP_SIZE", ifmap.getMant().getShape().getTotalSize());
		routine.set("OUTPUT_BASE", getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK));
		routine.set("IFMAP_MODE_TYPE", ifmap.getMant().getModeType());
		routine.set("OFMAP_MODE_TYPE", ofmap.getMant().getModeType());
		// Shift amounts follow signedness: the accumulator shift is 15 for unsigned input and 16
		// otherwise, and the quantizer shift is 1 for unsigned output and 0 otherwise.
		routine.set("VACCU_SHIFT", ifmap.getMant().getUnsigned()?15:16);
		routine.set("VQUANT_SHIFT", ofmap.getMant().getUnsigned()?1:0);

		command.add(RoutineAdapter.getConfigList(routine));

		TensorDescriptor ifmapMantPort = ifmap.getMant();
		TensorDescriptor ifmapMant = AguCopy.fixDriverPattern(ifmapMantPort);
		
		AguCopy dfmCpIfmap = new AguCopy(ifmapMant,
				SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
		dfmCpIfmap.SetAgu(ifmapMant, false);
		command.add(dfmCpIfmap.setGetConfigListParamsAndDefaults(sdmaEngInput));

		
		TensorDescriptor ofmapMantPort = ofmap.getMant();
		TensorDescriptor ofmapMant = AguCopy.fixDriverPattern(ofmapMantPort);
		
		AguCopy dfmCpOfmap = new AguCopy(ofmapMant,
				SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
		dfmCpOfmap.SetAgu(ofmapMant, false);
		
		command.add(dfmCpOfmap.setGetConfigListParamsAndDefaults(sdmaEngOutput));

		addNewCommand(command);
	}

}
