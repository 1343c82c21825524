/*
 * Configures the first find-max-vector pass, where scores and IoU conditions are streamed in
 * through DFM source engines and filtered scores go out through a DFM sink. The code queues three
 * commands in order: two that load runtime arguments from the class-index input, then a main
 * command. The main command holds the routine fields followed by three AguCopy configurations for
 * engines 0, 2 and 1. In any unitType other than "init", the score and filtered-score tensors are
 * cut to a single column. Some routine and AGU fields are then bound to the runtime arguments
 * instead of fixed values.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.FindMaxVectorTdb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.FindMaxVector16BitIdx;
import routine.sdspV1.sdma.AguCopy;

public class FindMaxVectorEtd extends EtdBox {

	public FindMaxVectorEtd(FindMaxVectorTdb tdb) {
		super(tdb);
	}

	/**
	 * Argument ids shared by the set-argument commands and the argument maps below: id 0 is loaded
	 * with the box count and id 1 with the class-index tensor's dimension-0 size.
	 */
	final private int argId0 = 0;
	final private int argId1 = 1;

	@Override
	public EtdConfigSet getConfiguration() {
		calcFindMaxVectorConfiguration();
		return getFinalEtdConfigList();
	}

	private void calcFindMaxVectorConfiguration() {

		// get boxes input tensors data
		EtensorDescriptor inScore = (EtensorDescriptor) getPortData(FindMaxVectorTdb.inScoresPort);
		EtensorDescriptor inIouCond = (EtensorDescriptor) getPortData(FindMaxVectorTdb.inIOUConditionPort);
		EtensorDescriptor outMaxVector = (EtensorDescriptor) getPortData(FindMaxVectorTdb.outMaxVectorPort);
		EtensorDescriptor outMaxClassIndex = (EtensorDescriptor) getPortData(FindMaxVectorTdb.outMaxClassIndexPort);
		EtensorDescriptor outFilteredScore = (EtensorDescriptor) getPortData(FindMaxVectorTdb.outFilteredScoredPort);
		EtensorDescriptor inClassIndex = (EtensorDescriptor) getPortData(FindMaxVectorTdb.inClassIndxPort);
		AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
		Map<String, Param> param = getParams();
		Param unitType = param.get("unitType");

		int numOfBoxesVectors = inScore.getMant().shape.getDimSizes(0);
		int outMaxVecIndexInc = outMaxClassIndex.getMant().shape.getDimSizes(0);

		// Outside "init" only column 0 is processed: both score tensors become views of shape
		// (boxes, 1) starting at (0,0) with step 1 in each dimension.
		boolean init = true;
		if (!unitType.val.equals("init")) {
			init = false;

			// update score to slice with width of 1
			Shape offset0 = Shape.of(0, 0);
			Shape inc = Shape.of(1, 1);
			Shape size = Shape.of(numOfBoxesVectors, 1);
			TensorDescriptor slice = inScore.mant.getSlice(offset0, inc, size);
			inScore = new EtensorDescriptor(slice);
			slice = outFilteredScore.mant.getSlice(offset0, inc, size);
			outFilteredScore = new EtensorDescriptor(slice);
		}

		// Set arguments
		addNewCommand(ExecSetArgumentRoutine.exec(argId0, numOfBoxesVectors,
				addrManager.getAddr(inClassIndex.getMant(), 0, 0), this, init));
		// Both set-argument commands are queued before the main command, so the arguments exist
		// when it runs; each takes the class-index input's first address and the init flag.
		addNewCommand(ExecSetArgumentRoutine.exec(argId1, outMaxVecIndexInc,
				addrManager.getAddr(inClassIndex.getMant(), 0, 0), this, init));

		// Engine slots 0, 1 and 2 serve the score source, the filtered-score sink and the IoU
		// source. The routine pointers below and the AguCopy configs must use the same slot for
		// each stream.
		IEngines dfmSrcEngInScore = getEng(0);
		IEngines dfmSnkEng = getEng(1);
		IEngines dfmSrcEngIouCond = getEng(2);

		FindMaxVector16BitIdx routine = new FindMaxVector16BitIdx();
		Command command = new Command();

		// The class count is read after the optional slice, so outside "init" it comes from the
		// sliced shape.
		int numOfClasses = inScore.getMant().shape.getDimSizes(1);
		int outIndexIncParam = outMaxClassIndex.getMant().shape.getDimSizes(0);

		int loopSize = numOfClasses * numOfBoxesVectors;

		routine.set("LOOP_SIZE_HIGH", (loopSize & 0x7FFF8000) >> 15);
		routine.set("LOOP_SIZE_LOW", loopSize & 0x00007FFF);
		routine.set("IN_VEC_SCORES_VALUES_PTR", getDfmAddr(dfmSrcEngInScore, EngCapabilities.CopyType.DFM_SRC));
		routine.set("IN_VEC_IOU_CONDITION_PTR", getDfmAddr(dfmSrcEngIouCond, EngCapabilities.CopyType.DFM_SRC));
		routine.set("FILTERED_SCORES_OUT_VEC_PTR", getDfmAddr(dfmSnkEng, EngCapabilities.CopyType.DFM_SNK));
		routine.set("OUT_VEC_MAX_PTR", addrManager.getAddr(outMaxVector.getMant(), 0, 0));
		routine.set("OUT_VEC_MAX_INDX0_PTR", addrManager.getAddr(outMaxClassIndex.getMant(), 0, 0));
		routine.set("OUT_VEC_MAX_INDX1_PTR", addrManager.getAddr(outMaxClassIndex.getMant(), 1, 0));
		routine.set("ACTUAL_NUM_OF_RES", numOfClasses);
		routine.set("FIND_MAX_VEC_1ST_OR_2SD", 0xFFFF);
		// With several box vectors, e.g. 5, the routine gets 4 disable cycles, 1 enable cycle and
		// SCMU_DIS_FIRST 1. A single vector instead gets 0x7FFF disable cycles and SCMU_DIS_FIRST
		// 0. Its enable cycles are the whole loop in "init" and 1 otherwise.
		if (numOfBoxesVectors > 1) {
			routine.set("NUM_OF_DIS_CYC_PTR", numOfBoxesVectors - 1);
			routine.set("NUM_OF_EN_CYC_PTR", 1);
			routine.set("SCMU_DIS_FIRST", 1);
		} else {
			routine.set("NUM_OF_DIS_CYC_PTR", 0x7FFF);
			if (unitType.val.equals("init")) {
				routine.set("NUM_OF_EN_CYC_PTR", loopSize);
			} else
				routine.set("NUM_OF_EN_CYC_PTR", 1);

			routine.set("SCMU_DIS_FIRST", 0);
		}
		routine.set("VARU_SIL_BLOCK_MODE", numOfBoxesVectors);
		routine.set("IN_VEC_SCORES_INC", 0);
		routine.set("OUT_INDEX_INC", outIndexIncParam);
		routine.set("VARU_MODE_TYPE", 3);
		routine.set("IN_IOU_VEC_INC", 0);

		List<Tuple2<String, Integer>> argMapList = new ArrayList<>();
		// "init" allows one IoU enable and sets splitValue to 1. Other modes allow loopSize
		// enables and list IN_CLASS_INDEX_ARGUMENT under argument id 1; the written 0 is only its
		// default.
		if (unitType.val.equals("init")) {
			routine.set("IN_IOU_CONDITION_VEC_NUM_OF_ENABLES", 1);

			routine.set("IN_CLASS_INDEX_ARGUMENT", 0);
			routine.set("IN_CLASS_INDEX_ARGUMENT", 0);
			command.splitValue = 1;
		} else {
			routine.set("IN_IOU_CONDITION_VEC_NUM_OF_ENABLES", loopSize);
			argMapList.add(new Tuple2<>("IN_CLASS_INDEX_ARGUMENT", argId1));
			routine.set("IN_CLASS_INDEX_ARGUMENT", 0);
		}
		command.add(RoutineAdapter.getConfigList(routine, argMapList));

		// Copy in score
		AguCopy dfmCpSrcInScore = new AguCopy(inScore.getMant(), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
		// Each copy is configured for the engine whose DFM address the routine received above, so
		// the AGU and the routine agree on the stream.
		dfmCpSrcInScore.SetAgu(inScore.getMant());
		ConfigList cfgList = dfmCpSrcInScore.setGetConfigListParamsAndDefaults(dfmSrcEngInScore);
		// Outside "init" the source base's low field is mapped to argument 0 instead of keeping
		// the computed value.
		if (!unitType.val.equals("init")) {
			List<Tuple2<String, Integer>> argMapList0 = new ArrayList<>();
			argMapList0.add(new Tuple2<>("SRC_ND_AGU_BASE_1_LOW", 0));
			cfgList = RoutineAdapter.getConfigList(cfgList, argMapList0);
		}
		command.add(cfgList);

		// Copy in_ious
		AguCopy dfmCpSrcIouCond = new AguCopy(inIouCond.getMant(), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
		dfmCpSrcIouCond.SetAgu(inIouCond.getMant());
		ConfigList cfgListIouCond = dfmCpSrcIouCond.setGetConfigListParamsAndDefaults(dfmSrcEngIouCond);
		command.add(cfgListIouCond);

		// Copy out filtered scores
		AguCopy dfmCpSnk = new AguCopy(outFilteredScore.getMant(), SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
		// The sink copy writes the filtered scores, which may be the one-column view made above.
		dfmCpSnk.SetAgu(outFilteredScore.getMant());
		cfgList = dfmCpSnk.setGetConfigListParamsAndDefaults(dfmSnkEng);
		// As with the score source, the sink base's low field is tied to argument 0 outside
		// "init".
		if (!unitType.val.equals("init")) {
			List<Tuple2<String, Integer>> argMapList0 = new ArrayList<>();
			argMapList0.add(new Tuple2<>("SNK_ND_AGU_BASE_1_LOW", 0));
			cfgList = RoutineAdapter.getConfigList(cfgList, argMapList0);
		}
		command.add(cfgList);

		setEtdName("FindMaxVectorTdb");
		addNewCommand(command);

	}

}
