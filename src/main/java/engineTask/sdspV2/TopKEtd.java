/*
 * Builds the configuration for a top-k box as a series of ArgMax1D routine commands. It first
 * trims the input mantissa tensor to the logical SIMD size given by the "simdInLogicSize"
 * parameter. When that size leaves the last vector partly filled, it adds a vector-generator
 * command that writes 0x8000 into the unused lanes. It then adds kSize ArgMax1D commands that are
 * identical except for OFMAP_BASE, which moves forward by k. All commands are added through
 * addNewCommand and returned together by getFinalEtdConfigList.
 */
package engineTask.sdspV2;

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
import routine.sdspV2.api.sdspa.ArgMax1D;

public class TopKEtd extends EtdBox {
  /**
   * Copy of the allocated engines of this box.
   */
  private List<ResourceAllocEngine> allocEnginesRef;

  public TopKEtd(TopKTdb TopKTdb) {
    super(TopKTdb);
  }

  /**
   * Main flow:
   * calc and config one ArgMax1D command for each of the k outputs.
   * @return EtdConfigSet
   */
  @Override
  public EtdConfigSet getConfiguration() {
    
    // A new list is built on every call, so allocEnginesRef holds only the engines allocated at
    // this call.
    this.allocEnginesRef = new ArrayList<>();
    this.allocEnginesRef.addAll(this.allocEngines);
    //******** ifmapIO ********\\
    EtensorDescriptor ifmap = (EtensorDescriptor) getPortData(TopKTdb.inPort);
    EtensorDescriptor ofmap = (EtensorDescriptor) getPortData(TopKTdb.outPort);
    // Handle simd tail values
    TensorDescriptor ifmapMantBeforFix = ifmap.getMant();
    int inSimdSize = getParamData("simdInLogicSize").getInt();
    // Counts whole vectors past the logical size. For example, totalSize 5, simd 16 and inSimdSize
    // 40 give (80-40)/16 = 2, while inSimdSize 70 gives 10/16 = 0 because of integer division.
    int extraVectors = (ifmapMantBeforFix.getShape().getTotalSize() * ifmapMantBeforFix.getSimd() - inSimdSize) / ifmapMantBeforFix.getSimd();
    TensorDescriptor ifmapMant = ifmapMantBeforFix.getSlice(0, 0, 1, ifmapMantBeforFix.getShape().getTotalSize() - extraVectors);
    
    AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
    int kSize = getParamData(TopKTdb.kSize).getInt();
    // The loop size counts vectors of the trimmed tensor, not elements.
    int loopSize = ifmapMant.getShape().getTotalSize();
    // Configure command 1 - config of sdspa routine
    int nextVal = -32768;
    
    setEtdName("TopKTdb");
    // Fill the lanes of the last vector beyond the logical simd size
    if(inSimdSize % ifmapMantBeforFix.getSimd() != 0){
      // Takes the last index along dim 0 of the trimmed tensor.
      TensorDescriptor sliceLastSimd = ifmapMant.getSlice(0,ifmapMant.getDimSize(0)-1,1,1);
      addNewCommand(VectorGeneratorExe.exec(0x8000, this, sliceLastSimd, inSimdSize % ifmapMantBeforFix.getSimd()));
    }
    for(int k=0;k<kSize;k++)
    {
    ArgMax1D routine1 = new ArgMax1D();
    Command command = new Command();
    
    int SILMlLoopSize = 0;
    int ifmapMT = ifmap.getMant().getModeType();

    routine1.set("IFMAP_BASE" , addrManagerSdspa.getAddr(ifmap.getMant()));
    routine1.set("INC_IN", ifmap.getMant().getMeminc().get(0));
    routine1.set("LOOP_SIZE", loopSize);
    routine1.set("VARU_SIL_BLOCK",SILMlLoopSize);
    routine1.set("VARU_MODE_TYPE",ifmapMT);
    routine1.set("VQUANT_SHIFT",0x10);
    routine1.set("IFMAP_MT", ifmapMT);
    // Mode type 1 selects no accumulator shift, bypass on, ADD_FACTOR 0 and SIMD_SIZE 16. Every
    // other mode type gets shift -8, no bypass, ADD_FACTOR 16 and SIMD_SIZE 32.
    routine1.set("VACCU_MT", ifmapMT == 3 ? 0 : ifmapMT); // mode type 3 is mapped to 0
    routine1.set("VACCU_SHIF", ifmapMT == 1 ? 0 : -8);
    routine1.set("VACCU_BYPASS", ifmapMT == 1 ? 1 : 0);
    routine1.set("OFMAP_MT", ofmap.getMant().getModeType());
    routine1.set("OFMAP_BASE", addrManagerSdspa.getAddr(ofmap.getMant())+k); // each k writes to its own output offset
    routine1.set("ADD_FACTOR",ifmapMT == 1 ? 0 : 16);
    routine1.set("SMUL_ML", 0x1f);
    routine1.set("SIMD_SIZE", ifmapMT == 1 ? 16 : 32);
    routine1.set("RUNOVER_MAX_PREDICATE", 0x2);
    // The same run-over value is used for every k, since nextVal is never changed inside the loop.
    routine1.set("RUN_OVER_VALUE", nextVal);
    routine1.set("SHIFT_VALUE", -4);

  command.add(RoutineAdapter.getConfigList(routine1));
  addNewCommand(command);
  }
    return getFinalEtdConfigList();
  }  
}
