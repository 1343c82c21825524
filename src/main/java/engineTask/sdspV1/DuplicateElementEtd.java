/*
 * Configures the DuplicateFirstElement routine for a tensor pair, fed by a DFM source copy on
 * engine 0. The mantissa pair is always configured. The exponent pair is configured only when the
 * two indicator parameters match and neither exponent lives in the virtual bank. Each configured
 * pair yields one command: the routine config, then the source AGU config.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.DuplicateElementTdb;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.DuplicateFirstElement;
import routine.sdspV1.sdma.AguCopy;

public class DuplicateElementEtd extends EtdBox {

  /**
   * True when the broadcast indicator equals the vector exponent indicator; set once, in the
   * constructor.
   */
  private final boolean vectorExp;

  public DuplicateElementEtd(DuplicateElementTdb tdb) {
    super(tdb);
    int vectorExponentIndicator = getParamData(DuplicateElementTdb.vectorExponentIndicator).getInt();
    int simdBroadcastIndicator = getParamData(DuplicateElementTdb.simdBroadcastIndicator).getInt();
    vectorExp = simdBroadcastIndicator == vectorExponentIndicator;
  }

  @Override
  public EtdConfigSet getConfiguration() {
    TensorDescriptor inMant = ((EtensorDescriptor) getPortData(DuplicateElementTdb.inPort)).getMant();
    TensorDescriptor outMant = ((EtensorDescriptor) getPortData(DuplicateElementTdb.outPort)).getMant();
    DuplicateElementConfiguration(inMant, outMant);
    if (vectorExp) {
      TensorDescriptor inExp = ((EtensorDescriptor) getPortData(DuplicateElementTdb.inPort)).getExp();
      TensorDescriptor outExp = ((EtensorDescriptor) getPortData(DuplicateElementTdb.outPort)).getExp();
      // The exponent pair is skipped if either side is virtual.
      if (!inExp.getMemBankName().equals(MemBankNames.VIRTUAL) && !outExp.getMemBankName().equals(MemBankNames.VIRTUAL)) {
        DuplicateElementConfiguration(inExp, outExp);
      }
    }
    return getFinalEtdConfigList();
  }

  private void DuplicateElementConfiguration(TensorDescriptor input, TensorDescriptor output) {

    AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
    IEngines sdmaIfmap = getEng(0);
    Command command = new Command();
    setEtdName("DuplicateFirstElement");

    DuplicateFirstElement routine1 = new DuplicateFirstElement();
    // The routine's input address is the DFM source address of engine 0, while the output address
    // comes from the address space manager.
    routine1.set("IN_BASE", getDfmAddr(sdmaIfmap, EngCapabilities.CopyType.DFM_SRC));
    routine1.set("INOUT_MODE_TYPE", input.getModeType());
    routine1.set("OUT_BASE", addrManager.getAddr(output));
    // The loop count is the total element count of the input before the pattern fix, e.g. 32 for a
    // 4 by 8 shape.
    routine1.set("LOOP_SIZE", input.getShape().getTotalSize());

    command.add(RoutineAdapter.getConfigList(routine1));
    // The AGU uses the driver-fixed pattern, while the routine fields above used the descriptor as
    // passed.
    input = AguCopy.fixDriverPattern(input);
    AguCopy dfmCpIfmap = new AguCopy(input, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);

    dfmCpIfmap.SetAgu( input);

    command.add(dfmCpIfmap.setGetConfigListParamsAndDefaults(sdmaIfmap));
    addNewCommand(command);
  }

}
