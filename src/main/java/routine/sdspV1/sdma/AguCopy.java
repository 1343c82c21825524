/*
 * Builds the source or sink address-generation setup for one SDMA or DFM copy and turns it into
 * register writes in a ConfigList. The setup is a list of per-dimension Patterns (offset, inc,
 * length) in aguCp, plus three base-address parts in addr. A constructor fills aguCp from a
 * CopyEngTdb or a TensorDescriptor, or leaves it as four empty patterns for the setters. SetAgu
 * then adds the memory-connectivity requirements and computes addr and totalRpt.
 * setConfigListParams, or one of the setGet wrappers, trims unused trailing dimensions, writes the
 * registers and checks the hardware limits. The static helpers reshape or slice large tensors so
 * that every length and increment fits those limits.
 */
package routine.sdspV1.sdma;

import addrSpace.common.AddrSpaceApi;

import cfgModel.ConfigList;

import controlResources.common.CfgOptimizationLevel;
import controlResources.common.EngCapabilities.CopyType;
import controlResources.common.EngCapabilities.MemoryConnectivity;
import controlResources.common.EnginesCommon;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;
import controlResources.common.SdmaRegsE;

import dsp.common.EtensorDescriptor;
import dsp.common.Pattern;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.CopyEngTdb;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AguCopy extends BasicModule {


  /**
   * Per-dimension MOD register values. They are zero-filled in AguCopyInit and not changed
   * anywhere in this class.
   */
  private int[] mod;
  /**
   * The sum addr[0] + addr[1] + addr[2] is the full address; SetCopySrc and SetCopySnk re-split it
   * using the current reference fields.
   */
  private int[] addr; // bases --> address, base local ref, base global ref
  /**
   * Per-dimension patterns, outermost index last. The same list serves both the source and the
   * sink getters and setters.
   */
  private List<Pattern> aguCp;
  private int nofDim;
  private int baseGlobalRef;
  private int baseLocalRef;
  /**
   * Product of the pattern lengths. It is 0 when any length is 0, and is then recomputed at
   * register-write time from the non-zero lengths only.
   */
  private int totalRpt;
  SdmaModuls sdmaModule;
  public CopyType cpEngType; //to differentiate between DFM and regular copy
  /**
   * Set only from the zero-pad slice flag of a CopyEngTdb. On the source side it lowers the
   * per-dimension repeat limit on TIGER.
   */
  private final boolean isZp;
  private boolean aguSrcFlag;
  private boolean aguSnkFlag;
  // Constants
  private static final int MAX_AGU_REPEAT_PER_DIM = 16383;  // 2^14-1
  private static final int MAX_AGU_TOTAL_REPEAT = 65535;    // 2^16-1
  /**
   * Also the per-dimension length limit that fixDriverPattern and getBigTensorSlices use when
   * splitting tensors.
   */
  public static final int MAX_DIM_LEN = MAX_AGU_REPEAT_PER_DIM;
  public static final int MAX_DIM_INC = 32767; // 2^15-1

  /**
   * For the source side, the condition below reduces to "aguSrcFlag set and zero-pad slice flag
   * clear". In any other case aguCp keeps the four empty patterns from AguCopyInit. For the sink
   * side, the explicit sink patterns are read and their increments are remapped into the output
   * port's memory layout.
   */
  public AguCopy(CopyEngTdb copyTdb, SdmaModuls srcOrSnk, CopyType SdmaOrDfm) {
    assert srcOrSnk == SdmaModuls.AGU_SNK ||
           srcOrSnk == SdmaModuls.AGU_SRC : " sdmaModule should be Snk or Src for AguCopy class";
    AguCopyInit();
    sdmaModule = srcOrSnk;
    cpEngType = SdmaOrDfm;

    isZp=copyTdb.getZpadSliceFlag();
    if (sdmaModule == SdmaModuls.AGU_SRC) {
      aguSrcFlag=copyTdb.getAguSrcFlag();
      if((aguSrcFlag ||
          copyTdb.getZpadSliceFlag()) &&
          !copyTdb.getZpadSliceFlag()) {

        aguCp = Pattern.getPatternList(copyTdb.getOffsetSrc(),
            copyTdb.getMemIncSrc(),
            copyTdb.getLengthSrc());
      }

    } else if (sdmaModule == SdmaModuls.AGU_SNK) {
      Shape outPort = new Shape( ((EtensorDescriptor) copyTdb.getPortData(CopyEngTdb.outPort)).getMant().getShape());
      Shape memInc = new Shape( ((EtensorDescriptor) copyTdb.getPortData(CopyEngTdb.outPort)).getMant().getMeminc());

      aguSnkFlag=copyTdb.getAguSnkFlag();
      if(aguSnkFlag) {
        List<Integer> isVisited = new ArrayList<>();
        aguCp = Pattern.getPatternList(copyTdb.getOffsetSnk(),
            copyTdb.getIncSnk(),
            copyTdb.getLengthSnk());

        List<Integer> dimDistances = outPort.getDimDistances();
        // Each sink inc that equals the k-th dim distance of the output shape is replaced by the
        // k-th meminc. For example, distances [1,4] with memincs [1,6] turn an inc of 4 into 6. If
        // several distances match, the last one wins.
        for (int dim = 0; dim < aguCp.size(); dim++) { // check all dims
          isVisited.add(0);
          int distance = aguCp.get(dim).inc;
          for (int nativeDim = 0; nativeDim < dimDistances.size(); nativeDim++) {
            if (distance == dimDistances.get(nativeDim)) {
              aguCp.get(dim).inc = memInc.getDimSizes(nativeDim);
              isVisited.set(dim, 1);
            }
          }
        }
        // Only the first pattern whose inc matched no distance is handled below; -1 means every
        // pattern matched.
        int unvisitedDim = isVisited.indexOf(0);

        List<Integer>  nativeMemIncList = ((EtensorDescriptor) copyTdb.getPortData(CopyEngTdb.outPort)).getMant().getShape().getDimDistances();
        List<Integer>  memIncList = memInc.getDimSizes() ;
        // The layout counts as native when every dim distance equals the meminc at the same index.
        // In that case an unmatched inc needs no adjustment.
        Boolean isNative = true;
         for (int k = 0; k < nativeMemIncList.size(); k++){
            if (!(nativeMemIncList.get(k).equals(memIncList.get(k)))){
              isNative = false;
              break;
            }
         }
        // deal with inc not cover all dims
        if (unvisitedDim >= 0 && !isNative) {
          // Uses the original sink incs, before remapping. It finds the dimension whose original
          // inc is the largest one below the unmatched dimension's inc. The unmatched inc then
          // becomes that dimension's remapped inc times its length. Example: original incs
          // [1,4,10] with dim 2 unmatched; dim 1 is chosen, and if its remapped inc is 6 and its
          // length is 3, dim 2 gets inc 18.
          List<Integer> phyContInt = new ArrayList<>(copyTdb.getIncSnk());
          int unvistedDimInc = phyContInt.get(unvisitedDim);
          int closesetSmallerInc = -1;
          int closesetSmallerDim = 0;
          for (int k = 0; k < isVisited.size(); k++){
            if (phyContInt.get(k) > closesetSmallerInc && phyContInt.get(k) < unvistedDimInc){
              closesetSmallerInc = phyContInt.get(k);
              closesetSmallerDim = k;
            }
          }
          if (closesetSmallerInc != -1) {
            aguCp.get(unvisitedDim).inc = aguCp.get(closesetSmallerDim).inc * aguCp.get(closesetSmallerDim).length;
          }
        }
      }
    }
  }

  /**
   * Static one-call path. It optionally normalizes the pattern with fixDriverPattern, builds
   * patterns from the tensor, runs SetAgu and returns the config list using the undefined default
   * engine.
   */
  public static ConfigList getAguCopyCfg(TensorDescriptor tensorDb,
                                         SdmaModuls sdmaModule,
                                         CopyType cpEngType,
                                         IEngines engine,
                                         boolean isFixPattern,
                                         boolean isZp) {
    TensorDescriptor tensorDesc = isFixPattern ? fixDriverPattern(tensorDb) : tensorDb;

    AguCopy aguCopy = new AguCopy(tensorDesc, sdmaModule, cpEngType);
    aguCopy.SetAgu(tensorDesc, isZp);
    return aguCopy.setGetConfigListParamsAndDefaults(engine);
  }

  /**
   * Patterns start with zero offsets, inc taken from meminc and length taken from the shape.
   * Exactly one of the two flags is set, so SetAgu always takes the SetAguParams path. There, a
   * source without zero-pad rebuilds the patterns from the tensor again.
   */
  public AguCopy(TensorDescriptor tensorDb, SdmaModuls srcOrSnk, CopyType SdmaOrDfm) {
    assert srcOrSnk == SdmaModuls.AGU_SNK ||
           srcOrSnk == SdmaModuls.AGU_SRC : " sdmaModule should be Snk or Src for AguCopy class";
    AguCopyInit();

    sdmaModule = srcOrSnk;
    cpEngType = SdmaOrDfm;
    isZp = false;
    Shape aPort = new Shape(tensorDb.getShape());
    Shape memInc = new Shape(tensorDb.getMeminc());
    List<Integer> offset = new ArrayList<>(Collections.nCopies(aPort.getNumOfDim(), 0));

    if (sdmaModule == SdmaModuls.AGU_SRC) {
      aguSrcFlag=true;
      aguSnkFlag=false;
    } else if (sdmaModule == SdmaModuls.AGU_SNK) {
      aguSrcFlag=false;
      aguSnkFlag=true;
    }
    aguCp = Pattern.getPatternList(offset, memInc.getDimSizes(), aPort.getDimSizes());

  }

  /**
   * Leaves the four empty patterns in place, to be filled through the setters. The copy type is
   * recorded as an engine requirement here; the other constructors do not record it.
   */
  public AguCopy(SdmaModuls srcOrSnk, CopyType SdmaOrDfm) {
    assert srcOrSnk == SdmaModuls.AGU_SNK ||
           srcOrSnk == SdmaModuls.AGU_SRC : " sdmaModule should be Snk or Src for AguCopy class";
    engRequirements.add(new CopyType[]{SdmaOrDfm});
    AguCopyInit();

    isZp=false;
    sdmaModule = srcOrSnk;

    if (sdmaModule == SdmaModuls.AGU_SRC) {
      aguSrcFlag=true;
      aguSnkFlag=false;
    } else if (sdmaModule == SdmaModuls.AGU_SNK) {
      aguSrcFlag=false;
      aguSnkFlag=true;
    }
    cpEngType = SdmaOrDfm;
  }

  /**
   * Stores the caller's list itself, so later changes to that list change this copy's patterns.
   */
  public void setAguSrc(List<Pattern> aguSrc) {
    aguCp = aguSrc;
  }

  public void setAguSnk(List<Pattern> aguSnk) {
    aguCp = aguSnk;
  }

  public List<Pattern> getAguSrc() {
    return aguCp;
  }

  public List<Pattern> getAguSnk() {
    return aguCp;
  }

  public boolean isAguSrcFlag() {
    return aguSrcFlag;
  }

  public boolean isAguSnkFlag() {
    return aguSnkFlag;
  }

  public void setBaseGlobalRef(int baseGlobalRef) {
    this.baseGlobalRef = baseGlobalRef;
  }

  public void setBaseLocalRef(int baseLocalRef) {
    this.baseLocalRef = baseLocalRef;
  }

  public int getBaseGlobalRef() {
    return baseGlobalRef;
  }

  public int getBaseLocalRef() {
    return baseLocalRef;
  }

  /**
   * The length, offset and inc getters each build a new Shape from one field of every pattern, in
   * dimension order.
   */
  public Shape getAguLength() {
    return new Shape(fromPattern2List("length"));
  }

  public Shape getAguOffset() {
    return new Shape(fromPattern2List("offset"));
  }

  public Shape getAguInc() {
    return new Shape(fromPattern2List("inc"));
  }

  /**
   * Replaces the pattern at dimIdx with a new one and keeps its other two fields. dimIdx must
   * already exist, or List.set throws.
   */
  public void setAguLengthDimIdx(int lengthVal, int dimIdx) {
    Pattern patLengthChage = new Pattern(aguCp.get(dimIdx).startIdx, aguCp.get(dimIdx).inc, lengthVal);
    aguCp.set(dimIdx, patLengthChage);
  }

  public void setAguOffsetDimIdx(int offsetVal, int dimIdx) {
    Pattern patLengthChage = new Pattern(offsetVal, aguCp.get(dimIdx).inc, aguCp.get(dimIdx).length);
    aguCp.set(dimIdx, patLengthChage);
  }

  public void setAguIncDimIdx(int incVal, int dimIdx) {
    Pattern patLengthChage = new Pattern(aguCp.get(dimIdx).startIdx, incVal, aguCp.get(dimIdx).length);
    aguCp.set(dimIdx, patLengthChage);
  }

  /**
   * An index past the end appends the pattern. List.add at an index accepts only index == size, so
   * gaps are not allowed.
   */
  public void setAguPatternDimIdx(int startIdx, int incVal, int length, int dimIdx) {
    Pattern patLengthChage = new Pattern(startIdx, incVal, length);
    if (dimIdx < aguCp.size()) {
      aguCp.set(dimIdx, patLengthChage);
    } else {
      aguCp.add(dimIdx, patLengthChage);
    }
  }

  /**
   * Valid indices are 0 to 2, matching the three base-address parts.
   */
  public void setAguAddrDimIdx(int addrVal, int dimIdx) {
    addr[dimIdx] = addrVal;
  }

  public void SetAgu(TensorDescriptor tensorDb) {
    SetAgu(tensorDb, false);
  }

  /**
   * Each recognised bank adds one connectivity requirement. Other banks add none, and the PSUM
   * bank is recognised only for the sink. Addresses and patterns are then computed from the
   * current base references.
   */
  public void SetAgu(TensorDescriptor tensorDb,Boolean zpFlag) {

    MemBankNames memBank = tensorDb.getMemBankName();
    // Engine requirements in sdma copy
    if (sdmaModule == SdmaModuls.AGU_SRC) {
      if (memBank == MemBankNames.L2)
        engRequirements.add(new MemoryConnectivity[]{MemoryConnectivity.SRC_L2});
      if (memBank == MemBankNames.L1_SDSPC)
        engRequirements.add(new MemoryConnectivity[]{MemoryConnectivity.SRC_L1C_FMAP});
      if (memBank == MemBankNames.L1_SDSPA)
        engRequirements.add(new MemoryConnectivity[]{MemoryConnectivity.SRC_L1A});
    }
    if (sdmaModule == SdmaModuls.AGU_SNK) {
      if (memBank == MemBankNames.L2)
        engRequirements.add(new MemoryConnectivity[]{MemoryConnectivity.SNK_L2});
      if (memBank == MemBankNames.L1_SDSPC)
        engRequirements.add(new MemoryConnectivity[]{MemoryConnectivity.SNK_L1C_FMAP});
      if (memBank == MemBankNames.L1_SDSPC_PSUM)
        engRequirements.add(new MemoryConnectivity[]{MemoryConnectivity.SNK_L1C_PSUM});
      if (memBank == MemBankNames.L1_SDSPA)
        engRequirements.add(new MemoryConnectivity[]{MemoryConnectivity.SNK_L1A});
    }

    // With no flag set, for example a CopyEngTdb sink whose sink flag was clear, the patterns are
    // rebuilt directly from the tensor.
    if (zpFlag || aguSrcFlag || aguSnkFlag ){
      SetAguParams(tensorDb, zpFlag);
    }
    else {
      SetAguParamsFromTdb(tensorDb);
    }
  }

  /**
   * unite neighboring small dimensions below thr
   * */
  private static TensorDescriptor uniteSmallDims(final TensorDescriptor tensorDbIn, final int thr) {
    // Repeatedly scans from the last dimension toward the first. Dims k-1 and k merge when their
    // length product is below thr and dim k starts exactly where dim k-1 ends (memincCurr ==
    // memincPrev * lenPrev). After each merge the scan restarts. Example: shape [4,8] with meminc
    // [1,4] becomes shape [32] with meminc [1].
    Shape shapeIn = tensorDbIn.getShape();
    List<Integer> listShapeOut = new ArrayList<>(shapeIn.getDimSizes());
    List<Integer> listMemincOut = new ArrayList<>(tensorDbIn.getMeminc());
    boolean isDone = false;
    while (!isDone) {
      isDone = true;
      for (int k=listShapeOut.size()-1; k>0; k--) {
        int lenPrev = listShapeOut.get(k-1);
        int lenCurr = listShapeOut.get(k);
        int memincPrev = listMemincOut.get(k-1);
        int memincCurr = listMemincOut.get(k);

        // The merged dimension keeps the meminc of dim k-1, which is still the step of its
        // innermost element.
        if ((lenPrev*lenCurr < thr) && (memincCurr == memincPrev*lenPrev)) {
          //unite dims
          listShapeOut.set(k-1, lenPrev*lenCurr);
          listShapeOut.remove(k);
          listMemincOut.remove(k);
          isDone = false;
          break;
        }
      }
    }
    TensorDescriptor res = new TensorDescriptor(new Shape(listShapeOut),
                                                listMemincOut,
                                                tensorDbIn.getBits(),
                                                tensorDbIn.getSimd(),
                                                tensorDbIn.getSimdIdx(),
                                                tensorDbIn.getMemBankName(),
                                                tensorDbIn.getDataPathDims(),
                                                tensorDbIn.getBase(),
                                                tensorDbIn.getUnsigned());
    return res;
  }

  /**
   * remove redundant singleton dimensions
   * */
  private static TensorDescriptor squeezePattern(final TensorDescriptor tensorDbIn) {
    // Indices are collected first and then removed from highest to lowest, so removing one does
    // not shift the indices still to be removed.
    Shape shapeIn = tensorDbIn.getShape();
    List<Integer> listShapeOut = new ArrayList<>(shapeIn.getDimSizes());
    List<Integer> listMemincOut = new ArrayList<>(tensorDbIn.getMeminc());
    List<Integer> dimsToRemove = new ArrayList<>();
    for (int k=0; k<shapeIn.getNumOfDim(); k++){
      if (shapeIn.getDimSizes(k) == 1) {
        dimsToRemove.add(k);
      }
    }
    for (int k=dimsToRemove.size()-1; k>=0; k--){
      int dimtorem = dimsToRemove.get(k);
      listMemincOut.remove(dimtorem);
      listShapeOut.remove(dimtorem);
    }
    TensorDescriptor res = new TensorDescriptor(new Shape(listShapeOut),
                                                listMemincOut,
                                                tensorDbIn.getBits(),
                                                tensorDbIn.getSimd(),
                                                tensorDbIn.getSimdIdx(),
                                                tensorDbIn.getMemBankName(),
                                                tensorDbIn.getDataPathDims(),
                                                tensorDbIn.getBase(),
                                                tensorDbIn.getUnsigned());
    return res;
  }

  /**
   * Finds how to split a 1D dim to two dims (in case big driver pattern)
   * */
  private static List<Integer> splitDim(final int dimSize) {
     // Tries factors k from 2 upward and takes the first k that divides dimSize with dimSize / k
     // within MAX_DIM_LEN. Both branches put the smaller factor first. Example: 40000 skips 2
     // (20000 is too long) and 3 (not a divisor), then gives [4, 10000]. The result is empty when
     // no k works.
     List<Integer> res = new ArrayList<>();
     for (int k=2; k<=MAX_DIM_LEN; k++) {
       if ((dimSize % k == 0) && (dimSize/k <=MAX_DIM_LEN)) {
         if (dimSize < k*k) {
           res.add(dimSize/k);
           res.add(k);
         } else {
           res.add(k);
           res.add(dimSize/k);
         }
         break;
       }
     }
     return res;
  }

  /**
   * In case a single pattern with big dimension - split them to two loops
   * */
  private static TensorDescriptor splitSingleDimPattern(final TensorDescriptor tensorDbIn) {
    Shape shapeIn = tensorDbIn.getShape();
    List<Integer> listShapeOut = new ArrayList<>(shapeIn.getDimSizes());
    List<Integer> listMemincOut = new ArrayList<>(tensorDbIn.getMeminc());

    int dimToFix = -1;
    // Only the first dimension of at least MAX_DIM_LEN is split, and a big dimension at index 3 is
    // left as it is.
    for (int k=0; k<shapeIn.getNumOfDim(); k++){
      if (shapeIn.getDimSizes(k) >= MAX_DIM_LEN) {
        dimToFix = k;
        break;
      }
    }

    if ((dimToFix != -1) && (dimToFix != 3)){
      List<Integer> res = splitDim(shapeIn.getDimSizes(dimToFix));
      if (!res.isEmpty()) {
        // The inner part keeps the old meminc, and the new outer part steps over a whole inner
        // run. Example: 40000 with meminc 1 becomes shape [4, 10000] with memincs [1, 4]. If
        // splitDim finds no factor, the shape is unchanged.
        int dimeMeminc = listMemincOut.get(dimToFix);
        listShapeOut.set(dimToFix, res.get(0));
        listShapeOut.add(dimToFix+1, res.get(1));
        listMemincOut.add(dimToFix+1, dimeMeminc*res.get(0));
      }
    }

    TensorDescriptor res = new TensorDescriptor(new Shape(listShapeOut),
                                                listMemincOut,
                                                tensorDbIn.getBits(),
                                                tensorDbIn.getSimd(),
                                                tensorDbIn.getSimdIdx(),
                                                tensorDbIn.getMemBankName(),
                                                tensorDbIn.getDataPathDims(),
                                                tensorDbIn.getBase(),
                                                tensorDbIn.getUnsigned());
    return res;
  }

  /**
   * refine simple pattern for HW execution
   * */
  public static TensorDescriptor fixDriverPattern(final TensorDescriptor tensorDbIn) {

    // Works on a copy. Squeezing is skipped when the total size is 1, so a single-element tensor
    // keeps its dimensions. Uniting runs before splitting, so a dimension merged up to 256K or
    // more can still be split afterwards.
    TensorDescriptor res = new TensorDescriptor(tensorDbIn);
    // remove redundant singleton dimensions
    if (res.getShape().getTotalSize() != 1) {
      res = squeezePattern(res);
    }

    // unite small dims
    res = uniteSmallDims(res, 256*1024);

    // split single big dim
    res = splitSingleDimPattern(res);

    return res;
  }

  /**
   * Slice count per dimension is ceil(size / thr). For example, a size of 40000 with thr 16383
   * gives 3 slices.
   */
  public static List<Integer> getNumOfSlicePerDimBigDim(TensorDescriptor tdbIn, int thr) {
    List<Integer> res = new ArrayList<>();
    for (int k=0; k<tdbIn.getNofDim(); k++) {
      res.add((int) Math.ceil((double) tdbIn.getDimSize(k)/thr));
    }
    return res;
  }

  /**
   * A dimension whose meminc exceeds thr is cut into slices of length 1 (count = size). Other
   * dimensions stay whole (count = 1).
   */
  public static List<Integer> getNumOfSlicePerDimBigMeminc(TensorDescriptor tdbIn, int thr) {
    List<Integer> res = new ArrayList<>();
    for (int k=0; k<tdbIn.getNofDim(); k++) {
      if (tdbIn.getMeminc().get(k) > thr) {
        res.add(tdbIn.getDimSize(k));
      } else {
        res.add(1);
      }
    }
    return res;
  }

  /**
   * Element-wise maximum. res2 must be at least as long as res1.
   */
  public static List<Integer> getCombineBigPatternDecisions(List<Integer> res1, List<Integer> res2){
    List<Integer> res = new ArrayList<>();
    for (int k=0; k<res1.size(); k++){
      res.add(Math.max(res1.get(k), res2.get(k)));
    }
    return res;
  }

  public static List<TensorDescriptor> convBigTensorToSlicesSingle(List<TensorDescriptor> in, Integer numOfSlices, int dim){
    List<TensorDescriptor> res = new ArrayList<>();
    for (int tindx=0; tindx<in.size(); tindx++) {
      TensorDescriptor curr = in.get(tindx);
      int offset = 0;
      // Each slice has length ceil(total / numOfSlices), and the last one takes the remainder.
      // Example: total 10 in 3 slices gives base 4, offsets 0, 4, 8 and lengths 4, 4, 2. Every
      // slice uses inc 1.
      for (int sliceIndex=0; sliceIndex<numOfSlices; sliceIndex++) {
        int total     = curr.getDimSize(dim);
        int baseSlice = (int) Math.ceil((double) total / numOfSlices);
        int length    = Math.min(baseSlice, total - offset);
        res.add(new TensorDescriptor(curr.getSlice(dim, offset, 1, length)));
        offset += baseSlice;
      }
    }
    return res;
  }


  /**
   * Applies the per-dimension counts from dim 0 upward to every slice made so far. The result
   * holds the product of all counts, ordered with dim 0 outermost.
   */
  public static List<TensorDescriptor> convBigTensorToSlices(TensorDescriptor tdbIn, List<Integer> slices){
    List<TensorDescriptor> res = new ArrayList<>();
    res.add(tdbIn);
    for (int k=0; k<slices.size(); k++) {
      res = convBigTensorToSlicesSingle(res, slices.get(k), k);
    }
    return res;
  }

  /**
   * The input and output slice counts are combined into one count per dimension and applied to
   * both tensors, so the k-th input slice pairs with the k-th output slice. Both tensors must have
   * the same number of dimensions.
   */
  public static Tuple2<List<TensorDescriptor>, List<TensorDescriptor>> getBigTensorSlices(final TensorDescriptor tdbIn, final TensorDescriptor tdbOut){
    List<Integer> numOfSilcesIn1 = getNumOfSlicePerDimBigDim(tdbIn, MAX_DIM_LEN);
    List<Integer> numOfSilcesIn2 = getNumOfSlicePerDimBigMeminc(tdbIn, MAX_DIM_INC);
    List<Integer> numOfSlicesIn = getCombineBigPatternDecisions(numOfSilcesIn1, numOfSilcesIn2);
    List<Integer> numOfSilces1Out = getNumOfSlicePerDimBigDim(tdbOut, MAX_DIM_LEN);
    List<Integer> numOfSilces2Out = getNumOfSlicePerDimBigMeminc(tdbOut, MAX_DIM_INC);
    List<Integer> numOfSlicesOut = getCombineBigPatternDecisions(numOfSilces1Out, numOfSilces2Out);
    List<Integer> numOfSlices = getCombineBigPatternDecisions(numOfSlicesOut, numOfSlicesIn);
    List<TensorDescriptor> resIn = convBigTensorToSlices(tdbIn, numOfSlices);
    List<TensorDescriptor> resOut = convBigTensorToSlices(tdbOut, numOfSlices);

    return new Tuple2<List<TensorDescriptor>, List<TensorDescriptor>>(resIn, resOut);
  }

  /**
   * Each pattern list yields one tensor. Every pattern list is applied to the original tdbIn, with
   * one getSlice per dimension using that pattern's start, inc and length.
   */
  public static List<TensorDescriptor> getPartitionToBigTensors(final TensorDescriptor tdbIn, List<List<Pattern>> slices){
    List<TensorDescriptor> res = new ArrayList<>();
    TensorDescriptor temp = null;

    for (List<Pattern> curPattern: slices) {
       temp = tdbIn;
       for (int dimIdx=0; dimIdx < curPattern.size(); dimIdx++) {
         temp = temp.getSlice(dimIdx, curPattern.get(dimIdx).startIdx, curPattern.get(dimIdx).inc, curPattern.get(dimIdx).length);
       }
       res.add(temp);
    }
    return res;
  }

  /**
   * Each input slice yields numOfDup patterns whose start along dim moves forward by whole
   * lengths. Example: start 0, length 8 and numOfDup 3 give starts 0, 8 and 16 with the same
   * length.
   */
  public static List<List<Pattern>> getSubPatterns(List<List<Pattern>> slices, int dim, int numOfDup) {
    List<List<Pattern>> newSlices = new ArrayList<>();
    //create the copy Patterns

    List<Integer> startIdx = new ArrayList<>();
    List<Integer> inc = new ArrayList<>();
    List<Integer> length = new ArrayList<>();

    for (List<Pattern> currentSlice: slices) {
      // each slice builds its patterns from its own axes only
      startIdx.clear();
      inc.clear();
      length.clear();
      for (int axis = 0; axis < currentSlice.size(); axis++) {
        startIdx.add(currentSlice.get(axis).startIdx);
        inc.add(currentSlice.get(axis).inc);
        length.add(currentSlice.get(axis).length);
      }
      for (int i = 0; i < numOfDup; i++) {
        startIdx.set(dim, (currentSlice.get(dim).startIdx + i * (currentSlice.get(dim).length)));
        List<Pattern> addP = Pattern.getPatternList(startIdx, inc, length);
        newSlices.add(addP);
      }
    }

    return newSlices;
  }


  /**
   * Starts from the tensor's total size and replaces aguCp entries 0 to nofDim-1 with zero-offset
   * patterns. The tensor may have at most aguCp.size() dimensions, or List.set throws. Higher
   * entries keep their earlier values.
   */
  private void SetAguParamsFromTdb(TensorDescriptor tensorDb) {
    // TDB with agu=false

    nofDim = tensorDb.getNofDim();
    totalRpt = tensorDb.getShape().getTotalSize();

    // ----- calculate addr -----//
    if (CfgOptimizationLevel.CancelGlobalLocalBasesOpt.isOptimized()) {
      addr[0] = AddrSpaceApi.getCopyMemBankStartAddr(tensorDb.getMemBankName())
              + tensorDb.getBase();
      addr[1] = 0;
      addr[2] = 0;
    } else {
      addr[0] = AddrSpaceApi.getCopyMemBankStartAddr(tensorDb.getMemBankName())
              + tensorDb.getBase()
              - baseLocalRef - baseGlobalRef;

      addr[1] = baseLocalRef;
      addr[2] = baseGlobalRef;
    }

    for (int dimIdx = 0; dimIdx < nofDim; dimIdx++) {
      int inc = tensorDb.getDimInc(dimIdx);
      int length = tensorDb.getDimSize(dimIdx);
      Pattern patLengthChage = new Pattern(0, inc, length);
      aguCp.set(dimIdx, patLengthChage);
    }

  }

  private void SetAguParams(TensorDescriptor tensorDb,Boolean zpFlag) {
    // True for the sink, and for the source with zero-pad: the existing patterns are kept, with
    // their fields rebuilt as new Pattern objects, and totalRpt is the product of their lengths.
    // Otherwise the source patterns are cleared and rebuilt from the tensor with zero offsets, and
    // totalRpt is the tensor's total size.
    Boolean aguOrTdb = (sdmaModule==SdmaModuls.AGU_SNK || (sdmaModule == SdmaModuls.AGU_SRC && zpFlag));

    totalRpt = 1;

    // ----- calculate addr -----//
    if (CfgOptimizationLevel.CancelGlobalLocalBasesOpt.isOptimized()) {
      addr[0] = AddrSpaceApi.getCopyMemBankStartAddr(tensorDb.getMemBankName())
                + tensorDb.getBase();
      addr[1] = 0;
      addr[2] = 0;
    } else {
      addr[0] = AddrSpaceApi.getCopyMemBankStartAddr(tensorDb.getMemBankName())
                + tensorDb.getBase()
                - baseLocalRef - baseGlobalRef;

      addr[1] = baseLocalRef;
      addr[2] = baseGlobalRef;
    }
    int shapeSize = aguOrTdb ? aguCp.size() :  tensorDb.getNofDim();
    if (!aguOrTdb) {
      aguCp.clear();
    }
    for (int dimIdx = 0; dimIdx < shapeSize; dimIdx++) {
      int inc = aguOrTdb ? aguCp.get(dimIdx).inc : tensorDb.getDimInc(dimIdx);
      int length = aguOrTdb ? aguCp.get(dimIdx).length : tensorDb.getDimSize(dimIdx);
      int offset = aguOrTdb ? aguCp.get(dimIdx).startIdx : 0;
      Pattern patLengthChage = new Pattern(offset, inc, length);
      if (!aguOrTdb){
        aguCp.add(dimIdx, patLengthChage);
      }else {
        aguCp.set(dimIdx, patLengthChage);
      }
      // A zero-length pattern makes totalRpt 0. SetCopySrc and SetCopySnk then recompute it from
      // the non-zero repeats.
      totalRpt = totalRpt * (aguOrTdb ? aguCp.get(dimIdx).length : tensorDb.getDimSize(dimIdx));
    }
    if (!aguOrTdb)
      totalRpt = tensorDb.getShape().getTotalSize();
  }

  @Override
  public void setConfigListParams() {
    // At most four dimensions map to registers. More than four patterns would overrun these
    // arrays.
    int[] offset = new int[4];
    int[] length = new int[4];
    int[] inc = new int[4];
    // reset the arr
    Arrays.fill(offset, 0);
    Arrays.fill(length, 0);
    Arrays.fill(inc, 0);
    // Every pattern length is checked against the per-dimension limit before anything is written.
    checkLengthValidSize();
    for (int i = 0; i < aguCp.size(); i++) {
      offset[i] = aguCp.get(i).startIdx;
      length[i] = aguCp.get(i).length;
      inc[i] = aguCp.get(i).inc;
    }
    int thr = 1024;
    // Walks down from the last dimension toward dim 1 while the length is at most 1. It stops at a
    // length-1 dimension with a non-zero offset, because that offset still matters. Example:
    // lengths [8,4,1,1] with zero offsets give thr 2, so dims 2 and 3 are written as zeros. Dim 0
    // is never cleared, and the start value 1024 clears nothing.
    for (int i = aguCp.size()-1; i >= 1 && length[i] <= 1 && !(offset[i] != 0 && length[i] == 1); i--){
      thr = i;
    }
    // Offsets are zeroed along with the lengths because validatePattern requires a zero offset
    // wherever the repeat is 0.
    for (int i = thr; i < aguCp.size(); i++) {
      offset[i] = 0;
      length[i] = 0;
      inc[i] = 0;
    }


    if (sdmaModule == SdmaModuls.AGU_SRC) {
      SetCopySrc(offset, inc, length);
    } else if (sdmaModule == SdmaModuls.AGU_SNK) {
      SetCopySnk(offset, inc, length);
    } else
      assert (false);
  }

  /**
   * Writes four OFST/INC/MOD/RPT groups, then the three base parts split into low and high halves.
   */
  private void SetCopySrc(int[] offset, int[] inc, int[] repeat) {
    addToCfgList(SdmaRegsE.SRC_ND_AGU_OFST_1, offset[0]);
    addToCfgList(SdmaRegsE.SRC_ND_AGU_INC_1, inc[0]);
    addToCfgList(SdmaRegsE.SRC_ND_AGU_MOD_1, mod[0]);
    addToCfgList(SdmaRegsE.SRC_ND_AGU_RPT_1, repeat[0]);

    addToCfgList(SdmaRegsE.SRC_ND_AGU_OFST_2, offset[1]);
    addToCfgList(SdmaRegsE.SRC_ND_AGU_INC_2, inc[1]);
    addToCfgList(SdmaRegsE.SRC_ND_AGU_MOD_2, mod[1]);
    addToCfgList(SdmaRegsE.SRC_ND_AGU_RPT_2, repeat[1]);

    addToCfgList(SdmaRegsE.SRC_ND_AGU_OFST_3, offset[2]);
    addToCfgList(SdmaRegsE.SRC_ND_AGU_INC_3, inc[2]);
    addToCfgList(SdmaRegsE.SRC_ND_AGU_MOD_3, mod[2]);
    addToCfgList(SdmaRegsE.SRC_ND_AGU_RPT_3, repeat[2]);

    addToCfgList(SdmaRegsE.SRC_ND_AGU_OFST_4, offset[3]);
    addToCfgList(SdmaRegsE.SRC_ND_AGU_INC_4, inc[3]);
    addToCfgList(SdmaRegsE.SRC_ND_AGU_MOD_4, mod[3]);
    addToCfgList(SdmaRegsE.SRC_ND_AGU_RPT_4, repeat[3]);

    // ----- calculate addr -----//
    int fullAddress = addr[0] + addr[1] + addr[2];
    addr[0] = fullAddress - baseGlobalRef - baseLocalRef;
    addr[1] = baseLocalRef;
    addr[2] = baseGlobalRef;

    //Base Addresses
    addToCfgList(SdmaRegsE.SRC_ND_AGU_BASE_0_LOW, AddrSpaceApi.getBaseLow(addr[0]));
    addToCfgList(SdmaRegsE.SRC_ND_AGU_BASE_0_HIGH, AddrSpaceApi.getBaseHigh(addr[0]));

    addToCfgList(SdmaRegsE.SRC_ND_AGU_BASE_1_LOW, AddrSpaceApi.getBaseLow(addr[1]));
    addToCfgList(SdmaRegsE.SRC_ND_AGU_BASE_1_HIGH, AddrSpaceApi.getBaseHigh(addr[1]));

    addToCfgList(SdmaRegsE.SRC_ND_AGU_BASE_2_LOW, AddrSpaceApi.getBaseLow(addr[2]));
    addToCfgList(SdmaRegsE.SRC_ND_AGU_BASE_2_HIGH, AddrSpaceApi.getBaseHigh(addr[2]));

    if (totalRpt == 0) {
      totalRpt = 1;
      for (int dim = 0; dim < 4; dim++) {
        if (repeat[dim] != 0) {
          totalRpt = totalRpt * (repeat[dim]);
        }
      }
    }
    // The source flow size is always written as 0.
    addToCfgList(SdmaRegsE.SRAM_SRC_FLOW_SIZE, 0);
    // DFM limits apply to every copy type other than SDMA.
    validatePattern(offset, inc, repeat, mod, true, cpEngType != CopyType.SDMA, isZp);
  }

  /**
   * Checks each of the four dimensions: a zero repeat needs a zero offset. A repeat above 1 must
   * stay within the per-dimension repeat and increment limits. For DFM, the product of the
   * non-zero repeats must be at most 65535. Example: repeats [256,256,0,0] give 65536, which fails
   * for DFM.
   */
  private static void validatePattern(int[] offset, int[] inc, int[] repeat, int[] mod, boolean isAguSrc, boolean isDfm, boolean isZp) {
    int maxRptPerDim = MAX_AGU_REPEAT_PER_DIM;
    int maxTotalSize = MAX_AGU_TOTAL_REPEAT;
    int maxIncPerDim = MAX_DIM_INC;

    // Check if TigerZP
    if (isAguSrc && isZp && HwDescApi.getInstance().getCrSystem() == HwDescSystems.TIGER){
        maxRptPerDim = 4095; // 2^12-1 for slice size in Tiger
    }
    if (!isDfm) {
        maxTotalSize = 4194240;  // total copy size for regular copy (except fln)
    }

    int totalrpt = 1;
    for (int dim = 0; dim < 4; dim++) {
      if (repeat[dim] != 0) {
        totalrpt = totalrpt * (repeat[dim]);
      }
      else { // repeat == 0
        TestOptions.getInstance().assertion(offset[dim] == 0,
                "Wrong SDMA configuration. If RPT[dim] = 0, than OFFSET[dim] = 0. Axis = " + dim + ", offset = " + offset[dim]);
      }
      if (repeat[dim] > 1) {
          TestOptions.getInstance().assertion(repeat[dim] <= maxRptPerDim,
                  "Tensor exceeded the max axis size, physical axis [" + dim + "] =" + repeat[dim] + " , upper bound is: " + maxRptPerDim);
        TestOptions.getInstance().assertion(inc[dim] <= maxIncPerDim,
                "Tensor exceeded the max axis " + dim + " increment size, increment size = " + inc[dim] + " , upper bound is: " + maxIncPerDim);
      }
    }
    if (isDfm)
        TestOptions.getInstance().assertion(totalrpt <= maxTotalSize,
                "Tensor exceeded the max size for FLN, " + totalrpt + " bigger than max size =" + maxTotalSize);
  }

  /**
   * Same register layout and address re-split as SetCopySrc, written to the sink registers.
   */
  private void SetCopySnk(int[] offset, int[] inc, int[] repeat) {
     addToCfgList(SdmaRegsE.SNK_ND_AGU_OFST_1, offset[0]);
     addToCfgList(SdmaRegsE.SNK_ND_AGU_INC_1, inc[0]);
     addToCfgList(SdmaRegsE.SNK_ND_AGU_MOD_1, mod[0]);
     addToCfgList(SdmaRegsE.SNK_ND_AGU_RPT_1, repeat[0]);

     addToCfgList(SdmaRegsE.SNK_ND_AGU_OFST_2, offset[1]);
     addToCfgList(SdmaRegsE.SNK_ND_AGU_INC_2, inc[1]);
     addToCfgList(SdmaRegsE.SNK_ND_AGU_MOD_2, mod[1]);
     addToCfgList(SdmaRegsE.SNK_ND_AGU_RPT_2, repeat[1]);

     addToCfgList(SdmaRegsE.SNK_ND_AGU_OFST_3, offset[2]);
     addToCfgList(SdmaRegsE.SNK_ND_AGU_INC_3, inc[2]);
     addToCfgList(SdmaRegsE.SNK_ND_AGU_MOD_3, mod[2]);
     addToCfgList(SdmaRegsE.SNK_ND_AGU_RPT_3, repeat[2]);

     addToCfgList(SdmaRegsE.SNK_ND_AGU_OFST_4, offset[3]);
     addToCfgList(SdmaRegsE.SNK_ND_AGU_INC_4, inc[3]);
     addToCfgList(SdmaRegsE.SNK_ND_AGU_MOD_4, mod[3]);
     addToCfgList(SdmaRegsE.SNK_ND_AGU_RPT_4, repeat[3]);

    // ----- calculate addr -----//
    int fullAddress = addr[0]  + addr[1]  + addr[2];
    addr[0] = fullAddress - baseGlobalRef - baseLocalRef;
    addr[1] = baseLocalRef;
    addr[2] = baseGlobalRef;

    //Base Addresses
    addToCfgList(SdmaRegsE.SNK_ND_AGU_BASE_0_LOW, AddrSpaceApi.getBaseLow(addr[0]));
    addToCfgList(SdmaRegsE.SNK_ND_AGU_BASE_0_HIGH, AddrSpaceApi.getBaseHigh(addr[0]));

    addToCfgList(SdmaRegsE.SNK_ND_AGU_BASE_1_LOW, AddrSpaceApi.getBaseLow(addr[1]));
    addToCfgList(SdmaRegsE.SNK_ND_AGU_BASE_1_HIGH, AddrSpaceApi.getBaseHigh(addr[1]));

    addToCfgList(SdmaRegsE.SNK_ND_AGU_BASE_2_LOW, AddrSpaceApi.getBaseLow(addr[2]));
    addToCfgList(SdmaRegsE.SNK_ND_AGU_BASE_2_HIGH, AddrSpaceApi.getBaseHigh(addr[2]));

    // The product skips zero lengths, as on the source side.
    if (totalRpt == 0) {
      updateTotalRpt();
    }
    // For non-SDMA copies the flow size carries the total repeat count; for SDMA it is 0.
    addToCfgList(SdmaRegsE.CPA_SRC_FLOW_SIZE, cpEngType != CopyType.SDMA ? totalRpt : 0);
    validatePattern(offset, inc, repeat, mod, false, cpEngType != CopyType.SDMA, false);
  }


  /**
   * The field name must be "length", "offset" or "inc". Any other name trips the assert when
   * assertions are on, and otherwise adds nothing.
   */
  private List<Integer> fromPattern2List(String field) {
    List<Integer> list = new ArrayList<Integer>();
    for (int i = 0; i < aguCp.size(); i++) {
      switch (field) {
      case "length":
        list.add(aguCp.get(i).length);
        break;
      case "offset":
        list.add(aguCp.get(i).startIdx);
        break;
      case "inc":
        list.add(aguCp.get(i).inc);
        break;
      default:
        assert (false);
      }
    }
    return list;
  }

  /**
   * Sets defaults and parameters and returns the config list
   *
   * @param sdmaEng   sdma engine to help allocation of configFormat
   * @param sdspEng   engine used for the defaults and the config list
   */
  public ConfigList setGetConfigListParamsAndDefaults(IEngines sdmaEng, IEngines sdspEng) {
    // Call order matters. The engine allocation comes first, then defaults for the copy type, then
    // the pattern registers, which can overwrite defaults. The resulting list is read from sdspEng
    // and carries the allocation.
    setEngAlloc(sdmaEng);
    setDefaultsConfig(cpEngType, sdspEng);
    setConfigListParams();
    ConfigList configList = getConfigList(sdspEng);
    configList.setEngAlloc(engAlloc);
    return configList;
  }

  public ConfigList setGetConfigListParamsAndDefaults(IEngines sdmaEng) {
    return setGetConfigListParamsAndDefaults(sdmaEng, EnginesCommon.UNDEFINED);
  }




  /**
   * Sets parameters (without defaults) and returns the config list
   *
   * @param sdmaEng   sdma engine to help allocation of configFormat
   */
  public ConfigList setGetConfigListParams(IEngines sdmaEng) {
    // Skips the defaults, and takes the config list from sdmaEng rather than from a separate
    // default engine.
    setEngAlloc(sdmaEng);
    setConfigListParams();
    ConfigList configList = getConfigList(sdmaEng);
    configList.setEngAlloc(engAlloc);
    return configList;
  }




  private void AguCopyInit() {
    nofDim = 1;
    baseGlobalRef = 0;
    baseLocalRef = 0;
    mod = new int[4];
    addr = new int[3];
    Arrays.fill(addr, 0);
    Arrays.fill(mod, 0);
    // All four entries are the same Pattern object, so changing one entry's fields in place would
    // change all four. The per-dimension setters replace entries instead.
    Pattern patEmpty = new Pattern(0, 0, 0);
    aguCp = new ArrayList<Pattern>();
    aguCp.add(patEmpty);
    aguCp.add(patEmpty);
    aguCp.add(patEmpty);
    aguCp.add(patEmpty);
    aguSrcFlag = false;
    aguSnkFlag = false;
  }

  public int getTotalRpt() {
    return totalRpt;
  }

  public void setTotalRpt(int totalRpt) {
    this.totalRpt = totalRpt;
  }

  /**
   * Zero lengths are skipped, so unused trailing dimensions do not zero the product. If all
   * lengths are zero the result is 1.
   */
  public void updateTotalRpt() {
    int totalRpt = 1;

    for (int i = 0; i < aguCp.size(); i++) {
      if (aguCp.get(i).length != 0)
        totalRpt = totalRpt * aguCp.get(i).length;
    }
    this.totalRpt = totalRpt;
  }

  /**
   * Reports through TestOptions rather than throwing. The check covers every pattern, including
   * entries beyond the four that reach registers.
   */
  public void checkLengthValidSize() {
    int curSize = 0;
    for (int i = 0; i < aguCp.size(); i++) {
      curSize = aguCp.get(i).length;
      TestOptions.getInstance().assertion(curSize <= MAX_AGU_REPEAT_PER_DIM,
              "Tensor too big for FLN, Axis" + i + "=" + curSize + " bigger than max Axis Size =" + MAX_AGU_REPEAT_PER_DIM);
    }
  }

}
