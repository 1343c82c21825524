/*
 * Builds the SDMA commands that copy a sliced, shifted region of an input tensor into the output
 * tensor, with optional zero padding. getConfiguration first folds the padding of dims above 0
 * into a sub-slice of the output descriptor. It then picks one of two paths from the slice lengths
 * and strides: a normal path that emits a single command, or a slice path that cuts the region
 * into pieces the copy driver accepts and emits one command per piece. Both paths turn the overlap
 * parameter into a cyclic shift and a bit mask. When the overlap is partial, both add a second
 * copy whose source is one step further along dim 0 and whose mask is the inverse of the first.
 */
package engineTask.sdspV1;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.EnginesCommon;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Pattern;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.DeAttachTdb;

import java.util.ArrayList;
import java.util.List;

import routine.sdspV1.sdma.AguCopy;
import routine.sdspV1.sdma.CopyZp;
import routine.sdspV1.sdma.DataManip;
import routine.sdspV1.sdma.Wem;

public class DeAttachEtd extends EtdBox {
  /**
   * Lane count that the overlap parameter is scaled against: overlap is multiplied by Simd32 /
   * simd with integer division, so simd 8 turns overlap 2 into 8, and a simd wider than 32 turns
   * any overlap into 0.
   */
  private final int Simd32 = 32;

  public DeAttachEtd(DeAttachTdb tdb) {
    super(tdb);
  }

  @Override
  public EtdConfigSet getConfiguration() {
    calcConfiguration();
    return getFinalEtdConfigList();
  }

  private void calcConfiguration() {

    // Must run first, because it rewrites the padding parameters and the output port that both
    // paths read.
    fixPaddingCfgs();
    // The two tests are complementary and read only sliceInc and sliceLength, which fixPaddingCfgs
    // leaves alone, so exactly one path runs.
    if (isBigTensorDeattach()) {
      calcConfigurationSliceDeattach();
    }
    if (!(isBigTensorDeattach())) {
      calcConfigurationNormalDeattach();
    }
  }

  /* Move the zero padding of all dims above dim 0 into a slice of the output */
  private void fixPaddingCfgs() {
    List<Integer> afterZPad = getParamData(DeAttachTdb.addZpAfter).getIntList();
    List<Integer> beforeZPad = getParamData(DeAttachTdb.addZpBefore).getIntList();
    EtensorDescriptor ofmap = (EtensorDescriptor) getPortData("output");
    TensorDescriptor mant = ofmap.getMant();
    // A padding list of one entry with a positive before-pad is the 1-D padding case; it is left
    // to the padder in the normal path.
    boolean pad1dFlag = (beforeZPad.size() == 1) && ((beforeZPad.get(0)) > 0);
    if (!pad1dFlag) {
      for (int indx = 1; indx < beforeZPad.size(); indx++) {
        // For dim 1 of size 10 with before-pad 2 and after-pad 3, the slice starts at 2 and has
        // length 10 - 3 = 7; the size is read from the original ofmap, not from the slice built so
        // far.
        int length = (ofmap.getMant().getShape().getDimSizes(indx)) - afterZPad.get(indx); /*oSize-afterPadN*/
        int offset = beforeZPad.get(indx); /*beforePad*/
        mant = mant.getSlice(indx, offset, 1, length); /*dim,offset,inc,length*/
        // Zeroing the folded pads and writing them back means both paths later see padding only on
        // dim 0.
        afterZPad.set(indx, 0);
        beforeZPad.set(indx, 0);
        setParamData(DeAttachTdb.addZpAfter, afterZPad);
        setParamData(DeAttachTdb.addZpBefore, beforeZPad);
      }
      // Runs even when the loop body never runs, replacing the output with the possibly sliced
      // mantissa and the unchanged exponent.
      setOutPortData("output", new EtensorDescriptor(mant, ofmap.getExp())); /*new ofmap*/
    }
  }

  /**
   * Emits one command holding the first copy on engine 0 and, for a partial overlap, the second
   * copy on engine 1.
   */
  private void calcConfigurationNormalDeattach() {

    EtensorDescriptor input = ((EtensorDescriptor) getPortData("input"));
    TensorDescriptor inputSrcTd = input.getMant();
    EtensorDescriptor ofmap = ((EtensorDescriptor) getPortData("output"));

    List<Integer> offsetSrc = getParamData("sliceOffset").getIntList();
    List<Integer> incSrc = getParamData("sliceInc").getIntList();
    List<Integer> lengthSrc = getParamData("sliceLength").getIntList();
    List<Integer> afterZPad = getParamData(DeAttachTdb.addZpAfter).getIntList();
    List<Integer> beforeZPad = getParamData(DeAttachTdb.addZpBefore).getIntList();
    int dimIdx = 0;

    int overlap = getParamData(DeAttachTdb.overlap).getInt();
    overlap = overlap * (Simd32 / (input.getMant().getSimd()));
    // An overlap of 0 or 32 needs only the first copy; a scaled overlap of 8 enables the second.
    boolean copy2Enable = (overlap != 0) && (overlap != 32);
    Command command = new Command();

    // configuration
    setEtdName("DeAttach");
    IEngines sdma0 = getEng(0);
    // Engine 1 is taken only when the second copy runs.
    IEngines sdma1 = EnginesCommon.UNDEFINED;
    if (copy2Enable) {
      sdma1 = getEng(1);
    }

    // SDMA - copy #1
    List<Integer> copy1length = new ArrayList<>(lengthSrc);
    // Dim-0 length grows by both pads minus one, so length 8 with pads 1 and 1 gives 9; dim 1,
    // when present, grows by both pads without the minus one.
    copy1length.set((0), (beforeZPad.get(0) + copy1length.get(0) + afterZPad.get(0) - 1));

    if (copy1length.size() > 1) {
      copy1length.set(1, (beforeZPad.get(1) + copy1length.get(1) + afterZPad.get(1)));
    }
    // SrcAGU
    AguCopy copySrc1 = new AguCopy(inputSrcTd, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.SDMA);
    Integer copy1SrcGlBase = getFlnMemOptInfoBase(inputSrcTd);
    // Local base is the difference of two calls on the same descriptor, so it is zero whenever
    // that call returns the same value twice; every AGU below follows the same rule.
    Integer copy1SrcLocalBase = getFlnMemOptInfoBase(inputSrcTd) - copy1SrcGlBase;
    copySrc1.setBaseGlobalRef(copy1SrcGlBase);
    copySrc1.setBaseLocalRef(copy1SrcLocalBase);
    copySrc1.SetAgu(inputSrcTd);

    List<Integer> offsetSrc1 = new ArrayList<>(offsetSrc);
    // The dim-0 offset stays as given for the first copy; the second copy moves it by one.
    offsetSrc1.set(dimIdx, offsetSrc1.get(dimIdx));

    List<Pattern> slicePatterns = Pattern.getPatternList(offsetSrc1, incSrc, copy1length);
    copySrc1.setAguSrc(slicePatterns);

    // data Manipulation shift-copy
    DataManip dataManip1 = new DataManip(inputSrcTd);

    // padder
    CopyZp copyZp1 =
        new CopyZp(inputSrcTd, new Shape(beforeZPad), new Shape(afterZPad), 0, true);

    // AGU snk
    TensorDescriptor copy1SnkTd = ofmap.getMant();
    AguCopy copySnk1 = new AguCopy(copy1SnkTd, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.SDMA);
    Integer copy1SnkGlBase = getFlnMemOptInfoBase(copy1SnkTd);
    Integer copy1SnkLocalBase = getFlnMemOptInfoBase(copy1SnkTd) - copy1SnkGlBase;
    copySnk1.setBaseGlobalRef(copy1SnkGlBase);
    copySnk1.setBaseLocalRef(copy1SnkLocalBase);
    copySnk1.SetAgu(copy1SnkTd);

    // Sets the low overlap bits: overlap 8 gives 0xFF, 0 gives 0, and 32 sets all 32 bits.
    int copy1wemMask = 0;
    for (int i = 0; i < overlap; i++) {
      copy1wemMask = copy1wemMask + (1 << i);
    }

    Wem wem1 = new Wem(copy1wemMask);
    dataManip1.setCyclicShift(overlap);
    // Same 1-D padding test as fixPaddingCfgs, but applied to the slice length list; only in that
    // case is the padder config appended after the shift.
    boolean pad1dFlag = (copy1length.size() == 1) && ((beforeZPad.get(0)) > 0);

    // Order within the command: source AGU with defaults, shift, optional padder, mask, then sink
    // AGU.
    ConfigList cfgListSrc = copySrc1.setGetConfigListParamsAndDefaults(sdma0);
    cfgListSrc.add(dataManip1.setGetConfigListParams(sdma0));
    if (pad1dFlag) {
      copyZp1.setZpConf(0x1421); /*for ZP driver*/
      cfgListSrc.add(copyZp1.setGetConfigListParams(sdma0));
    }
    command.add(cfgListSrc);
    command.add(wem1.setGetConfigListParams(sdma0));
    command.add(copySnk1.setGetConfigListParams(sdma0));

    if (copy2Enable) {
      List<Integer> copy2length = new ArrayList<>(lengthSrc);
      copy2length.set((0), (beforeZPad.get(0) + copy2length.get(0) + afterZPad.get(0) - 1));

      if (copy2length.size() > 1) {
        copy2length.set(1, beforeZPad.get(1) + copy2length.get(1) + afterZPad.get(1));
      }
      // 2nd command (Src)
      List<Integer> offsetSrc2 = new ArrayList<>(offsetSrc);
      // The second copy reads one element further along dim 0 with the same lengths and strides.
      offsetSrc2.set(dimIdx, (offsetSrc2.get(dimIdx)) + 1);

      // SDMA
      TensorDescriptor secondSrcTdCopy2 = input.getMant();
      AguCopy copySrc2 =
          new AguCopy(secondSrcTdCopy2, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.SDMA);
      Integer copy2SrcGlBase = getFlnMemOptInfoBase(secondSrcTdCopy2);
      Integer copy2SrcLocalBase = getFlnMemOptInfoBase(secondSrcTdCopy2) - copy2SrcGlBase;
      copySrc2.setBaseGlobalRef(copy2SrcGlBase);
      copySrc2.setBaseLocalRef(copy2SrcLocalBase);
      copySrc2.SetAgu(secondSrcTdCopy2);

      slicePatterns = Pattern.getPatternList(offsetSrc2, incSrc, copy2length);
      copySrc2.setAguSrc(slicePatterns);

      // AGU snk
      TensorDescriptor copy2SnkTd = ofmap.getMant();
      AguCopy copySnk2 = new AguCopy(copy2SnkTd, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.SDMA);
      Integer copy2SnkGlBase = getFlnMemOptInfoBase(copy2SnkTd);
      Integer copy2SnkLocalBase = getFlnMemOptInfoBase(copy2SnkTd) - copy2SnkGlBase;
      copySnk2.setBaseGlobalRef(copy2SnkGlBase);
      copySnk2.setBaseLocalRef(copy2SnkLocalBase);
      copySnk2.SetAgu(copy2SnkTd);

      // wem
      Wem wem2 = new Wem((~(wem1.getWemBitMask())));

      // data manipulation shift-copy
      DataManip dataManip2 = new DataManip(secondSrcTdCopy2);
      dataManip2.setCyclicShift(overlap);

      // padder
      CopyZp copyZp2 =
          new CopyZp(inputSrcTd, new Shape(beforeZPad), new Shape(afterZPad), 0, true);

      // SDMA common configuration
      ConfigList cfgListSrc2 = copySrc2.setGetConfigListParamsAndDefaults(sdma1);
      cfgListSrc2.add(dataManip2.setGetConfigListParams(sdma1));
      if (pad1dFlag) {
        copyZp2.setZpConf(0x1421); /*for ZP driver*/
        cfgListSrc2.add(copyZp2.setGetConfigListParams(sdma1));
      }
      command.add(cfgListSrc2);
      command.add(wem2.setGetConfigListParams(sdma1));
      command.add(copySnk2.setGetConfigListParams(sdma1));
    }
    // Both copies go into a single command, which is added once.
    addNewCommand(command);
  }

  /* config for tensors that must be split into slices the copy driver can handle */
  private void calcConfigurationSliceDeattach() {
    EtensorDescriptor input = ((EtensorDescriptor) getPortData("input"));
    EtensorDescriptor ofmap = ((EtensorDescriptor) getPortData("output"));

    List<Integer> offsetSrc = getParamData("sliceOffset").getIntList();
    List<Integer> incSrc = getParamData("sliceInc").getIntList();
    List<Integer> lengthSrc = getParamData("sliceLength").getIntList();
    List<Integer> beforeZPad = getParamData(DeAttachTdb.addZpBefore).getIntList();
    List<Integer> afterZPad = getParamData(DeAttachTdb.addZpAfter).getIntList();
    boolean pad1dFlag = (lengthSrc.size() == 1) && ((beforeZPad.get(0)) > 0);
    // Asserted rather than handled, since this path adds no padder config; the check only fires
    // when assertions are enabled.
    assert (!pad1dFlag) : "pad1d is not supported in Slice Deattach in the drivers";
    int dimIdx = 0;
    int overlap = getParamData(DeAttachTdb.overlap).getInt();
    overlap = overlap * (Simd32 / (input.getMant().getSimd()));

    // configuration
    setEtdName("DeAttach");
    IEngines sdma0 = getEng(0);

    // divide big tensors to slices which can be handled by copy driver
    lengthSrc.set(dimIdx, (beforeZPad.get(dimIdx) + lengthSrc.get(dimIdx) + afterZPad.get(dimIdx) - 1));
    // The flat element offset is the dot product of offsets and strides: offsets [2, 1] with
    // strides [1, 64] give 2 + 64 = 66.
    int offset = Calc.vecAcc(Calc.vecMul(new ArrayList<>(offsetSrc), new ArrayList<>(incSrc)));
    TensorDescriptor inMant = input.getMant();
    int offsetFromBase = inMant.getBase() + offset;

    // Describes the whole source region as one strided tensor starting at that offset, reusing the
    // input's bit width, simd, simd index and bank.
    TensorDescriptor inPattern = new TensorDescriptor(new Shape(lengthSrc),
        incSrc, offsetFromBase, inMant.getBits(),
        inMant.getSimd(), inMant.getSimdIdx(), inMant.getMemBankName());
    // getBigTensorSlices is called twice with the same arguments; source pieces come from the
    // first result and sink pieces from the second, paired by index.
    List<TensorDescriptor> srcTdbList = (List) AguCopy.getBigTensorSlices(inPattern, ofmap.getMant()).first;
    List<TensorDescriptor> snkTdbList = (List) AguCopy.getBigTensorSlices(inPattern, ofmap.getMant()).second;
    // Manually doing copies

    boolean do2ndCopy = (overlap != 0) && (overlap != 32);
    int i;
    int copy2WemMask = 0;
    for (i = 0; i < overlap; i++) {
      copy2WemMask = copy2WemMask + (1 << i);
    }

    Wem wem1 = new Wem(copy2WemMask);

    // The first pass uses the low-bit mask on engine 0.
    copiesBigTensorSlices(srcTdbList, snkTdbList, sdma0, wem1, overlap, !do2ndCopy);

    if (do2ndCopy) {
      for (int cpIdx = 0; cpIdx < srcTdbList.size(); cpIdx++) {
        // Moves each source piece by the dim-0 stride in place, after the first pass has emitted
        // its commands; both passes share engine 0, unlike the normal path.
        srcTdbList.get(cpIdx).setBase((srcTdbList.get(cpIdx).getBase()) + incSrc.get(dimIdx));
      }
      Wem wem2 = new Wem((~(wem1.getWemBitMask())));
      // The second pass uses the inverted mask over the same sink pieces.
      copiesBigTensorSlices(srcTdbList, snkTdbList, sdma0, wem2, overlap, true);
    }
  }

  /**
   * True when any entry reaches maxSize; an empty list gives false.
   */
  private boolean needtoBreakTensor(List<Integer> List1, int maxSize) {
    for (int d = 0; d < List1.size(); d++) {
      if (List1.get(d) >= maxSize) {
        return true;
      }
    }
    return false;
  }

  /* check if need to break tensors to slices */
  private boolean isBigTensorDeattach() {
    List<Integer> incSrc = getParamData("sliceInc").getIntList();
    List<Integer> lengthSrc = getParamData("sliceLength").getIntList();
    // A length of 16383 or more, or a stride of 32767 or more, in any dim selects the slice path;
    // lengths [20000, 4] would.
    boolean breakDimLength = needtoBreakTensor(lengthSrc, 16383);
    boolean breakDimMemInc = needtoBreakTensor(incSrc, 32767);
    return (breakDimMemInc || breakDimLength);
  }

  /**
   * Pairs each source piece with the sink piece at the same index, so the sink list needs at least
   * as many entries; each command holds source AGU, cyclic shift, the given mask and sink AGU, all
   * on the given engine.
   */
  private void copiesBigTensorSlices(List<TensorDescriptor> srcTdbList, List<TensorDescriptor> snkTdbList,
      IEngines sdma0, Wem wem, Integer overlap, boolean isLastCmd) {
    AguCopy copySrc;
    AguCopy copySnk;
    for (int cpIdx = 0; cpIdx < srcTdbList.size(); cpIdx++) {
      Command command = new Command();
      copySrc = new AguCopy(srcTdbList.get(cpIdx), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.SDMA);
      Integer copySrcGlBase = getFlnMemOptInfoBase(srcTdbList.get(cpIdx));
      Integer copySrcLocalBase = getFlnMemOptInfoBase(srcTdbList.get(cpIdx)) - copySrcGlBase;
      copySrc.setBaseGlobalRef(copySrcGlBase);
      copySrc.setBaseLocalRef(copySrcLocalBase);
      copySrc.SetAgu(srcTdbList.get(cpIdx));

      copySnk = new AguCopy(snkTdbList.get(cpIdx), SdmaModuls.AGU_SNK, EngCapabilities.CopyType.SDMA);
      Integer copySnkGlBase = getFlnMemOptInfoBase(snkTdbList.get(cpIdx));
      Integer copySnkLocalBase = getFlnMemOptInfoBase(snkTdbList.get(cpIdx)) - copySnkGlBase;
      copySnk.setBaseGlobalRef(copySnkGlBase);
      copySnk.setBaseLocalRef(copySnkLocalBase);
      copySnk.SetAgu(snkTdbList.get(cpIdx));

      DataManip dataManip = new DataManip(srcTdbList.get(cpIdx));
      dataManip.setCyclicShift(overlap);

      command.add(copySrc.setGetConfigListParamsAndDefaults(sdma0));
      command.add(dataManip.setGetConfigListParams(sdma0));
      command.add(wem.setGetConfigListParams(sdma0));
      command.add(copySnk.setGetConfigListParams(sdma0));
      // Added inside the loop, so the pieces become separate commands in list order.
      addNewCommand(command);
    }
  }
}
