package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;
import cfgModel.ResourceAllocEngine;

import controlResources.common.EngCapabilities;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.TopKTdb;

import java.util.ArrayList;
import java.util.List;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.ArgMax1D;

/**
 * Emits kSize ArgMax1D passes over one input vector. Each pass writes a single index to the
 * output.
 */
public class TopKEtd extends EtdBox {
	private List<ResourceAllocEngine> allocEnginesRef;	

	public TopKEtd(TopKTdb tdb) {
		super(tdb);
	}

	@Override
	public EtdConfigSet getConfiguration() {
		
		// Snapshot of the engines allocated when getConfiguration runs, rebuilt on every call.
		allocEnginesRef = new ArrayList<ResourceAllocEngine>();
		allocEnginesRef.addAll(allocEngines);
		

		EtensorDescriptor ifmap = (EtensorDescriptor)getPortData(TopKTdb.inPort);
		EtensorDescriptor ofmap = (EtensorDescriptor)getPortData(TopKTdb.outPort);
		
		TensorDescriptor ifmapMantBeforFix = ifmap.getMant();

		
	
		int inSimdSize = getParamData("simdInLogicSize").getInt(); //dim_0_Size_s1_1

		
		// Drop the padding vectors that lie beyond the logical input size
		
		int extraVectors = (ifmapMantBeforFix.getShape().getTotalSize()*ifmapMantBeforFix.getSimd() - inSimdSize)/ifmapMantBeforFix.getSimd();
		
		// Integer division keeps a partly filled vector. Example: 5 vectors of SIMD 16 and a
		// logical size of 50 gives (80-50)/16 = 1, so 4 vectors remain. With a logical size of 70,
		// (80-70)/16 = 0 and all 5 remain.
		TensorDescriptor ifmapMant = ifmapMantBeforFix.getSlice(0, 0, 1, ifmapMantBeforFix.getShape().getTotalSize() - extraVectors);

		
		AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

		
		int kSize = getParamData(TopKTdb.kSize).getInt();
		// The vector count after the trim. It bounds every ArgMax pass.
		int loopSize = ifmapMant.getShape().getTotalSize();	
		int runOverValue = 0xffff8000 ;
		
		setEtdName("TopKTdb");
		
		// Fill the unused tail of the last partial SIMD vector
		if(inSimdSize%ifmapMantBeforFix.getSimd() != 0)
		{
			// Lanes are counted in groups of the SIMD width here. For a logical size of 50 with SIMD 16, 50%16 = 2 valid
			// lanes remain in the last vector, and the rest are filled with the constant.
			TensorDescriptor  sliceLastSimd = ifmapMant.getSlice(0, (ifmapMant.getDimSize(0)-1), 1, 1);
			addNewCommand(VectorGeneratorExe.exec (0x00008000, this, sliceLastSimd, (inSimdSize%ifmapMantBeforFix.getSimd())));
		}
		
		
		// When kSize is 0, no ArgMax command is emitted; only the tail fill above may run.
		for (int k=0; k<kSize; k++)
		{
			ArgMax1D routine1 = new ArgMax1D();
			Command command = new Command();
			
			routine1.set("RUN_OVER_VALUE",runOverValue);
			routine1.set("RUNOVER_MAX_PREDICATE",2);//max mode
			routine1.set("MAX_INDEX_MODE_TYPE",2);//max mode
			routine1.set("LOOP_SIZE",loopSize);
			routine1.set("IFMAP_MODE_TYPE",ifmap.getMant().getModeType());//calculate in mant
			// The base address comes from the untrimmed mantissa descriptor. The trimmed slice
			// only limits LOOP_SIZE.
			routine1.set("IN_BASE",addrManagerSdspa.getAddr(ifmap.getMant()));
			routine1.set("INC_IN",(Integer)ifmap.getMant().getMeminc().get(0));//calculate in mant
			// Pass k writes its index to output base + k, so the results are stored in pass order.
			routine1.set("OUT_VEC_MAX_INDX0_BASE",addrManagerSdspa.getAddr(ofmap.getMant())+k);
			routine1.set("VARU_SIL_BLOCK_MODE",0);
			routine1.set("VARU_MODE_TYPE", ifmap.getMant().getModeType());
			routine1.set("SHIFT_VALUE",4);
			routine1.set("INIT_LOOP_SIZE",8);
			routine1.set("MUX_VAL_H",32767);
			routine1.set("MUX_VAL_L",65535);

			command.add(RoutineAdapter.getConfigList(routine1));
		
			addNewCommand(command);
		}
		
		return getFinalEtdConfigList();
	}

}
