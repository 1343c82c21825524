/*
 * Configures a one-dimensional gather on the DSPA engine. An index stream arrives through engine
 * 1's DFM source, elements are picked from the input slice, and results leave through engine 0's
 * DFM sink. The gather is set up as a Gather routine for 8-bit input or through GatherNewDriver
 * for 16-bit input; any other width adds only the two copy configs. Everything goes into one
 * Command, and the collected config set is returned.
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

import drivers.sdspV1.sdspa.GatherNewDriver;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.Gather1DTdb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.Gather;
import routine.sdspV1.sdma.AguCopy;

public class Gather1DEtd extends EtdBox {

	public Gather1DEtd(Gather1DTdb tdb) {
		super(tdb);
	}

	@Override
	public EtdConfigSet getConfiguration() {
		EtensorDescriptor ifmap = (EtensorDescriptor) getPortData("inputSlice");
		EtensorDescriptor ofmap = (EtensorDescriptor) getPortData("output");
		EtensorDescriptor indexes = (EtensorDescriptor) getPortData("indicesSlice");

		AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

		int numOfElements = getParamData("numOfElems").getInt(); // number of output elements
		int ifmapLength = ifmap.getMant().getShape().getTotalSize();
		int numberOfElementInVec = 256 / ifmap.getMant().getBits();
		int numberOfElementInIndexVec = 256 / indexes.getMant().getBits();
		
		// Predicates count 256-bit vectors, rounded up. For example, 100 output elements with
		// 8-bit data (32 per vector) and 16-bit indexes (16 per vector) give outputPredicate 4 and
		// indexPredicate 7.
		int indexPredicate = (int) Math.ceil((double) numOfElements / numberOfElementInIndexVec);
		int outputPredicate = (int) Math.ceil((double) numOfElements / numberOfElementInVec);

		setEtdName("Gather1DTdb");

		// Engine 0 carries the output sink copy and engine 1 the index source copy. The routine or
		// driver reads indexes and writes output through these engines' DFM addresses.
		IEngines sdmaEngOutput = getEng(0);
		IEngines sdmaEngInput = getEng(1);

		Command command = new Command();

		if (ifmap.getMant().getBits() == 8) {
			/**********************************************************************
			 * ROUTINE
			 *********************************************************************/
			Gather routine = new Gather();
			
			routine.set("IFMAP_BASE", addrManagerSdspa.getAddr(ifmap.getMant()));
			// IFMAP_LENGTH is the total shape size times elements per vector, minus one; a size of
			// 4 at 32 per vector gives 127.
			routine.set("IFMAP_LENGTH", ifmapLength * numberOfElementInVec - 1);
			routine.set("IFMAP_MODE_TYPE", ifmap.getMant().getModeType());
			routine.set("INDEXES_BASE", getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
			routine.set("LOOP_SIZE", numOfElements);
			routine.set("OFMAP_BASE", getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK));
			// The load window is 1 enabled cycle in 8, and the store window below is 1 in 32.
			routine.set("SCMU_LW_DIS_CNT", 7);
			routine.set("SCMU_LW_EN_CNT", 1);
			routine.set("SCMU_SW_DIS_CNT", 31);
			routine.set("SCMU_SW_EN_CNT", 1);
			routine.set("OUTPUT_PREDICATE", outputPredicate);
			routine.set("IN_INDEX_PREDICATE", indexPredicate);

			command.add(RoutineAdapter.getConfigList(routine));
		}

		if (ifmap.getMant().getBits() == 16) {

			GatherNewDriver driver = new GatherNewDriver();
			
			// Memory parameters are keyed by the same port names read at the top. LinkedHashMap
			// keeps them in insertion order: input, indices, output.
			Map<String, Integer> memParams = new LinkedHashMap<String, Integer>();
				
			memParams.put("inputSlice", addrManagerSdspa.getAddr(ifmap.getMant()));
			memParams.put("indicesSlice", getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
			memParams.put("output", getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK));

			// Ksize must be stored before getParamData() is read on the next line so that the
			// driver sees the output element count.
			setParamData("Ksize", numOfElements);

			command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));

		}
		
		
		/*******************************CONFIG LIST COPY FOR INDEXES**************************/
		TensorDescriptor indexesMant = indexes.getMant();
		// The index mantissa is passed through fixDriverPattern before it drives the source AGU.
		// The copy runs on engine 1, whose DFM source address was given as the index base.
		TensorDescriptor indexesMantPort = AguCopy.fixDriverPattern(indexesMant);
		AguCopy dfmCpIndexes = new AguCopy(indexesMantPort, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);

		dfmCpIndexes.SetAgu(indexesMantPort, false);
		ConfigList cfgListSrc = dfmCpIndexes.setGetConfigListParamsAndDefaults(sdmaEngInput);

		command.add(cfgListSrc);

		/*******************************CONFIG LIST COPY FOR OFMAP**************************/
		List<Integer> dimSizesOfmap = new ArrayList<Integer>();
		TensorDescriptor ofmapMant = ofmap.getMant();
		TensorDescriptor ofmapMantPort = AguCopy.fixDriverPattern(ofmapMant);
		dimSizesOfmap.addAll(ofmapMantPort.getShape().getDimSizes());
		

		// The output copy mirrors the index copy but uses the sink AGU on engine 0, whose DFM sink
		// address was given as the output base.
		AguCopy dfmCpOfmap = new AguCopy(ofmapMantPort, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);

		dfmCpOfmap.SetAgu(ofmapMantPort, false);
		ConfigList cfgListSnk = dfmCpOfmap.setGetConfigListParamsAndDefaults(sdmaEngOutput);

		command.add(cfgListSnk);

		addNewCommand(command);

		return getFinalEtdConfigList();
	}	
}
