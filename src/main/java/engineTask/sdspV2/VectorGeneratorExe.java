/*
 * Builds vector-generator commands that fill chosen SIMD lanes of a tensor with a value. exec
 * computes a lane mask and picks the output address: the DFM sink of engine 0 for L2 tensors, or
 * the DSPA address otherwise. It stores the routine inputs as parameters on the given EtdBox, so
 * it overwrites that box's "paramToDup", "ifmapModeType", "loopSize" and "output" entries. It then
 * adds the driver configuration. For L2 outputs it also adds the SDMA copy configurations and a
 * write-enable mask built from the same lane mask. getFlnMemOptInfoBase and the containment test
 * choose the global base for that copy.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.EtdBox;

import controlResources.common.EngCapabilities;
import controlResources.common.EnginesCommon;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import drivers.sdspV2.sdspa.VectorGeneratorDriver;

import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;

import java.util.LinkedHashMap;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV2.sdma.AguCopy;
import routine.sdspV2.sdma.Wem;

public class VectorGeneratorExe {
  
  // Writes paramToDup to the lanes of port from index maskValuesToMask up to the simd size.
  public static Command exec (int paramToDup, EtdBox etd, TensorDescriptor port, int maskValuesToMask) {
    VectorGeneratorDriver driver = new VectorGeneratorDriver();
    Map<String, Integer> memParams = new LinkedHashMap<>();
    Command command = new Command();
    
    ConfigList cfgList = new ConfigList(EngCapabilities.EngineType.CONTROL);
    // Mode type 1 maps to 1, and every other mode type maps to 3.
    int ifmapModeTypeForRoutine = port.getModeType() == 1 ? 1 : 3;
    
    // Lane mask: mode type 1 uses two bits per lane, other mode types one bit per lane.
    int mask = 0;
    // Lane i uses bits 2i and 2i+1 here. For example, simd 4 with maskValuesToMask 2 sets bits 4
    // to 7, giving 0xF0. The one-bit branch would give 0xC.
    if(port.getModeType() == 1) {
      for (int i = 0; i < port.getSimd(); i++) {
        if(i >= maskValuesToMask) {
          mask |= (1 << (2*i));
          mask |= (1 << (2*i+1));
        }
      }
    }
    else {
      for (int i = 0; i < port.getSimd(); i++) {
        if(i >= maskValuesToMask) {
          mask |= (1 << (i));
        }
      }
    }

    int ofmapBase;
    IEngines sdmaEng = EtdBox.getEng(0);
    AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
    if(port.getMemBankName() == MemBankNames.L2) {
      ofmapBase = etd.getDfmAddr(sdmaEng, EngCapabilities.CopyType.DFM_SNK);
    }
    else {
      ofmapBase = addrManagerSdspa.getAddr(port);
    }
    // Only the output address goes into memParams. The "output" parameter set later holds the lane
    // mask instead.
    memParams.put("output", ofmapBase);
    // A new CONTROL ConfigList is placed ahead of the driver configuration.
    command.add(cfgList);

    etd.setParamData("paramToDup", paramToDup);
    etd.setParamData("ifmapModeType", ifmapModeTypeForRoutine);
    etd.setParamData("loopSize", port.getShape().getTotalSize());
    etd.setParamData("output", mask); 
    command.add(RoutineAdapter.getConfig(driver, etd.getPortData(), etd.getParamData(), memParams));
    if(port.getMemBankName() == MemBankNames.L2) { // L2.

      // option- using DFM.
      AguCopy dfmCpOfmap = new AguCopy(port, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
      Integer ofmapGlBase = getFlnMemOptInfoBase(port);
      dfmCpOfmap.setBaseGlobalRef(ofmapGlBase);
      dfmCpOfmap.SetAgu(port);
      command.add(dfmCpOfmap.setGetConfigListParamsAndDefaults(sdmaEng));  

      // The DFM address is turned into a pair with the address as first and the masked address as
      // second, which AguCopy receives in that order.
      Tuple2<Integer,Integer> ofmapDfmBase = getDfmAddrTdmaMemView(ofmapBase);
      AguCopy src = new AguCopy(ofmapDfmBase.first, ofmapDfmBase.second,port.getShape().getTotalSize(),SdmaModuls.AGU_SRC);
      command.add(src.setGetConfigListParamsDfm(sdmaEng));

      // enables 
      Wem wemSdmaCfg = new Wem(mask);
      command.add(wemSdmaCfg.setGetConfigListParams(sdmaEng));
    }
    return command;
  }
  
  public static Tuple2<Integer,Integer> getDfmAddrTdmaMemView (Integer dfmAddr) {
    // The high word is the address ORed with virtualEngineAddressLowMask, and the low word is the
    // address unchanged.
    Integer high = dfmAddr | EnginesCommon.virtualEngineAddressLowMask;
    Integer low = dfmAddr;
    return new Tuple2<Integer,Integer>(low, high);
  }

  /**
   * Returns the base of the last entry in the optimized-memory list that contains the tensor,
   * because the loop does not stop at the first match. It returns 0 when no entry matches.
   */
  public static Integer getFlnMemOptInfoBase (TensorDescriptor tensorDesc) {

    Integer base = 0;

    for ( TensorDescriptor tensorDescriptor : EtdBox.getOptMemOptList() ) {
        if( isIntersectionEmpty(tensorDescriptor,tensorDesc) ) {

            base = tensorDescriptor.getBase();
        }
    }
    return base;
  }

  // True when both are in L2 and td1 fully contains td2.
  private static Boolean isIntersectionEmpty(TensorDescriptor td1,TensorDescriptor td2) {
    Boolean result = false;

    if(!td1.getMemBankName().equals(td2.getMemBankName()) || !td1.getMemBankName().equals(MemBankNames.L2)) {
        return result;
    }

    // Both ends are inclusive. For example, td1 with base 100 and size 50 ends at 150, and td2
    // with base 120 and size 30 also ends at 150, so the result is true.
    if ((td1.getBase() <= td2.getBase()) && ((td1.getBase() + td1.getShape().getTotalSize()) >= (td2.getBase() + td2.getShape().getTotalSize()))) {
        result = true;
    }

    return result;
}

}
