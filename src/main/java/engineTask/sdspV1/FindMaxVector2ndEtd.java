/*
 * Builds one command that configures the 16-bit-index find-max-vector routine on the DSPA engine
 * for a second pass. It reads tensor shapes from the box's ports and writes each routine field by
 * name. Every pointer is a direct DSPA address from AddrSpaceApi. The code branches only on the
 * class count and on the unitType parameter. getConfiguration must queue the command through
 * addNewCommand before it calls getFinalEtdConfigList.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.etdmodel.boxes.FindMaxVector2ndTdb;

import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.FindMaxVector16BitIdx;

public class FindMaxVector2ndEtd extends EtdBox {

	public FindMaxVector2ndEtd(FindMaxVector2ndTdb tdb) {
		super(tdb);
	}

	@Override
	public EtdConfigSet getConfiguration() {
		calcFindMaxVectorConfiguration();
		return getFinalEtdConfigList();
	}

	private void calcFindMaxVectorConfiguration() {

		// get boxes input tensors data
		EtensorDescriptor inScore = (EtensorDescriptor) getPortData(FindMaxVector2ndTdb.inScoresPort);
		EtensorDescriptor inIouCond = (EtensorDescriptor) getPortData(FindMaxVector2ndTdb.inIOUConditionPort);
		EtensorDescriptor outMaxVector = (EtensorDescriptor) getPortData(FindMaxVector2ndTdb.outMaxVectorPort);
		EtensorDescriptor outMaxClassIndex = (EtensorDescriptor) getPortData(
				FindMaxVector2ndTdb.outMaxClassIndexPort);
		Map<String, Param> param = getParams();
		Param unitType = param.get("unitType");

		setEtdName("FindMaxVector2ndTdb");
		AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

		FindMaxVector16BitIdx routine = new FindMaxVector16BitIdx();
		Command command = new Command();

		// Dimension 0 of the score tensor is taken as the class count and dimension 1 as the
		// number of box vectors; their product is the loop length.
		int numOfClasses = inScore.getMant().shape.getDimSizes(0);
		int numOfBoxesVectors = inScore.getMant().shape.getDimSizes(1);
		int outIndexIncParam = outMaxClassIndex.getMant().shape.getDimSizes(0);

		int loopSize = numOfClasses * numOfBoxesVectors;
		// The loop count is split into a low field (bits 0–14) and a high field (bits 15–30): e.g.
		// 3 classes × 20000 boxes = 60000 gives high 1 and low 27232.
		int loopSizeHigh = (loopSize & 0x7FFF8000) >> 15;
		int loopSizeLow = loopSize & 0x00007FFF;

		routine.set("LOOP_SIZE_HIGH", loopSizeHigh);
		routine.set("LOOP_SIZE_LOW", loopSizeLow);
		routine.set("IN_VEC_SCORES_VALUES_PTR", addrManager.getAddr(inScore.getMant(), 0, 0));
		routine.set("FILTERED_SCORES_OUT_VEC_PTR", addrManager.getAddr(outMaxVector.getMant(), 0, 0));
		routine.set("IN_VEC_IOU_CONDITION_PTR", addrManager.getAddr(inIouCond.getMant(), 0, 0));
		routine.set("OUT_VEC_MAX_PTR", addrManager.getAddr(outMaxVector.getMant(), 0, 0));
		// The two index outputs are the class-index tensor's addresses at (0,0) and (1,0), and
		// OUT_INDEX_INC below is that tensor's dimension-0 size.
		routine.set("OUT_VEC_MAX_INDX0_PTR", addrManager.getAddr(outMaxClassIndex.getMant(), 0, 0));
		routine.set("OUT_VEC_MAX_INDX1_PTR", addrManager.getAddr(outMaxClassIndex.getMant(), 1, 0));
		routine.set("NUM_OF_EN_CYC_PTR", 1);
		routine.set("ACTUAL_NUM_OF_RES", 1);
		routine.set("FIND_MAX_VEC_1ST_OR_2SD", 0);
		// N classes give N−1 disable cycles and SCMU_DIS_FIRST 1, e.g. 4 classes → 3 and 1; a
		// single class gives 0 and 0.
		routine.set("NUM_OF_DIS_CYC_PTR", numOfClasses - 1);
		if (numOfClasses == 1) {
			routine.set("SCMU_DIS_FIRST", 0);
		} else {
			routine.set("SCMU_DIS_FIRST", 1);
		}

		routine.set("VARU_SIL_BLOCK_MODE", numOfClasses);

		routine.set("IN_VEC_SCORES_INC", 1);
		routine.set("IN_IOU_VEC_INC", 0);
		routine.set("OUT_INDEX_INC", outIndexIncParam);
		routine.set("VARU_MODE_TYPE", 3);

		// The unitType parameter must be present in the params; "init" enables one IoU condition
		// and sets the command's splitValue to 1, and any other value writes 65535 enables and
		// leaves splitValue as Command sets it.
		if (unitType.val.equals("init")) {
			routine.set("IN_IOU_CONDITION_VEC_NUM_OF_ENABLES", 1);
			command.splitValue = 1;
		} else {
			routine.set("IN_IOU_CONDITION_VEC_NUM_OF_ENABLES", 65535);
		}
		routine.set("IN_CLASS_INDEX_ARGUMENT", 0);
		routine.set("IN_CLASS_INDEX_ARGUMENT", 0);

		command.add(RoutineAdapter.getConfigList(routine));
		addNewCommand(command);

	}

}
