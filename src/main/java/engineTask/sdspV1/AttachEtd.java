/*
 * Turns an attach box into SDMA copy commands that place a second tensor after a first one along
 * dimension dimIdx of the output tensor. getConfiguration picks one of two paths. If any dimension
 * length or memory increment reaches a size limit, the copies are split into slices, with one
 * Command per slice on a single engine; otherwise a single Command holds every stream. Both paths
 * run up to two copies. The first writes the second input so that it overlaps the tail of the
 * first, under a write-enable mask of the top overlap lanes plus a cyclic shift. The second writes
 * the non-overlapped part right after the first input, under the inverted mask.
 */
package engineTask.sdspV1;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.EnginesCommon;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.AttachTdb;
import dsp.etdmodel.params.GeneralParams;

import java.util.ArrayList;
import java.util.List;

import routine.sdspV1.sdma.AguCopy;
import routine.sdspV1.sdma.CopyZp;
import routine.sdspV1.sdma.DataManip;
import routine.sdspV1.sdma.Wem;

public class AttachEtd extends EtdBox {

    /**
     * Lane count used both as the bit width of the write-enable mask and as the base for scaling
     * overlap by the output mantissa SIMD.
     */
    private final int Simd32 = 32;

    public AttachEtd(AttachTdb box) {
        super(box);
    }

    @Override
    public EtdConfigSet getConfiguration() {
        // calcConfiguration runs first so the commands it adds through addNewCommand are in place
        // before getFinalEtdConfigList is called.
        calcConfiguration();
        return getFinalEtdConfigList();
    }

    private void calcConfiguration() {

        // The two checks are opposite, so exactly one path runs; isBigTensorAttach is recomputed
        // from the same port data each time.
        if(isBigTensorAttach()) {
            calcConfigurationSliceAttach();
        }

        if(!isBigTensorAttach()) {
            calcConfigurationNormalAttach();
        }
    }

    private void calcConfigurationNormalAttach() {
        EtensorDescriptor first = (EtensorDescriptor) getPortData("first");
        EtensorDescriptor second = (EtensorDescriptor) getPortData("second");
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData("output");
        int dimIdx = getParamData(AttachTdb.dimIdx).getInt();
        int overlap = getParamData(AttachTdb.overlap).getInt();
        // Converts overlap into 32-lane units: overlap 2 with a mantissa SIMD of 16 becomes 2 *
        // (32 / 16) = 4.
        overlap *= Simd32/ofmap.getMant().getSimd();
        int dataMantShift = getParamData(AttachTdb.secondMantShift).getInt();
        List<Integer> afterPad1st = getParamData(AttachTdb.afterPad1st).getIntList();
        List<Integer> afterPad2nd = getParamData(AttachTdb.afterPad2nd).getIntList();
        boolean unsigned2signed = getParamData(GeneralParams.unsigned2Signed).getBoolean();
        //one Command contains within it all the streams needed to execute copy operation
        boolean copy1Enable = (overlap != 0);
        // Enabled only when the output is longer than the first input along dimIdx, e.g. output 10
        // and first 7 leaves 3.
        boolean copy2Enable = ofmap.getMant().getDimSize(dimIdx) - first.getMant().getDimSize(dimIdx) > 0;

        Command command = new Command();
        setEtdName("Attach");
        //need to use 2nd engine if 2 copy DMA operations in flow
        IEngines sdma0 = EnginesCommon.UNDEFINED;
        IEngines sdma1 = EnginesCommon.UNDEFINED;
        // Each enabled copy gets its own engine; a lone copy of either kind always takes engine 0.
        if (copy1Enable && copy2Enable) {
            sdma0 = getEng(0);
            sdma1 = getEng(1);
        } else if (copy1Enable) {
            sdma0 = getEng(0);
        } else if (copy2Enable) {
            sdma1 = getEng(0);
        } else {
            // With neither copy enabled, no engine is assigned and, when assertions are on, this
            // fails.
            assert false : "Invalid AttachEtd";
        }
        //copies up to overlap elements of 2nd to the beginning of a resulting tensor to be overlapped on 1st
        TensorDescriptor secondSrcTd = second.getMant();

        // The source of the first copy covers the whole second input.
        AguCopy copySrc1 = new AguCopy(secondSrcTd, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.SDMA);
        Integer copy1SrcGlBase = getFlnMemOptInfoBase(secondSrcTd);
        Integer copy1SrcLocalBase = getFlnMemOptInfoBase(secondSrcTd) - copy1SrcGlBase;
        copySrc1.setBaseGlobalRef(copy1SrcGlBase);
        copySrc1.setBaseLocalRef(copy1SrcLocalBase);
        copySrc1.SetAgu(secondSrcTd);

        //scales the data of 2nd; the cyclic shift is set below
        DataManip dataManip1 = new DataManip(secondSrcTd, unsigned2signed);
        dataManip1.setDataShift(dataMantShift);
        dataManip1.setLogicShift(unsigned2signed);

        // Zero leading pad and afterPad1st trailing pad; this stream is only emitted below when
        // afterPad1st accumulates to a positive value.
        CopyZp copyZp1 = new CopyZp(secondSrcTd,
                new Shape(Calc.getConstList(afterPad1st.size(), 0)),
                new Shape(afterPad1st),
                0, false);

        // With overlap, the sink starts one position back along dimIdx so the copy lands on the
        // last element of the first input: first size 7 gives offset 6, with length equal to the
        // second input's size.
        int snkOffsetOverlap = overlap > 0 ? 1 : 0;
        int copy1Offset = first.getMant().getDimSize(dimIdx) - snkOffsetOverlap;
        int copy1length = second.getMant().getDimSize(dimIdx);
        TensorDescriptor copy1SnkTd = ofmap.getMant().getSlice(dimIdx, copy1Offset, 1, copy1length);

        AguCopy copySnk1 = new AguCopy(copy1SnkTd, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.SDMA);
        Integer copy1SnkGlBase = getFlnMemOptInfoBase(copy1SnkTd);
        Integer copy1SnkLocalBase = getFlnMemOptInfoBase(copy1SnkTd) - copy1SnkGlBase;
        copySnk1.setBaseGlobalRef(copy1SnkGlBase);
        copySnk1.setBaseLocalRef(copy1SnkLocalBase);
        copySnk1.SetAgu(copy1SnkTd);

        //write-enable mask with the top overlap bits set
        int copy1wemMask = 0;
        // Sets bits 31 down to 32 - overlap; the shift binds after the subtraction, so overlap 3
        // gives bits 31, 30 and 29, i.e. 0xE0000000.
        for(int i = 0; i < overlap; ++i) {
            copy1wemMask += 1 << Simd32 -1 - i;
        }
        Wem wem1 = new Wem(copy1wemMask);

        //after DataManip left rotate for 32-overlap is equivalent to right rotate on overlap
        dataManip1.setCyclicShift(Math.floorMod(Simd32 - overlap, 32));

        // Streams are added in the order source (with defaults), optional zero pad, sink, data
        // manipulation, mask, all on sdma0.
        if (copy1Enable) {
            command.add(copySrc1.setGetConfigListParamsAndDefaults(sdma0));
            if(Calc.vecAcc(afterPad1st) > 0) {
                command.add(copyZp1.setGetConfigListParamsAndDefaults(sdma0));
            }
            command.add(copySnk1.setGetConfigListParams(sdma0));
            command.add(dataManip1.setGetConfigListParams(sdma0));
            command.add(wem1.setGetConfigListParams(sdma0));
        }

        //next 2 blocks only if needed: copies from 2nd that is not overlapped directly to ofmap tailing first ifmap
        int copy2length = ofmap.getMant().getDimSize(dimIdx) - first.getMant().getDimSize(dimIdx);

        if (copy2Enable) {
            // Takes the leading copy2length elements of the second input along dimIdx.
            TensorDescriptor secondSrcTdCopy2 = second.getMant().getSlice(dimIdx, 0, 1, copy2length);
            AguCopy copySrc2 = new AguCopy(secondSrcTdCopy2, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.SDMA);
            Integer copy2SrcGlBase = getFlnMemOptInfoBase(secondSrcTdCopy2);
            Integer copy2SrcLocalBase = getFlnMemOptInfoBase(secondSrcTdCopy2) - copy2SrcGlBase;
            copySrc2.setBaseGlobalRef(copy2SrcGlBase);
            copySrc2.setBaseLocalRef(copy2SrcLocalBase);
            copySrc2.SetAgu(secondSrcTdCopy2);

            // The sink starts right after the first input's extent, offset 7 in the example above.
            int copy2Offset = first.getMant().getDimSize(dimIdx);
            TensorDescriptor copy2SnkTd = ofmap.getMant().getSlice(dimIdx, copy2Offset, 1, copy2length);

            AguCopy copySnk2 = new AguCopy(copy2SnkTd, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.SDMA);
            Integer copy2SnkGlBase = getFlnMemOptInfoBase(copy2SnkTd);
            Integer copy2SnkLocalBase = getFlnMemOptInfoBase(copy2SnkTd) - copy2SnkGlBase;
            copySnk2.setBaseGlobalRef(copy2SnkGlBase);
            copySnk2.setBaseLocalRef(copy2SnkLocalBase);
            copySnk2.SetAgu(copy2SnkTd);

            //inverted to first mask to avoid trash values from overlapped elements of the tensor
            Wem wem2 = new Wem(~wem1.getWemBitMask());

            DataManip dataManip2 = new DataManip(secondSrcTdCopy2, unsigned2signed);
            dataManip2.setDataShift(dataMantShift);
            dataManip2.setLogicShift(unsigned2signed);
            // Same shift as the first copy, so both copies align their lanes identically.
            dataManip2.setCyclicShift(Math.floorMod(Simd32 - overlap, 32));

            CopyZp copyZp2 = new CopyZp(secondSrcTdCopy2,
                    new Shape(Calc.getConstList(afterPad2nd.size(), 0)),
                    new Shape(afterPad2nd),
                    0, false);
            // sdma1 is engine 1 when both copies run and engine 0 when only this copy runs.
            command.add(copySrc2.setGetConfigListParamsAndDefaults(sdma1));
            if(Calc.vecAcc(afterPad2nd) > 0) {
                command.add(copyZp2.setGetConfigListParams(sdma1));
            }
            command.add(copySnk2.setGetConfigListParams(sdma1));
            command.add(dataManip2.setGetConfigListParams(sdma1));
            command.add(wem2.setGetConfigListParams(sdma1));
        }

        // One Command carries the streams of both copies.
        addNewCommand(command);

    }

    //Attach for tensors too big for a single copy: each copy is split into slices, one Command per slice
    private void calcConfigurationSliceAttach() {
        EtensorDescriptor first = (EtensorDescriptor) getPortData("first");
        EtensorDescriptor second = (EtensorDescriptor) getPortData("second");
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData("output");
        int dimIdx = getParamData(AttachTdb.dimIdx).getInt();
        int overlap = getParamData(AttachTdb.overlap).getInt();
            // Same 32-lane scaling of overlap as in the normal path.
            overlap *= Simd32/ofmap.getMant().getSimd();

        //write-enable mask with the top overlap bits set
        int copy1wemMask = 0;
        for(int i = 0; i < overlap; ++i) {
            copy1wemMask += 1 << Simd32 -1 - i;
        }
        // Same shift rule: overlap 3 gives 29, overlap 0 gives 0.
        int cyclicShift =Math.floorMod(Simd32 - overlap, 32);

        int dataMantShift = getParamData(AttachTdb.secondMantShift).getInt();
        boolean unsigned2signed = getParamData(GeneralParams.unsigned2Signed).getBoolean();
        setEtdName("Attach");

        // The sliced path uses only engine 0 for every slice of both copies.
        IEngines sdma0 = getEng(0);

        boolean do2ndCopy = ofmap.getMant().getDimSize(dimIdx) - first.getMant().getDimSize(dimIdx) > 0;
        //following cycle copies up to overlap elements of 2nd to the beginning of a resulting tensor to be overlapped on 1st
        TensorDescriptor secondSrcTd = second.getMant();

        // Same one-position backoff as in the normal path when overlap is positive.
        int snkOffsetOverlap = overlap > 0 ? 1 : 0;
        int copy1Offset = first.getMant().getDimSize(dimIdx) - snkOffsetOverlap;
        int copy1length = second.getMant().getDimSize(dimIdx);

        TensorDescriptor copy1SnkTd = ofmap.getMant().getSlice(dimIdx, copy1Offset, 1, copy1length);
        // Trims the sink to the second input's size in every dimension except dimIdx, so source
        // and sink describe the same extent before slicing.
        for (int i = 0; i < copy1SnkTd.getShape().getNumOfDim(); i++)
            if (i != dimIdx)
                copy1SnkTd = copy1SnkTd.getSlice(i, 0, 1, second.getMant().getDimSize(i));


        // getBigTensorSlices yields paired source and sink slice lists; it is called once for each
        // half of the pair.
        List<TensorDescriptor> src1TdbList = AguCopy.getBigTensorSlices(secondSrcTd,copy1SnkTd).first;
        List<TensorDescriptor> snk1TdbList = AguCopy.getBigTensorSlices(secondSrcTd,copy1SnkTd).second;

        Wem wem1 = new Wem(copy1wemMask);

        // Here the first copy runs even with zero overlap, unlike the normal path, which skips it.
        copiesBigTensorSlices(src1TdbList,snk1TdbList,sdma0,wem1, cyclicShift, dataMantShift, unsigned2signed, !do2ndCopy);
        //next 2 blocks only if needed: copies from 2nd that is not overlapped directly to ofmap tailing first ifmap
        if (do2ndCopy) {
            int copy2Offset = first.getMant().getDimSize(dimIdx);
            int copy2length = ofmap.getMant().getDimSize(dimIdx) - first.getMant().getDimSize(dimIdx);
            TensorDescriptor secondSrcTdCopy2 = second.getMant().getSlice(dimIdx, 0, 1, copy2length);

            TensorDescriptor copy2SnkTd = ofmap.getMant().getSlice(dimIdx, copy2Offset, 1, copy2length);
            // Same per-dimension trim as for the first sink.
            for (int i = 0; i < copy2SnkTd.getShape().getNumOfDim(); i++)
                if (i != dimIdx)
                    copy2SnkTd = copy2SnkTd.getSlice(i, 0, 1, second.getMant().getDimSize(i));

            // Slices the non-overlapped part and its sink the same way as the first copy.
            List<TensorDescriptor> src2TdbList = AguCopy.getBigTensorSlices(secondSrcTdCopy2,copy2SnkTd).first;
            List<TensorDescriptor> snk2TdbList = AguCopy.getBigTensorSlices(secondSrcTdCopy2,copy2SnkTd).second;
            //inverted to first mask to avoid trash values from overlapped elements of the tensor
            Wem wem2 = new Wem(~wem1.getWemBitMask());

            // Uses the inverted mask so only lanes outside the overlap are written.
            copiesBigTensorSlices(src2TdbList,snk2TdbList,sdma0,wem2, cyclicShift, dataMantShift, unsigned2signed, true);
        }
    }

    /**
     * Returns true at the first index where the larger of the two entries reaches maxSize. It
     * iterates over List1st, so List2nd needs at least as many entries. Empty lists give false.
     * For example, 20000 against 100 with a limit of 16383 returns true.
     */
    private boolean needtoBreakTensor(List<Integer> List1st, List<Integer> List2nd, int maxSize){
        int bigTensorSizeTemp;
        for (int d = 0; d < List1st.size(); d++) {
            bigTensorSizeTemp = (List1st.get(d) > List2nd.get(d) ? List1st.get(d) : List2nd.get(d));
            if(bigTensorSizeTemp >= maxSize) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the first input's lengths with the output-minus-second lengths per dimension
     * against 16383, and the two inputs' memory increments against 32767. For example, output
     * 20000 minus second 3000 leaves 17000, which is 16383 or more, so the sliced path is taken.
     */
    private boolean isBigTensorAttach(){
        EtensorDescriptor first = (EtensorDescriptor) getPortData("first");
        List<Integer> inc1stSrc = new ArrayList<>(first.getMant().getMeminc());
        List<Integer> length1stSrc = new ArrayList<>(first.getMant().getShape().getDimSizes());
        EtensorDescriptor second = (EtensorDescriptor) getPortData("second");
        List<Integer> inc2ndSrc = new ArrayList<>(second.getMant().getMeminc());
        List<Integer> length2ndSrc = new ArrayList<>(second.getMant().getShape().getDimSizes());
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData("output");
        List<Integer> lengthOutTotal = new ArrayList<>(ofmap.getMant().getShape().getDimSizes());
        boolean breakDimLength = needtoBreakTensor(length1stSrc, Calc.vecSubtract(lengthOutTotal,length2ndSrc),16383);
        boolean breakDimMemInc = needtoBreakTensor(inc1stSrc, inc2ndSrc, 32767);
        return breakDimMemInc || breakDimLength;
    }

    /**
     * Pairs source slice i with sink slice i, so the sink list must be at least as long as the
     * source list. The same Wem and shift settings are used for every slice, and no zero-pad
     * stream is emitted here.
     */
    private void copiesBigTensorSlices(List<TensorDescriptor> srcTdbList, List<TensorDescriptor> snkTdbList,
                                       IEngines sdma0, Wem wem, Integer cyclicShift, int dataMantShift, boolean unsigned2signed,
                                       boolean isLastCmd){
        for (int cpIdx = 0; cpIdx < srcTdbList.size(); ++cpIdx) {
            Command command = new Command();
            // A slice with any zero-length dimension produces no command.
            if(!srcTdbList.get(cpIdx).getShape().getDimSizes().contains(0)) {
                AguCopy copySrc = new AguCopy(srcTdbList.get(cpIdx), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.SDMA);
                Integer copySrcGlBase = getFlnMemOptInfoBase(srcTdbList.get(cpIdx));
                Integer copySrcLocalBase = getFlnMemOptInfoBase(srcTdbList.get(cpIdx)) - copySrcGlBase;
                copySrc.setBaseGlobalRef(copySrcGlBase);
                copySrc.setBaseLocalRef(copySrcLocalBase);
                copySrc.SetAgu(srcTdbList.get(cpIdx));

                AguCopy copySnk = new AguCopy(snkTdbList.get(cpIdx), SdmaModuls.AGU_SNK, EngCapabilities.CopyType.SDMA);
                Integer copySnkGlBase = getFlnMemOptInfoBase(snkTdbList.get(cpIdx));
                Integer copySnkLocalBase = getFlnMemOptInfoBase(snkTdbList.get(cpIdx)) - copySnkGlBase;
                copySnk.setBaseGlobalRef(copySnkGlBase);
                copySnk.setBaseLocalRef(copySnkLocalBase);
                copySnk.SetAgu(snkTdbList.get(cpIdx));


                DataManip dataManip = new DataManip(srcTdbList.get(cpIdx), unsigned2signed);
                dataManip.setDataShift(dataMantShift);
                dataManip.setLogicShift(unsigned2signed);
                dataManip.setCyclicShift(cyclicShift);

                //one Command contains within it all the streams needed to execute copy operation
                command.add(copySrc.setGetConfigListParamsAndDefaults(sdma0));
                command.add(copySnk.setGetConfigListParams(sdma0));

                command.add(dataManip.setGetConfigListParams(sdma0));

                command.add(wem.setGetConfigListParams(sdma0));

                // Each non-empty slice becomes its own Command.
                addNewCommand(command);
            }
        }
    }
}
