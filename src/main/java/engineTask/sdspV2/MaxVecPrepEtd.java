/*
 * Builds two commands for a max-vector preparation box and returns them as one configuration set.
 * The first configures the MaxVecPrep16BitP0 routine with the base addresses of the max-vector,
 * element and class index inputs and of the class-index and scores-index outputs, and has it write
 * to the ASIP argument address offset by argId0. The second reads SRC_ND_AGU_OFST_1 for two DFM
 * input copies, of the coordinate and squared inputs, from READING_ARGUMENT_FROM_ASIP offset by
 * the same argId0, then configures MaxVecPrep16BitP1. Both commands are appended through
 * addNewCommand in call order.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import asminstruction.CSMAddresses;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.MaxVecPrepTdb;

import engineTask.sdspV2.services.EtdEnginesConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV2.api.sdspa.MaxVecPrep16BitP0;
import routine.sdspV2.api.sdspa.MaxVecPrep16BitP1;
import routine.sdspV2.sdma.AguCopy;

public class MaxVecPrepEtd extends EtdBox {
	public MaxVecPrepEtd(MaxVecPrepTdb tdb) {
		super(tdb);
	}

	/**
	 * Argument slot shared by both phases: the write address set in phase 0 and the read address
	 * set in phase 1 are both offset by it, so the two stay paired.
	 */
	private final int argId0 = 0;

	@Override
	public EtdConfigSet getConfiguration() {
		// Runs first so its command comes before the phase 1 command, whose copies read the
		// argument slot this routine writes.
		calcMaxVecPrepConfiguration0();

		calcMaxVecPrepConfiguration1();

		// Returns every command appended by the two phases, in the order they were added.
		return getFinalEtdConfigList();
	}

	private void calcMaxVecPrepConfiguration0() {
		EtensorDescriptor inMaxElementIndex = getPortData(MaxVecPrepTdb.inMaxElementIndexPort);
		EtensorDescriptor inMaxClassIndex = getPortData(MaxVecPrepTdb.inMaxClassIndexPort);
		EtensorDescriptor inMaxVectorIndex = getPortData(MaxVecPrepTdb.inMaxVectorIndexPort);
		EtensorDescriptor outMaxClassIndex = getPortData(MaxVecPrepTdb.outMaxClassIndexPort);
		EtensorDescriptor outScoresIndex = getPortData(MaxVecPrepTdb.outScoresIndicesPort);

		AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
		setEtdName("calcMaxVecPrepConfigurationTdb");
		MaxVecPrep16BitP0 routine1 = new MaxVecPrep16BitP0();

		// Destination of the routine's argument write; it goes in the low half below, with the
		// high half fixed at 0.
		int asipRegAddress = CSMAddresses.ASIP_TO_ARGUMENT_ADDRESS + argId0;

		Command command = new Command();

		// Each pointer is the address of the tensor element at index {0, 0}, that is, its base in
		// the DSPA address space.
		routine1.set("IN_MAX_INDX0_VEC_PTR", addrManager.getAddr(inMaxVectorIndex.getMant(), new int[] { 0, 0 }));
		routine1.set("IN_ELEMENT_INDX_PTR", addrManager.getAddr(inMaxElementIndex.getMant(), new int[] { 0, 0 }));
		routine1.set("IN_CLASS_INDX0_PTR", addrManager.getAddr(inMaxClassIndex.getMant(), new int[] { 0, 0 }));
		routine1.set("OUT_MAX_CLASS_INDX_PTR", addrManager.getAddr(outMaxClassIndex.getMant(), new int[] { 0, 0 }));
		routine1.set("WRITE_TO_ARGUMENT_PTR_HIGH", 0);
		routine1.set("WRITE_TO_ARGUMENT_PTR_LOW", asipRegAddress);
		routine1.set("OUT_LOGIC_INDX_BASE", addrManager.getAddr(outScoresIndex.getMant(), new int[] { 0, 0 }));

		// then get a consequential list of configs for each command
		command.add(RoutineAdapter.getConfigList(routine1));

		addNewCommand(command);
	}

	private void calcMaxVecPrepConfiguration1() {

		EtensorDescriptor inMaxElementIndex = getPortData(MaxVecPrepTdb.inMaxElementIndexPort);
		EtensorDescriptor inMaxClassIndex = getPortData(MaxVecPrepTdb.inMaxClassIndexPort);
		EtensorDescriptor inSQR = getPortData(MaxVecPrepTdb.inSQRPort);
		EtensorDescriptor inMaxVectorIndex = getPortData(MaxVecPrepTdb.inMaxVectorIndexPort);
		EtensorDescriptor inCordinate = getPortData(MaxVecPrepTdb.inCordinatePort);
		EtensorDescriptor outMaxCordinate = getPortData(MaxVecPrepTdb.outMaxCordinatePort);
		EtensorDescriptor outMaxSQR = getPortData(MaxVecPrepTdb.outMaxSQRPort);

		AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
		setEtdName("calcMaxVecPrepConfigurationTdb");
		MaxVecPrep16BitP1 routine1 = new MaxVecPrep16BitP1();

		// Engine 0 carries the coordinate input and engine 1 the squared input; their DFM source
		// addresses become the routine's offset bases.
		IEngines dfmSrcEngInCord = getEng(0);
		IEngines dfmSrcEngSqr = getEng(1);

		Command command = new Command();

		routine1.set("IN_MAX_INDX0_VEC_BASE", addrManager.getAddr(inMaxVectorIndex.getMant(), new int[] { 0, 0 }));
		routine1.set("IN_ELEMENT_INDX_BASE", addrManager.getAddr(inMaxElementIndex.getMant(), new int[] { 0, 0 }));
		routine1.set("IN_CLASS_INDX0_BASE", addrManager.getAddr(inMaxClassIndex.getMant(), new int[] { 0, 0 }));

		routine1.set("MAX_ELEMENT_OFFSET_BASE", getDfmAddr(dfmSrcEngInCord, EngCapabilities.CopyType.DFM_SRC));
		routine1.set("MAX_SQR_OFFSET_BASE", getDfmAddr(dfmSrcEngSqr, EngCapabilities.CopyType.DFM_SRC));

		routine1.set("OUT_MAX_CORDINATE_VEC_BASE", addrManager.getAddr(outMaxCordinate.getMant(), new int[] { 0, 0 }));
		routine1.set("OUT_SQR_PTR", addrManager.getAddr(outMaxSQR.getMant(), new int[] { 0, 0 }));

		// The routine receives the memory increment of dimension 1 of the output coordinate tensor
		// as its output coordinate step.
		int outCordInc = outMaxCordinate.mant.meminc.get(1);
		routine1.set("OUT_CODINATE_INC", outCordInc);

		// Copies only a slice starting at index 0 in dimension 0; the source offset is supplied at
		// run time through the argument override below.
		TensorDescriptor slice0 = inCordinate.getSlice(0, 0, 1, 1).getMant();
		// then insert a copy operation per input port
		Map<String, AguCopy> cpIn0 = EtdEnginesConfig.GetDfmIn(this, dfmSrcEngInCord, slice0);
		// GetDfmIn returns two copies by key: AGU source into the DFM source memory, then DFM
		// source out to the AGU sink.
		AguCopy in0DfmCp0 = cpIn0.get("AGU_SRC_2_DFM_SRC");
		AguCopy in0DfmCp1 = cpIn0.get("DFM_SRC_2_AGU_SNK");
		ConfigList cfgList0 = in0DfmCp0.setGetConfigListParamsAndDefaults(dfmSrcEngInCord);
		List<Tuple2<String, Integer>> argMapList0 = new ArrayList<>();
		// set DFM source AGU access to get from argument from ASIP
		argMapList0.add(new Tuple2<String, Integer>("SRC_ND_AGU_OFST_1",
				CSMAddresses.READING_ARGUMENT_FROM_ASIP + argId0));
		// Replaces SRC_ND_AGU_OFST_1 in the source copy's config list with the ASIP argument read
		// address, so the offset comes from the slot phase 0 writes.
		cfgList0 = RoutineAdapter.getConfigList(cfgList0, argMapList0);
		command.add(cfgList0);
		command.add(in0DfmCp1.setGetConfigListParamsDfm(dfmSrcEngInCord));

		// Same copy pair and argument override as the coordinate input, for the squared input on
		// engine 1.
		TensorDescriptor slice1 = inSQR.getSlice(0, 0, 1, 1).getMant();
		// then insert a copy operation per input port
		Map<String, AguCopy> cpIn1 = EtdEnginesConfig.GetDfmIn(this, dfmSrcEngSqr, slice1);
		AguCopy in1DfmCp0 = cpIn1.get("AGU_SRC_2_DFM_SRC");
		AguCopy in1DfmCp1 = cpIn1.get("DFM_SRC_2_AGU_SNK");
		ConfigList cfgList1 = in1DfmCp0.setGetConfigListParamsAndDefaults(dfmSrcEngSqr);
		List<Tuple2<String, Integer>> argMapList1 = new ArrayList<>();
		// set DFM source AGU access to get from argument from ASIP
		argMapList1.add(new Tuple2<String, Integer>("SRC_ND_AGU_OFST_1",
				CSMAddresses.READING_ARGUMENT_FROM_ASIP + argId0));
		cfgList1 = RoutineAdapter.getConfigList(cfgList1, argMapList1);
		command.add(cfgList1);
		command.add(in1DfmCp1.setGetConfigListParamsDfm(dfmSrcEngSqr));

		// The routine config is added after both copy pairs in the same command.
		command.add(RoutineAdapter.getConfigList(routine1));
		addNewCommand(command);
	}

}
