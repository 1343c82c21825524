/*
 * Builds SDMA copy commands that move a strided slice of the input tensor into the output, with
 * padding and an optional split write. getConfiguration first folds padding of dimensions above 0
 * into an output slice, then picks a path from the slice lengths and increments: one command with
 * one or two copies, or one command per piece from AguCopy.getBigTensorSlices. With an overlap
 * strictly between 0 and 32 lanes, a second copy reads one step further along dimension 0 and
 * writes the lanes the first write mask leaves out. getEnginesList requests a second SDMA engine
 * only for the normal path with that second copy.
 */
package engineTask.sdspV2;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;
import cfgModel.ResourceAllocEngine;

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

import routine.sdspV2.sdma.AguCopy;
import routine.sdspV2.sdma.CopyZp;
import routine.sdspV2.sdma.DataManip;
import routine.sdspV2.sdma.Wem;

public class DeAttachEtd extends EtdBox {

    /**
     * Constructs DeAttachEtd object with certain templateDescription
     *
     * @param tdb templateDescription
     */
    public DeAttachEtd(DeAttachTdb tdb) {
        super(tdb);
    }

    /**
     * returns deAttach ETD configuration
     *
     * @return deAttach ETD configuration
     */
    @Override
    public EtdConfigSet getConfiguration() {
        calcConfiguration();
        return this.getFinalEtdConfigList();
    }

    /**
     * calculates deAttach routine config generated
     */
    private void calcConfiguration() {
        // Runs before the path choice because it rewrites the padding parameters and the output
        // port that both paths read.
        fixPaddingCfgs();
        // Slicing is chosen when any length or increment is too large for one copy.
        if (isBigTensorDeattach())
            calcConfigurationSliceDeattach();
        if (!isBigTensorDeattach())
            calcConfigurationNormalDeattach();
    }

    /**
     * Lane count used to rescale the overlap: overlap is multiplied by 32 divided by the tensor
     * SIMD width, e.g. overlap 4 at SIMD 16 gives 8 lanes.
     */
    private final int Simd32 = 32;

    /**
     * Unless the padding is 1D, folds the padding of dimensions above 0 into a slice of the output
     * and clears that padding from the parameters.
     */
    private void fixPaddingCfgs() {

        List<Integer> addZpAfter = getParamData(DeAttachTdb.addZpAfter).getIntList();
        List<Integer> addZpBefore = getParamData(DeAttachTdb.addZpBefore).getIntList();
        EtensorDescriptor ofmap = (EtensorDescriptor) this.getPortData("output");
        TensorDescriptor ofmap0 = ofmap.getMant();
        // Padding given only for dimension 0 with a positive before-amount is left in place for
        // the zero-padding stage of the normal path.
        boolean pad1dFlag = addZpBefore.size() == 1 && addZpBefore.get(0) > 0;
        if (pad1dFlag)
            return;
        // Dimension 0 is skipped, so its padding is kept. Each higher dimension becomes an output
        // slice, e.g. size 10, before 2, after 3 gives offset 2, step 1, length 5. Its padding is
        // then zeroed.
        for (int indx = 1; indx < addZpBefore.size(); indx++) {
            // The length is taken from the port mantissa as read on entry, not from the slice
            // built so far.
            int length = ofmap.getMant().getShape().getDimSizes(indx) - addZpAfter.get(indx)
                    - addZpBefore.get(indx);
            int offset = addZpBefore.get(indx);
            ofmap0 = ofmap0.getSlice(indx, offset, 1, length);
            addZpAfter.set(indx, 0);
            addZpBefore.set(indx, 0);
            // The lists are written back each iteration, so later reads of these parameters see
            // zero padding above dimension 0.
            setParamData(DeAttachTdb.addZpAfter, addZpAfter);
            setParamData(DeAttachTdb.addZpBefore, addZpBefore);
        }
        // The output port gets the sliced mantissa together with the original exponent.
        setOutPortData("output", new EtensorDescriptor(ofmap0, ofmap.getExp()));
    }

    /**
     * Builds a single command of one or two SDMA copies for a tensor that needs no slicing.
     */
    private void calcConfigurationNormalDeattach() {

        // Input parameters
        EtensorDescriptor input = (EtensorDescriptor) getPortData("input");
        TensorDescriptor inputSrcTd = input.getMant();
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData("output");
        List<Integer> offsetSrc = getParamData("sliceOffset").getIntList();
        List<Integer> incSrc = getParamData("sliceInc").getIntList();
        List<Integer> lengthSrc = getParamData("sliceLength").getIntList();
        List<Integer> addZpAfter = getParamData(DeAttachTdb.addZpAfter).getIntList();
        List<Integer> addZpBefore = getParamData(DeAttachTdb.addZpBefore).getIntList();
        // Only dimension 0 differs between the two copies.
        int dimIdx = 0;
        int overlap = getParamData(DeAttachTdb.overlap).getInt();
        overlap = overlap * (Simd32 / input.getMant().getSimd());
        // An overlap of 0 or exactly 32 lanes uses one copy and one engine.
        boolean copy2Enable = !(overlap == 0 || overlap == Simd32);

        Command command = new Command();
        setEtdName("DeAttach");
        IEngines sdma0 = getEng(0);
        // Stays undefined unless the second copy is built, matching the single engine requested by
        // getEnginesList.
        IEngines sdma1 = EnginesCommon.UNDEFINED;
        if (copy2Enable)
            sdma1 = getEng(1);

        // Copy_1
        List<Integer> copy1length = new ArrayList<>(lengthSrc);
        // Dimension 0 gets its padding added and one subtracted, e.g. length 10, before 2, after 3
        // gives 14; dimension 1 gets no minus one, and after fixPaddingCfgs its padding read here
        // is zero.
        copy1length.set(0, addZpBefore.get(0) + copy1length.get(0) + addZpAfter.get(0) - 1);
        if (copy1length.size() > 1)
            copy1length.set(1, addZpBefore.get(1) + copy1length.get(1) + addZpAfter.get(1));

        // Source AGU
        AguCopy copySrc1 = new AguCopy(inputSrcTd, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.SDMA);
        Integer copy1SrcGlBase = getFlnMemOptInfoBase(inputSrcTd);
        // The local reference is the second lookup of the same base minus the first, zero when
        // both lookups return the same value.
        Integer copy1SrcLocalBase = getFlnMemOptInfoBase(inputSrcTd) - copy1SrcGlBase;
        copySrc1.setBaseGlobalRef(copy1SrcGlBase);
        copySrc1.setBaseLocalRef(copy1SrcLocalBase);
        copySrc1.SetAgu(inputSrcTd);
        List<Integer> offsetSrc1 = new ArrayList<>(offsetSrc);
        // Copy 1 keeps the slice offset as given; copy 2 below adds one on this dimension.
        offsetSrc1.set(dimIdx, offsetSrc1.get(dimIdx));
        List<Pattern> slicePatterns = Pattern.getPatternList(offsetSrc1, incSrc, copy1length);
        copySrc1.setAguSrc(slicePatterns);

        DataManip dataManip1 = new DataManip(inputSrcTd);

        CopyZp copyZp1 = new CopyZp(inputSrcTd, new Shape(addZpBefore), new Shape(addZpAfter), 0, true);

        // Sink AGU
        TensorDescriptor copy1SnkTd = ofmap.getMant();
        AguCopy copySnk1 = new AguCopy(copy1SnkTd, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.SDMA);
        Integer copy1SnkGlBase = getFlnMemOptInfoBase(copy1SnkTd);
        Integer copy1SnkLocalBase = getFlnMemOptInfoBase(copy1SnkTd) - copy1SnkGlBase;
        copySnk1.setBaseGlobalRef(copy1SnkGlBase);
        copySnk1.setBaseLocalRef(copy1SnkLocalBase);
        copySnk1.SetAgu(copy1SnkTd);

        // Write every 32 out of overlap lower samples
        int copy1wemMask = 0;
        // Sets the lowest overlap bits, e.g. overlap 8 gives 0xFF, so copy 1 writes only the
        // lowest overlap positions.
        for (int i = 0; i < overlap; i++) {
            copy1wemMask += 1 << i;
        }
        Wem wem1 = new Wem(copy1wemMask);

        // Both copies rotate their data by the same overlap before the masked write.
        dataManip1.setCyclicShift(overlap);

        //set copyZPad params and commands
        boolean pad1dFlag = (copy1length.size() == 1 && addZpBefore.get(0) > 0);
        // Configuration
        ConfigList cfgListSrc = copySrc1.setGetConfigListParamsAndDefaults(sdma0);
        cfgListSrc.add(dataManip1.setGetConfigListParams(sdma0));
        if (pad1dFlag) {
            copyZp1.setZpConf(5153);
            cfgListSrc.add(copyZp1.setGetConfigListParams(sdma0));
        }

        // Grouping
        command.add(cfgListSrc);
        // Order in the command: source AGU with data manipulation and optional zero padding, then
        // write mask, then sink AGU, all on the first engine.
        command.add(wem1.setGetConfigListParams(sdma0));
        command.add(copySnk1.setGetConfigListParams(sdma0));

        // Copy_2
        if (copy2Enable) {
            // Source is read one step further along dimension 0
            int offset = 1;

            List<Integer> copy2length = new ArrayList<>(lengthSrc);
            // Same length rule as copy 1.
            copy2length.set(0, addZpBefore.get(0) + copy2length.get(0) + addZpAfter.get(0) - 1);
            if (copy2length.size() > 1)
                copy2length.set(1, addZpBefore.get(1) + copy2length.get(1) + addZpAfter.get(1));
            List<Integer> offsetSrc2 = new ArrayList<>(offsetSrc);
            offsetSrc2.set(dimIdx, offsetSrc2.get(dimIdx) + offset);

            // Source AGU
            TensorDescriptor secondSrcTdCopy2 = input.getMant();
            AguCopy copySrc2 = new AguCopy(secondSrcTdCopy2, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.SDMA);
            Integer copy2SrcGlBase = getFlnMemOptInfoBase(secondSrcTdCopy2);
            Integer copy2SrcLocalBase = getFlnMemOptInfoBase(secondSrcTdCopy2) - copy2SrcGlBase;
            copySrc2.setBaseGlobalRef(copy2SrcGlBase);
            copySrc2.setBaseLocalRef(copy2SrcLocalBase);
            copySrc2.SetAgu(secondSrcTdCopy2);
            slicePatterns = Pattern.getPatternList(offsetSrc2, incSrc, copy2length);
            copySrc2.setAguSrc(slicePatterns);

            // Sink AGU
            TensorDescriptor copy2SnkTd = ofmap.getMant();
            AguCopy copySnk2 = new AguCopy(copy2SnkTd, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.SDMA);
            Integer copy2SnkGlBase = getFlnMemOptInfoBase(copy2SnkTd);
            Integer copy2SnkLocalBase = getFlnMemOptInfoBase(copy2SnkTd) - copy2SnkGlBase;
            copySnk2.setBaseGlobalRef(copy2SnkGlBase);
            copySnk2.setBaseLocalRef(copy2SnkLocalBase);
            copySnk2.SetAgu(copy2SnkTd);

            // Write every 32th out of overlap higher samples
            // Inversion of WEM mask for Output passing.
            Wem wem2 = new Wem(~wem1.getWemBitMask());

            DataManip dataManip2 = new DataManip(secondSrcTdCopy2);
            dataManip2.setCyclicShift(overlap);


            //set copyZPad params and commands
            CopyZp copyZp2 = new CopyZp(inputSrcTd, new Shape(addZpBefore), new Shape(addZpAfter), 0, true);

            // Configuration
            ConfigList cfgListSrc2 = copySrc2.setGetConfigListParamsAndDefaults(sdma1);
            cfgListSrc2.add(dataManip2.setGetConfigListParams(sdma1));
            if (pad1dFlag) {
                copyZp2.setZpConf(5153);
                cfgListSrc2.add(copyZp2.setGetConfigListParams(sdma1));
            }


            // Grouping
            command.add(cfgListSrc2);
            command.add(wem2.setGetConfigListParams(sdma1));
            command.add(copySnk2.setGetConfigListParams(sdma1));
        }
        this.addNewCommand(command);
    }

    private void calcConfigurationSliceDeattach() {

        // Input parameters
        EtensorDescriptor input = (EtensorDescriptor) getPortData("input");
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData("output");
        List<Integer> offsetSrc = getParamData("sliceOffset").getIntList();
        List<Integer> incSrc = getParamData("sliceInc").getIntList();
        List<Integer> lengthSrc = getParamData("sliceLength").getIntList();
        List<Integer> addZpBefore = getParamData(DeAttachTdb.addZpBefore).getIntList();
        List<Integer> addZpAfter = getParamData(DeAttachTdb.addZpAfter).getIntList();

        boolean pad1dFlag = (lengthSrc.size() == 1 && addZpBefore.get(0) > 0);
        // Leading padding on a one-dimensional slice has no support on this path; with assertions
        // disabled the check is skipped and the padding is still added to the length below.
        assert (!pad1dFlag) : "pad1d is not supported in Slice Deattach in the drivers";

        int dimIdx = 0;
        int overlap = getParamData(DeAttachTdb.overlap).getInt();
        overlap = overlap * (Simd32 / input.getMant().getSimd());

        setEtdName("DeAttach");
        IEngines sdma0 = getEng(0);

        // Same rule as the normal path, e.g. length 10, before 2, after 3 gives 14; only dimension
        // 0 is padded here.
        lengthSrc.set(dimIdx, addZpBefore.get(dimIdx) + lengthSrc.get(dimIdx) + addZpAfter.get(dimIdx) - 1);

        // Calc.vecMul and Calc.vecAcc combine the slice offsets with the increments into one
        // offset, which is added to the input base.
        int offset = Calc.vecAcc(Calc.vecMul(new ArrayList<>(offsetSrc), new ArrayList<>(incSrc)));
        TensorDescriptor inMant = input.getMant();
        int offsetFromBase = inMant.getBase() + offset;
        // Describes the padded slice as a tensor of its own so it can be split; it keeps the input
        // bit width, SIMD layout and memory bank.
        TensorDescriptor inPattern = new TensorDescriptor(new Shape(lengthSrc), incSrc, offsetFromBase, inMant.getBits(),
                inMant.getSimd(), inMant.getSimdIdx(), inMant.getMemBankName());
        // The split is computed twice with the same arguments; the first list holds source pieces,
        // the second the sink pieces, paired by index.
        List<TensorDescriptor> srcTdbList = AguCopy.getBigTensorSlices(inPattern, ofmap.getMant()).first;
        List<TensorDescriptor> snkTdbList = AguCopy.getBigTensorSlices(inPattern, ofmap.getMant()).second;

        // Copy_2?
        boolean do2ndCopy = !(overlap == 0 || overlap == Simd32);

        // Write every 32th out of overlap lower samples
        int copy1wemMask = 0;
        for (int i = 0; i < overlap; i++) {
            copy1wemMask += 1 << i;
        }
        Wem wem1 = new Wem(copy1wemMask);

        // The first pass uses the lower-position mask on engine 0; the flag is true when no second
        // pass follows.
        copiesBigTensorSlices(srcTdbList, snkTdbList, sdma0, wem1, overlap, !do2ndCopy);

        // Copy_2
        if (do2ndCopy) {
            // Shift every source slice by one increment along dimension 0
            for (int cpIdx = 0; cpIdx < srcTdbList.size(); cpIdx++)
                srcTdbList.get(cpIdx).setBase(srcTdbList.get(cpIdx).getBase() + incSrc.get(dimIdx));

            // Write every 32th out of overlap higher samples
            // Inversion of WEM mask for Output passing.
            Wem wem2 = new Wem(~wem1.getWemBitMask());

            // The second pass also uses engine 0, which is why getEnginesList asks for one engine
            // on the big-tensor path.
            copiesBigTensorSlices(srcTdbList, snkTdbList, sdma0, wem2, overlap, true);
        }
    }

    /**
     * getEnginesList is a function that returns list of engines to allocate.
     *
     * @return List<ResourceAllocEngine>
     */
    @Override
    public List<ResourceAllocEngine> getEnginesList() {

        // Repeats the overlap scaling of the configuration paths so the engine count agrees with
        // the copies they build.
        EtensorDescriptor input = (EtensorDescriptor) getPortData("input");
        int overlap = getParamData(DeAttachTdb.overlap).getInt();
        overlap = overlap * (Simd32 / input.getMant().getSimd());
        boolean copy2Enable = !(overlap == 0 || overlap == Simd32);

        if (copy2Enable && !isBigTensorDeattach()) {
            allocEngines.add(new ResourceAllocEngine(EngCapabilities.EngineType.COPY,
                    EngCapabilities.CopyType.SDMA, 0));
            allocEngines.add(new ResourceAllocEngine(EngCapabilities.EngineType.COPY,
                    EngCapabilities.CopyType.SDMA, 1));
        } else {
            allocEngines.add(new ResourceAllocEngine(EngCapabilities.EngineType.COPY,
                    EngCapabilities.CopyType.SDMA, 0));
        }
        return allocEngines;

    }

    /**
     * Checks if one of the list values reaches the given maxSize
     */
    private boolean needtoBreakTensor(List<Integer> List1, int maxSize) {

        // Returns at the first entry at or above the limit; an empty list gives false.
        for (int d = 0; d < List1.size(); d++)
            if (List1.get(d) >= maxSize)
                return true;

        return false;
    }

    /**
     * Checks if Tensor need to be sliced
     */
    private boolean isBigTensorDeattach() {
        List<Integer> incSrc = getParamData("sliceInc").getIntList();
        List<Integer> lengthSrc = getParamData("sliceLength").getIntList();

        // A length of 65535 or more, or an increment of 32767 or more, in any dimension makes the
        // slice big, e.g. lengths [70000] or increments [40000].
        boolean breakDimLength = needtoBreakTensor(lengthSrc, 65535);
        boolean breakDimMemInc = needtoBreakTensor(incSrc, 32767);

        return breakDimMemInc || breakDimLength;
    }

    /**
     * Copies big tensor slices from src list to Snk list.
     *
     * @param srcTdbList the src list
     * @param snkTdbList the snk list
     * @param sdma0      sdma engine used in copy
     * @param wem        the Wem write mask
     * @param overlap    the num of overlaps
     */

    private void copiesBigTensorSlices(List<TensorDescriptor> srcTdbList, List<TensorDescriptor> snkTdbList,
                                       IEngines sdma0, Wem wem, Integer overlap, boolean isLastCmd) {

        // One command per source piece; the sink list must have at least as many entries, as it is
        // indexed the same way.
        for (int cpIdx = 0; cpIdx < srcTdbList.size(); cpIdx++) {
            Command command = new Command();

            // Source AGU
            AguCopy copySrc = new AguCopy(srcTdbList.get(cpIdx), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.SDMA);
            Integer copySrcGlBase = getFlnMemOptInfoBase(srcTdbList.get(cpIdx));
            Integer copySrcLocalBase = getFlnMemOptInfoBase(srcTdbList.get(cpIdx)) - copySrcGlBase;
            copySrc.setBaseGlobalRef(copySrcGlBase);
            copySrc.setBaseLocalRef(copySrcLocalBase);
            copySrc.SetAgu(srcTdbList.get(cpIdx));

            // Sink AGU
            AguCopy copySnk = new AguCopy(snkTdbList.get(cpIdx), SdmaModuls.AGU_SNK, EngCapabilities.CopyType.SDMA);
            Integer copySnkGlBase = getFlnMemOptInfoBase(snkTdbList.get(cpIdx));
            Integer copySnkLocalBase = getFlnMemOptInfoBase(snkTdbList.get(cpIdx)) - copySnkGlBase;
            copySnk.setBaseGlobalRef(copySnkGlBase);
            copySnk.setBaseLocalRef(copySnkLocalBase);
            copySnk.SetAgu(snkTdbList.get(cpIdx));

            DataManip dataManip = new DataManip(srcTdbList.get(cpIdx));
            dataManip.setCyclicShift(overlap);

            // Each command holds source AGU, cyclic shift, write mask and sink AGU, all on the
            // given engine; the same Wem is reused for every piece.
            command.add(copySrc.setGetConfigListParamsAndDefaults(sdma0));
            command.add(dataManip.setGetConfigListParams(sdma0));
            command.add(wem.setGetConfigListParams(sdma0));
            command.add(copySnk.setGetConfigListParams(sdma0));
            this.addNewCommand(command);
        }
    }
}
