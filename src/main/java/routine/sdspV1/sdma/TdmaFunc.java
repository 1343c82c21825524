/*
 * Plans copy-engine transfers between tensor descriptors: predicates decide whether a copy is in
 * place, uses large strides or should be spread over several engines, and calcNumOfCopyInParallel
 * picks the engine count and the source and sink axes to split. fixAguPattern reshapes a pattern
 * list to agree with a reference pattern. It sorts axes by stride, splits axes until lengths agree
 * with the reference, pads or trims the reference to the same rank, copies stride and start from
 * it, then merges axes down to four. These helpers change the lists they receive, including the
 * reference and the permutation list, so they must run in that order.
 */
package routine.sdspV1.sdma;

import cfgModel.Command;

import dsp.common.Pattern;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.Triplet;
import dsp.common.enums.MemBankNames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TdmaFunc {
    /**
     * True for every bank except NONE and VIRTUAL.
     */
    public static boolean isMemBankOp(MemBankNames name){return (name!=MemBankNames.NONE && name !=MemBankNames.VIRTUAL); }
    public static void setSplitValue(Command cmnd,int val1,TensorDescriptor t){
        int MemBankBias = 17*t.getMemBankName().ordinal();
        int sizeBias =0;
        for(int k=0;k<t.getNofDim() ; k++){
            sizeBias +=t.getDimSize(k)*7^k+1;
        }
        // The result combines val1, 17 times the bank's ordinal and a term summed over all axes,
        // so descriptors on different banks or with different sizes tend to get different split
        // values.
        cmnd.splitValue =val1 + MemBankBias + sizeBias;
    }

    public static Triplet<Integer,Integer,Integer> numberOfCopyEngine(TensorDescriptor srcMnt, TensorDescriptor snkMnt,List<Integer> parallelEngSrcDims,List<Integer> parallelEngSnkDims, int maxNumOfCopies){
        return null;

    }
    public static boolean isBigMemincDetected(TensorDescriptor inMant, TensorDescriptor outMant){

        // Returns true as soon as either descriptor has an axis whose meminc is at least 32768 and
        // whose size exceeds 1; an axis of size 1 is skipped because its stride is never stepped.
        for(int dim=0;dim<inMant.getNofDim();dim++){
            if((inMant.getMeminc().get(dim)>=32768 ) && inMant.getDimSize(dim)>1){
                return true;
            }
        }
        for(int dim=0;dim<outMant.getNofDim();dim++){
            if((outMant.getMeminc().get(dim)>=32768 ) && outMant.getDimSize(dim)>1){
                return true;
            }
        }
        return false;
    }

    // I am ignoring ND strides in inputMant and outputMant DMA descriptors I am assuming that all lengths are aligned
    public static boolean isMultipleCopies(TensorDescriptor inMant, TensorDescriptor outMant, boolean ForceSingleCopy, List<Integer> parallelEngSrcDims, List<Integer> parallelEngSnkDims) {

        boolean multipleCopiesFlag = false;

        if (ForceSingleCopy) {
            return false;
        }

        // With no axis pairs to split over, a multi-engine copy cannot be set up.
        if( parallelEngSnkDims.size()==0 ||  parallelEngSrcDims.size()==0){
            return false;
        }

        MemBankNames srcMantBankName = MemBankNames.VIRTUAL;
        MemBankNames dstMantBankName = MemBankNames.VIRTUAL;
        srcMantBankName = inMant.getMemBankName();
        dstMantBankName = outMant.getMemBankName();

        Integer inMantTotalSize = 1;

        for( int dim = 0; dim < inMant.getNofDim(); ++dim) {
            inMantTotalSize *= inMant.getDimSize(dim);
        }

        boolean srcL2dstL2;
        boolean srcL2dstL1C;
        srcL2dstL2 = srcMantBankName == MemBankNames.L2 && dstMantBankName == MemBankNames.L2;
        srcL2dstL1C = srcMantBankName == MemBankNames.L2 && dstMantBankName == MemBankNames.L1_SDSPC;

        boolean inputBigSize;
        // && binds tighter than ||, so this reads (L2 to L2 with at least 128 elements) or (L2 to
        // L1_SDSPC with at least 64); for example, an 8x16 L2-to-L2 tensor has 128 elements and
        // qualifies.
        inputBigSize = srcL2dstL2 && inMantTotalSize >= 128 || srcL2dstL1C && inMantTotalSize >= 64;
        multipleCopiesFlag = (srcL2dstL2 || srcL2dstL1C) && inputBigSize;
        return multipleCopiesFlag;
    }

    public static Triplet<Integer,Integer,Integer> calcNumOfCopyInParallel(TensorDescriptor inMant, TensorDescriptor outMant ,int maxCpEng, List<Integer> parallelEngSrcDims,List<Integer> parallelEngSnkDims,Boolean isBigMeminDetected){
    	// Each value is the last index of its list; empty lists give -1, so both loops and the
    	// fallback are skipped and the result is (1,-1,-1).
    	Integer SrcNoOptionalDim =  parallelEngSrcDims.size()-1;
    	Integer SnkNofOptionalDim =  parallelEngSnkDims.size()-1;
        Integer numCopies=1;
        Integer SrcdimCpBreak=-1;
        Integer SnkdimCpBreak=-1;
    	TestOptions.getInstance().logger.error(SrcNoOptionalDim.equals(SnkNofOptionalDim),
    			"(parallelEngSrcDims != parallelEngSrcDims) parallelEng should be equal for Src and Snk");

        // Tries engine counts from maxCpEng down to 2 and stops at the first count that divides
        // some axis pair evenly; with maxCpEng 4 and sizes 6 and 6, 4 fails and 3 is chosen.
        for(Integer copies=maxCpEng; copies >1 && numCopies<=1; --copies)
    	{
            // Pairs are scanned from the last listed one backward, and the first pair that both
            // sizes divide wins.
            for(Integer dim=SrcNoOptionalDim; dim >=0; --dim)
            {
            	Integer srcBreakSizeInDim = inMant.getDimSize(parallelEngSrcDims.get(dim));
            	Integer snkBreakSizeInDim = outMant.getDimSize(parallelEngSnkDims.get(dim));
            	if( srcBreakSizeInDim % copies == 0 && snkBreakSizeInDim % copies == 0)
            	{
            		numCopies = copies;
            		SrcdimCpBreak=parallelEngSrcDims.get(dim);
                    SnkdimCpBreak=parallelEngSnkDims.get(dim);
            		break;
            	}
            	// When a big meminc was detected, only the last listed pair is tried for each
            	// count; otherwise the scan moves on to earlier pairs.
            	if((!isBigMeminDetected))
                {
                    continue;
                }
                else {
                    break;
                }
    	    }
    	}
        // If no count divides any pair, maxCpEng copies are still used on the last pair when both
        // its sizes are at least maxCpEng; with maxCpEng 4 and sizes 5 and 7, 4, 3 and 2 all fail,
        // min is 5, and 4 copies result.
        if(numCopies==1 && SrcNoOptionalDim>=0 && maxCpEng>1){
            SrcdimCpBreak=parallelEngSrcDims.get(SrcNoOptionalDim);
            SnkdimCpBreak=parallelEngSnkDims.get(SnkNofOptionalDim);
            numCopies = maxCpEng;
            Integer srcBreakSizeInDim = inMant.getDimSize(parallelEngSrcDims.get(SrcNoOptionalDim));
            Integer snkBreakSizeInDim = outMant.getDimSize(parallelEngSnkDims.get(SrcNoOptionalDim));
            if(Math.min(srcBreakSizeInDim,snkBreakSizeInDim)<maxCpEng ){
                numCopies=1;
                SrcdimCpBreak=-1;
                SnkdimCpBreak=-1;
            }

        }
    	// The triplet is (copy count, source axis, sink axis), with -1 axes when there is a single
    	// copy.
    	return new Triplet<Integer,Integer,Integer>(numCopies,SrcdimCpBreak,SnkdimCpBreak);
    }

    public static boolean isCpInplace(TensorDescriptor input, TensorDescriptor output){
        // A copy counts as in place when both descriptors share the same bank and base.
        return (input.memBankName.equals(output.memBankName)) && (input.base.equals(output.base));
    }

    public static boolean isBigConv(boolean cond,TensorDescriptor input, TensorDescriptor output){
        boolean res = false;
        boolean isShapesSame=true;
        // When cond is false the result is false. Otherwise it is true if shapes differ on some
        // axis of the input's rank, if any size reaches 16K, or if any meminc reaches 32K; an
        // input with no axes gives false.
        if(cond){
            res=true;
            int cntdimSize=0;
            int cntMemIncSize=0;
            int dimSizeThr = 16*1024; // 16K
            int memIncSizeThr = 32*1024; // 32K
            for(int k=0;k<input.getNofDim(); k++){
                if(input.shape.getDimSizes(k) != output.shape.getDimSizes(k)) {
                    isShapesSame=false;
                }
                if(isShapesSame && input.shape.getDimSizes(k) < dimSizeThr ){
                    cntdimSize++;
                }
            }
            // Once res is true here, the meminc loop counts nothing, so the final assignment keeps
            // it true.
            res = (cntdimSize != input.getNofDim())  ? true : false;
            for(int l=0;l<input.getNofDim();l++){
                if((isShapesSame) && (!res) && input.getMeminc().get(l) < memIncSizeThr){
                    cntMemIncSize++;
                }
            }
            res = (cntMemIncSize != input.getNofDim())  ? true : false;
        }
        return res;
    }

    public static List<Pattern> tdb2Pattern(TensorDescriptor td){
        // Every axis gets a start offset of 0, with strides and sizes taken from the descriptor.
        return Pattern.getPatternList(new ArrayList<>(Collections.nCopies(td.getShape().getNumOfDim(),0)), td.getMeminc(),td.getShape().getDimSizes());
    }

    //todo : add validity check for result
    public static List<Pattern> fixAguPattern(List<Pattern> in, TensorDescriptor td){
        // The reference is built fresh from td, so only the caller's list is changed.
        return fixAguPattern(in,tdb2Pattern(td));
    }
    public static List<Pattern> fixAguPattern(List<Pattern> in, List<Pattern> ref){

        // The permutation sorts axes by rising stride, and the splitting step extends it as axes
        // are split.
        List<Integer> permute = getPermuteList(in);
        allignPatternsRpt(in, permute, ref);
        // This must run before strides are copied, because that step loops over the reference's
        // size and indexes into in.
        allignOnes(in,ref);
        allignPatternsIncOffset(in, permute,ref);
        // Merges axes until at most four remain, with each merged length at most 0x3fff.
        uniteDims(in,4,0x3fff);
        return in;
    }

    public static void allignOnes(List<Pattern> in,List<Pattern> ref){
        // Each call adds or removes one reference entry and recurses until both lists have the
        // same size.
        if(in.size()==ref.size()) {
            return;
        }
        if(in.size()>ref.size()){
            Pattern lastdim = ref.get(ref.size()-1);
            // When in has more axes, the reference gains an entry of length 1 whose stride
            // continues past its last axis.
            ref.add(new Pattern(0,lastdim.inc*lastdim.length,1));
        }else if( in.size()<ref.size()){
            ref.remove(ref.size()-1);
        }
        allignOnes(in,ref);
    }

    public static void uniteDims(List<Pattern> in, int maxNumOfDims, int maxDimSize ){
        // Recursion ends once the rank is small enough or no pair can merge, so the list may still
        // have more than maxNumOfDims entries.
        if(in.size() <= maxNumOfDims){
            return;
        }
        List<Integer> rpt = Pattern.getField(in, Pattern.fields.RPT );
        List<Integer> inc = Pattern.getField(in, Pattern.fields.INC);
        List<Integer> offset =Pattern.getField(in, Pattern.fields.OFFSET);
        int dim = -1;
        // A pair where either axis repeats once is merged first, since a length-1 axis adds no
        // step.
        for(int i= 1; i<in.size();i++){
            if(rpt.get(i-1)==1 || rpt.get(i)==1){
               dim=i;
               break;
            }
        }
        if(dim==-1) {
            for (int i = 1; i < in.size(); i++) {
                // Merges contiguous axes: stride 1 with length 4 followed by stride 4 with length
                // 8 becomes stride 1 with length 32, if 32 is at most maxDimSize and both offsets
                // are 0.
                if (inc.get(i) == inc.get(i-1)*rpt.get(i-1) && offset.get(i)==0 && offset.get(i-1)==0  && rpt.get(i-1)*rpt.get(i)<=maxDimSize ){
                    dim=i;
                    break;
                }
            }
            if( dim != -1) {
                Pattern d2 = in.get(dim);
                Pattern d1 = in.get(dim - 1);
                d1.length *= d2.length;
                in.remove(dim);
            }
        }else{
            Pattern d2 = in.get(dim);
            Pattern d1 = in.get(dim-1);
            // If the length-1 axis comes first, the second axis survives with its own stride;
            // otherwise the first keeps its stride and absorbs the second's length.
            if ( d1.length==1){
                d2.length = d1.length*d2.length;
                in.remove(dim - 1);
            }else{
                d1.length *= d2.length;
                in.remove(dim);
            }
        }
        if(dim==-1) {
            return;
        }
        uniteDims(in,maxNumOfDims,maxDimSize);
    }

    public static void allignPatternsIncOffset(List<Pattern> in, List<Integer> permute, List<Pattern> ref){
        // The reference is held in sorted-stride order, so it is mapped back to in's order before
        // inc and startIdx are copied; lengths were already aligned by earlier steps.
        List<Pattern> refIpermuted = Pattern.ipermute(ref,permute);
        for(int i=0;i<refIpermuted.size();i++){
            in.get(i).inc = refIpermuted.get(i).inc;
            in.get(i).startIdx =refIpermuted.get(i).startIdx;
        }
    }

    public static void allignPatternsRpt(List<Pattern> in,List<Integer> permute, List<Pattern> ref){
        // Lengths are compared in sorted-stride order, the same order the reference uses.
        List<Pattern> inPermuted = Pattern.permute(in,permute);
        int dimToSplit = getDimToSplit(inPermuted, ref);

        if(dimToSplit<0) {
            return;
        }
        // The longer axis is split to the shorter length: in-sorted [32] against reference [4,8]
        // becomes [4,8], with the second part's stride 4 times the first's.
        if(inPermuted.get(dimToSplit).length > ref.get(dimToSplit).length){
            // The permutation is extended first so the inverse permute gets a list of the new
            // length.
            splitDim(permute, dimToSplit);
            in.clear();
            in.addAll(Pattern.ipermute(splitDim(inPermuted, dimToSplit, ref.get(dimToSplit).length), permute));
        }else {
            splitDim(ref, dimToSplit, inPermuted.get(dimToSplit).length);
        }
        allignPatternsRpt(in,permute,ref);
    }

    public static List<Pattern> fixInc(List<Pattern> in, List<Integer> permute, List<Pattern> ref){

        return null;
    }

    public static List<Pattern> splitDim(List<Pattern> in, int dim, int size){

        Pattern p = in.get(dim);
        Pattern  p1 = new Pattern(0,p.inc,size);
        // The first part keeps the stride and covers size elements; the second steps over whole
        // first parts and repeats length/size times.
        Pattern  p2 = new Pattern(0,p.inc*size,p.length/size);
        in.remove(dim);
        in.add(dim,p1);
        in.add(dim+1,p2);
        return in;
    }


    /**
     * Entries above the split axis's value shift up by one, and value+1 is inserted after it;
     * [1,0,2] split at 0 becomes [1,2,0,3].
     */
    public static void splitDim(List<Integer> in, int dim){
        int  size = in.get(dim);
        for(int i=0;i<in.size();i++){
            if(in.get(i)>size){
                in.set(i,in.get(i)+1);
            }
        }
        in.add(dim+1,size+1);
    }

    public static int getDimToSplit(List<Pattern> in,List<Pattern> ref){
        // Only the shared prefix is compared; rank differences beyond it are handled by
        // allignOnes.
        for( int i=0; i<Math.min(in.size(),ref.size());i++){
             if(in.get(i).length != ref.get(i).length){
                 return i;
             }
        }
        return -1;
    }

    public static List<Integer> getPermuteList(List<Pattern> in){
        List<Integer> sortedList = new ArrayList<>();
        List<Integer> originalList = new ArrayList<>();
        originalList.addAll(Pattern.getField(in, Pattern.fields.INC));
        sortedList.addAll(originalList);
        // Sorts the strides in ascending order by pairwise swaps.
        for(int i=0;i<sortedList.size()-1;i++){
            for(int j=i+1;j<sortedList.size();j++){
                int a = sortedList.get(i);
                int b = sortedList.get(j);
                if(a > b){
                    sortedList.set(i,b);
                    sortedList.set(j,a);
                }
            }
        }
        List<Integer> permuteList = new ArrayList<>();
        for(int i=0;i<sortedList.size();i++){
            // Each used index is overwritten so equal strides map to distinct positions; strides
            // [8,1,1] give [1,2,0].
            int index = originalList.indexOf(sortedList.get(i));
            permuteList.add(index);
            originalList.set(index,Integer.MIN_VALUE +1);
        }
        return permuteList;
    }
}
