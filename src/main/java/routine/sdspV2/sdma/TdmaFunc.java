/*
 * Static helpers that decide how a tensor copy runs. They check whether the banks are real memory,
 * whether strides or sizes exceed hardware limits, and whether the copy can be spread over several
 * copy engines and along which axes; they also set a split value on a command. isMultipleCopies
 * decides whether a parallel split applies at all. calcNumOfCopyInParallel takes the result of
 * isBigMemincDetected as its last argument. None of these functions share any state.
 */
package routine.sdspV2.sdma;

import cfgModel.Command;

import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.Triplet;
import dsp.common.enums.MemBankNames;

import java.util.List;

public class TdmaFunc {



    public static boolean isMemBankOp(MemBankNames name) {
        // True for every bank except NONE and VIRTUAL.
        return (name != MemBankNames.NONE && name != MemBankNames.VIRTUAL);
    }

    public static void setSplitValue(Command cmnd, int val1, TensorDescriptor t){

        // Combines the bank ordinal with the axis sizes to form the value stored on the command.
        int MemBankBias = 17 * (t.getMemBankName().ordinal() );
        // Java binds * before + before ^, so each term is (size*7) XOR (k+1); for size 4 at k=0
        // that gives 28^1 = 29.
        int sizeBias    = 0; for (int k = 0; k < t.getNofDim(); k++) {sizeBias += t.getDimSize(k) * 7 ^ k + 1;}

        cmnd.splitValue = val1 + MemBankBias + sizeBias;
    }

    // TODO implement function to calculate number of SDMA's in parallel
    public static Triplet<Integer,Integer,Integer>numberOfCopyEngine(TensorDescriptor srcMnt, TensorDescriptor snkMnt, List<Integer> parallelEngSrcDims, List<Integer> parallelEngSnkDims, int maxNumOfCopies ) {
        return null;
    }
    /**
     * Returns true as soon as any axis with more than one element has a memory increment of 32768
     * or more, checking the input first and then the output. Axes of size 1 are skipped whatever
     * their increment.
     */
    public static boolean isBigMemincDetected(TensorDescriptor inMant, TensorDescriptor outMant)
    {
        boolean isBigMeminc = false;
        for(int dim=0; dim< inMant.getNofDim(); dim++)
            if (inMant.getMeminc().get(dim)>=32768 && (inMant.getDimSize(dim)>1)) {
                isBigMeminc = true;
                return isBigMeminc;
            }
        for(int dim=0; dim< outMant.getNofDim(); dim++)
            if (outMant.getMeminc().get(dim)>=32768 && (outMant.getDimSize(dim)>1 )) {
                isBigMeminc = true;
                return isBigMeminc;
            }

        return isBigMeminc;
    }

    public static boolean isMultipleCopies(TensorDescriptor inMant, TensorDescriptor outMant, boolean ForceSingleCopy,
                                           List<Integer> parallelEngSrcDims, List<Integer> parallelEngSnkDims)
    {
        // Forcing a single copy, or passing no candidate axes on either side, rules out parallel
        // copies.
        if (ForceSingleCopy || parallelEngSnkDims.size()==0 || parallelEngSrcDims.size()==0)
        {
            return false;
        }
        MemBankNames srcMantBankName = MemBankNames.VIRTUAL;
        MemBankNames dstMantBankName = MemBankNames.VIRTUAL;
        srcMantBankName = inMant.getMemBankName();
        dstMantBankName = outMant.getMemBankName();
        Integer inMantTotalSize    = 1;
        for (int dim = 0; dim < inMant.getNofDim(); dim++)
            inMantTotalSize = inMantTotalSize * inMant.getDimSize(dim);
        boolean srcL2dstL2 = (srcMantBankName == MemBankNames.L2 && dstMantBankName == MemBankNames.L2);
        boolean srcL2dstL1C = (srcMantBankName == MemBankNames.L2 && dstMantBankName == MemBankNames.L1_SDSPC);
        // Element count of the input; 8x8 gives 64, the smallest count that qualifies.
        boolean inputBigSize = (inMantTotalSize >= 64);
        // Only L2-to-L2 and L2-to-L1_SDSPC copies of 64 or more elements are split.
        boolean multipleCopiesFlag = (srcL2dstL2 || srcL2dstL1C) && inputBigSize;

        return multipleCopiesFlag;
    }

    /**
     * Returns the number of copies, the source axis to split and the sink axis to split, with both
     * axes set to -1 when one copy is used. The two candidate lists are walked in parallel by
     * index, so they are expected to have the same length. Empty lists give (1, -1, -1).
     */
    public static Triplet<Integer,Integer,Integer>calcNumOfCopyInParallel(TensorDescriptor inMant, TensorDescriptor outMant,
                                                                          int maxCpEng, List<Integer> parallelEngSrcDims,
                                                                          List<Integer> parallelEngSnkDims,Boolean isBigMeminDetected)
    {


            Integer   SrcNoOptionalDim = parallelEngSrcDims.size() - 1;
            Integer   SnkNofOptionalDim = parallelEngSnkDims.size() - 1;
            Integer NumCopies          = 1;
            Integer SrcdimCpBreak      = -1;
            Integer SnkdimCpBreak      = -1;
         TestOptions.getInstance().logger.error(SrcNoOptionalDim.equals(SnkNofOptionalDim), "(parallelEngSrcDims != parallelEngSrcDims) parallelEng should be equal for Src and Snk");
        // Tries copy counts from maxCpEng down to 2, scanning candidates from last to first. It
        // takes the first pair whose source and sink sizes both divide evenly, and the outer loop
        // stops once a count above 1 is found.
        for (Integer copies = maxCpEng; copies > 1 && NumCopies <= 1; copies--) {
            for (Integer dim = SrcNoOptionalDim; dim >= 0; dim--) {
                Integer srcBreakSizeInDim    = inMant.getDimSize(parallelEngSrcDims.get(dim));
                Integer snkBreakSizeInDim    = outMant.getDimSize(parallelEngSnkDims.get(dim));

                if (srcBreakSizeInDim % copies == 0 && snkBreakSizeInDim % copies == 0) {
                    NumCopies          = copies;
                    SrcdimCpBreak      = parallelEngSrcDims.get(dim);
                    SnkdimCpBreak      = parallelEngSnkDims.get(dim);
                    break;
                }
                // When a big increment is present, only the last candidate is tried for each
                // count.
                if (isBigMeminDetected)// in case is big  Meminc we need to stop to loop on and no look on smaller  optional dims
                    break;
            }
        }
        // If no even split was found, falls back to the last candidate pair with maxCpEng copies.
        // This is kept only when both of that pair's sizes are at least maxCpEng.
        if (NumCopies == 1 && SrcNoOptionalDim>=0)
        {

                SrcdimCpBreak       = parallelEngSrcDims.get(SrcNoOptionalDim);
                SnkdimCpBreak       = parallelEngSnkDims.get(SnkNofOptionalDim);
                NumCopies           = maxCpEng;



                Integer   srcBreakSizeInDim    = inMant.getDimSize(parallelEngSrcDims.get(SrcNoOptionalDim));
                Integer   snkBreakSizeInDim    = outMant.getDimSize(parallelEngSnkDims.get(SrcNoOptionalDim));
                if (Math.min(srcBreakSizeInDim, snkBreakSizeInDim) < maxCpEng ){
                    NumCopies      = 1;
                    SrcdimCpBreak  = -1;
                    SnkdimCpBreak  = -1;
                }
        }

        // Any result below maxCpEng is raised to maxCpEng on the candidate with the largest source
        // size, provided that size reaches maxCpEng. For example, with maxCpEng 4 and source and
        // sink sizes [6, 9], 3 divides 9 and gives 3 copies on the second candidate; this step
        // then raises it to 4 copies on that same candidate.
        if (NumCopies < maxCpEng)
        {

            int   maxDimIndex           = SrcNoOptionalDim;
            int   maxDimSize            = -1;
            for (Integer dim = SrcNoOptionalDim; dim >= 0; dim--) {
                Integer srcBreakSizeInDim    = inMant.getDimSize(parallelEngSrcDims.get(dim));

                // The comparison is strict, so among equal sizes the first one scanned, which has
                // the highest list index, is kept.
                if (srcBreakSizeInDim > maxDimSize)
                {
                    maxDimIndex = dim;

                }
                maxDimSize = Math.max(maxDimSize, srcBreakSizeInDim);
            }

            if(maxDimSize>=maxCpEng)
            {
                NumCopies           = maxCpEng;
                SrcdimCpBreak       = parallelEngSrcDims.get(maxDimIndex);
                SnkdimCpBreak       = parallelEngSnkDims.get(maxDimIndex);

            }



        }

        return new Triplet(NumCopies, SrcdimCpBreak, SnkdimCpBreak);
    }

    public static boolean isCpInplace(dsp.common.TensorDescriptor input, dsp.common.TensorDescriptor output)
    {
        // Requires the same bank and an equal base, compared with equals.
        return input.memBankName.equals(output.memBankName) && input.base.equals(output.base);
    }

    /**
     * Returns false when cond is false. Otherwise it returns true if the shapes differ on any
     * axis, any axis reaches 16384 elements, or any memory increment reaches 32768. A tensor with
     * no axes gives false.
     */
    public static boolean isBigConv(boolean cond,dsp.common.TensorDescriptor input, dsp.common.TensorDescriptor output)
    {
        boolean res=false;
        boolean isShapesSame=true;

        if(cond){
            // check if bigger then 16K per dim
            res=true;
            int cntdimSize=0;
            int cntMemIncSize=0;
            int dimSizeThr=16384;
            int memIncSizeThr=32768;

            for(int k=0;k< input.getNofDim();k++) {

                // Once an axis differs, isShapesSame stays false for every later axis, so none of
                // those axes are counted.
                if (input.shape.getDimSizes(k) != output.shape.getDimSizes(k))
                    isShapesSame = false;

                if (isShapesSame && input.shape.getDimSizes(k) < dimSizeThr) {
                    cntdimSize++;
                }
            }

             res = cntdimSize != input.getNofDim();

            for(int l=0;l< input.getNofDim();l++) {

                // Increments are counted only when the shape check passed. Otherwise the count
                // stays 0, and the result is true for any tensor with at least one axis.
                if (isShapesSame && !res && input.getMeminc().get(l)<memIncSizeThr) {
                    cntMemIncSize++;
                }


            }

            res = cntMemIncSize != input.getNofDim();



        }
        return res;


    }


}
