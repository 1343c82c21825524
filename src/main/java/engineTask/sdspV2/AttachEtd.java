/*
 * Builds the SDMA command configuration that writes a second tensor's mantissa into an output
 * tensor, placed after the first tensor along the dimension `dimIdx`. `getConfiguration` runs
 * `calcConfiguration`, which uses `isBigTensorAttach` to choose one of two paths. The normal path
 * builds a single command with up to two copies on up to two engines. The slice path splits each
 * copy into pieces with `AguCopy.getBigTensorSlices` and issues one command per piece on one
 * engine. Both paths read the "first", "second" and "output" ports and the `AttachTdb` parameters.
 * Both use a write-enable mask so the two copies write complementary lanes.
 */
package engineTask.sdspV2;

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

import routine.sdspV2.sdma.AguCopy;
import routine.sdspV2.sdma.CopyZp;
import routine.sdspV2.sdma.DataManip;
import routine.sdspV2.sdma.Wem;

import utils.RoutineDriver;

public class AttachEtd extends EtdBox {
    /**
     * Lane width used to rescale the overlap and to build the 32-bit write-enable masks and cyclic
     * shifts.
     */
    private final int Simd32 = 32;

    public AttachEtd(AttachTdb a) { super(a); }

    @Override
    public EtdConfigSet getConfiguration() {
        // Commands are added through `addNewCommand` during this call, so it has to run before the
        // final list is collected.
        calcConfiguration();
        return getFinalEtdConfigList();
    }

    private void calcConfiguration() {

        // The two checks are exact opposites, so for the same port data exactly one of the two
        // paths adds commands.
        if (isBigTensorAttach()) {
            calcConfigurationSliceAttach();
        }

        if (!isBigTensorAttach()) {
            calcConfigurationNormalAttach();
        }

    }

    private void calcConfigurationNormalAttach() {
        EtensorDescriptor first = (EtensorDescriptor) getPortData("first");
        EtensorDescriptor second = (EtensorDescriptor) getPortData("second");
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData("output");

        int dimIdx = getParamData(AttachTdb.dimIdx).getInt();
        int overlap = getParamData(AttachTdb.overlap).getInt();
        // Converts the overlap into 32-lane units using integer division, e.g. an overlap of 2
        // with SIMD 16 becomes 2 * (32 / 16) = 4.
        overlap *= Simd32 / ofmap.getMant().getSimd();
        int dataMantShift = getParamData(AttachTdb.secondMantShift).getInt();
        List<Integer> afterPad1st = getParamData(AttachTdb.afterPad1st).getIntList();
        List<Integer> afterPad2nd = getParamData(AttachTdb.afterPad2nd).getIntList();
        boolean unsigned2signed = getParamData(GeneralParams.unsigned2Signed).getBoolean();

        // Copy 1 runs only when there is an overlap. Copy 2 runs only when the output is longer
        // than the first tensor along `dimIdx`, e.g. first 10 and output 14 gives a 4-long copy 2.
        boolean copy1Enable = overlap != 0;
        boolean copy2Enable = (ofmap.getMant().getDimSize(dimIdx) - first.getMant().getDimSize(dimIdx) > 0);
        Command command = new Command();
        setEtdName("Attach");

        IEngines sdma0 = EnginesCommon.UNDEFINED;
        IEngines sdma1 = EnginesCommon.UNDEFINED;

        // With both copies enabled they get engines 0 and 1. A lone copy 2 still gets engine 0,
        // but it is stored in `sdma1` because the copy 2 block always issues on `sdma1`.
        if (copy1Enable && copy2Enable) {
            sdma0 = getEng(0);
            sdma1 = getEng(1);
        } else if (copy1Enable) {
            sdma0 = getEng(0);
        } else if (copy2Enable) {
            sdma1 = getEng(0);
        } else {
            assert false : "Invalid AttachEtd";
        }

        TensorDescriptor secondSrcTd = second.getMant();
        AguCopy copySrc1 = new AguCopy(secondSrcTd, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.SDMA);
        Integer copy1SrcGlBase = getFlnMemOptInfoBase(secondSrcTd);
        Integer copy1SrcLocalBase = getFlnMemOptInfoBase(secondSrcTd) - copy1SrcGlBase;
        copySrc1.setBaseGlobalRef(copy1SrcGlBase);
        copySrc1.setBaseLocalRef(copy1SrcLocalBase);
        copySrc1.SetAgu(secondSrcTd);
        DataManip dataManip1 = new DataManip(secondSrcTd, unsigned2signed);
        dataManip1.setDataShift(dataMantShift);
        dataManip1.setLogicShift(unsigned2signed);
        // Zero-pad stage with zero leading padding and `afterPad1st` trailing padding. It is only
        // added to the command when that padding sums above zero.
        CopyZp copyZp1 = new CopyZp(secondSrcTd, new Shape(Calc.getConstList(afterPad1st.size(), 0)), new Shape(afterPad1st), 0, false);
        // With an overlap, the sink starts one position back along `dimIdx`, on the first tensor's
        // last entry. Example: first size 10 means copy 1 writes from index 9 for the full length
        // of second.
        int snkOffsetOverlap = (overlap > 0) ? 1 : 0;
        int copy1Offset = first.getMant().getDimSize(dimIdx) - snkOffsetOverlap;
        int copy1length = second.getMant().getDimSize(dimIdx);
        TensorDescriptor copy1SnkTd = ofmap.getMant().getSlice(dimIdx, copy1Offset, 1, copy1length);
        AguCopy copySnk1 = new AguCopy(copy1SnkTd, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.SDMA);
        Integer copy1SnkGlBase = getFlnMemOptInfoBase(copy1SnkTd);
        Integer copy1SnkLocalBase = getFlnMemOptInfoBase(copy1SnkTd) - copy1SnkGlBase;
        copySnk1.setBaseGlobalRef(copy1SnkGlBase);
        copySnk1.setBaseLocalRef(copy1SnkLocalBase);
        copySnk1.SetAgu(copy1SnkTd);
        // set the top 'overlap' bits of the write-enable mask
        int copy1wemMask = 0;
        // Example: an overlap of 4 sets bits 31..28, giving 0xF0000000. An overlap of 32 sums to
        // all ones after the sign bit wraps.
        for (int i = 0; i < overlap; i++) {
            copy1wemMask += (1 << (31 - i));
        }
        Wem wem1 = new Wem(copy1wemMask);
        // The rotation is (32 - overlap) mod 32, so an overlap of 0 gives 0 and an overlap of 4
        // gives 28.
        dataManip1.setCyclicShift(Math.floorMod(Simd32 - overlap, Simd32));

        if (copy1Enable) {
            // Stages for copy 1 go into the shared command in this order: source, optional
            // zero-pad, sink, data manipulation, mask. Only the source stage also loads defaults.
            command.add(copySrc1.setGetConfigListParamsAndDefaults(sdma0));
            if (Calc.vecAcc(afterPad1st) > 0) {
                command.add(copyZp1.setGetConfigListParamsAndDefaults(sdma0));
            }
            command.add(copySnk1.setGetConfigListParams(sdma0));
            command.add(dataManip1.setGetConfigListParams(sdma0));
            command.add(wem1.setGetConfigListParams(sdma0));
        }

        // Copy 2 covers the part of the output beyond the first tensor, e.g. 14 - 10 = 4 entries.
        int copy2length = ofmap.getMant().getDimSize(dimIdx) - first.getMant().getDimSize(dimIdx);
        if (copy2Enable) {
            // Copy 2 reads only the leading `copy2length` entries of second along `dimIdx`. It
            // writes them from the first tensor's end with no step back.
            TensorDescriptor secondSrcTdCopy2 = second.getMant().getSlice(dimIdx, 0, 1, copy2length);
            AguCopy copySrc2 = new AguCopy(secondSrcTdCopy2, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.SDMA);
            Integer copy2SrcGlBase = getFlnMemOptInfoBase(secondSrcTdCopy2);
            Integer copy2SrcLocalBase = getFlnMemOptInfoBase(secondSrcTdCopy2) - copy2SrcGlBase;
            copySrc2.setBaseGlobalRef(copy2SrcGlBase);
            copySrc2.setBaseLocalRef(copy2SrcLocalBase);
            copySrc2.SetAgu(secondSrcTdCopy2);
            int copy2Offset = first.getMant().getDimSize(dimIdx);
            TensorDescriptor copy2SnkTd = ofmap.getMant().getSlice(dimIdx, copy2Offset, 1, copy2length);
            AguCopy copySnk2 = new AguCopy(copy2SnkTd, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.SDMA);
            Integer copy2SnkGlBase = getFlnMemOptInfoBase(copy2SnkTd);
            Integer copy2SnkLocalBase = getFlnMemOptInfoBase(copy2SnkTd) - copy2SnkGlBase;
            copySnk2.setBaseGlobalRef(copy2SnkGlBase);
            copySnk2.setBaseLocalRef(copy2SnkLocalBase);
            copySnk2.SetAgu(copy2SnkTd);

            // The complemented mask enables exactly the lanes copy 1 left off, e.g. 0x0FFFFFFF for
            // an overlap of 4.
            Wem wem2 = new Wem(~wem1.getWemBitMask());
            DataManip dataManip2 = new DataManip(secondSrcTdCopy2, unsigned2signed);
            dataManip2.setDataShift(dataMantShift);
            dataManip2.setLogicShift(unsigned2signed);
            dataManip2.setCyclicShift(Math.floorMod(Simd32 - overlap, Simd32));
            CopyZp copyZp2 = new CopyZp(secondSrcTdCopy2, new Shape(Calc.getConstList(afterPad2nd.size(), 0)), new Shape(afterPad2nd), 0, false);

            command.add(copySrc2.setGetConfigListParamsAndDefaults(sdma1));
            // Zero padding for copy 2 follows the same rule as copy 1, using `afterPad2nd`. Unlike
            // copy 1, it is added without defaults.
            if (Calc.vecAcc(afterPad2nd) > 0) {
                command.add(copyZp2.setGetConfigListParams(sdma1));
            }
            command.add(copySnk2.setGetConfigListParams(sdma1));
            command.add(dataManip2.setGetConfigListParams(sdma1));
            command.add(wem2.setGetConfigListParams(sdma1));
        }

        // The cycle estimate is the default overhead plus the element count of copy 1's sink
        // slice. That slice is computed whether or not copy 1 is enabled.
        command.setExpectedCycles(RoutineDriver.defaultOverhead + copy1SnkTd.shape.getTotalSize());
        addNewCommand(command);
    }

    /**
     * Builds the same two copies as the normal path, but cut into pieces. Every piece runs on
     * engine 0, and no zero-padding stage is added.
     */
    private void calcConfigurationSliceAttach() {
        EtensorDescriptor first = (EtensorDescriptor) getPortData("first");
        EtensorDescriptor second = (EtensorDescriptor) getPortData("second");
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData("output");
        int dimIdx = getParamData(AttachTdb.dimIdx).getInt();
        int overlap = getParamData(AttachTdb.overlap).getInt();
        // Same rescaling as in the normal path, so mask and rotation match it for equal
        // parameters.
        overlap *= Simd32 / ofmap.getMant().getSimd();

        int copy1wemMask = 0;
        for (int i = 0; i < overlap; i++) {
            copy1wemMask += (1 << (31 - i));
        }
        int cyclicShift = Math.floorMod(Simd32 - overlap, Simd32);
        int dataMantShift = getParamData(AttachTdb.secondMantShift).getInt();
        boolean unsigned2signed = getParamData(GeneralParams.unsigned2Signed).getBoolean();
        setEtdName("Attach");

        IEngines sdma0 = getEng(0);

        boolean do2ndCopy = (ofmap.getMant().getDimSize(dimIdx) - first.getMant().getDimSize(dimIdx) > 0);

        TensorDescriptor secondSrcTd = second.getMant();

        int snkOffsetOverlap = (overlap > 0) ? 1 : 0;
        int copy1Offset = first.getMant().getDimSize(dimIdx) - snkOffsetOverlap;
        int copy1length = second.getMant().getDimSize(dimIdx);
        TensorDescriptor copy1SnkTd = ofmap.getMant().getSlice(dimIdx, copy1Offset, 1, copy1length);
        // Trims every dimension except `dimIdx` to second's size, so the sink has the same shape
        // as the source before it is cut into pieces.
        for (int i = 0; i < copy1SnkTd.getShape().getNumOfDim(); i++) {
            if (i != dimIdx) {//change sink tdb DimSize according to second
                copy1SnkTd = copy1SnkTd.getSlice(i, 0, 1, second.getMant().getDimSize(i));
            }
        }
        // The same slicing call is made twice: `first` supplies the source pieces and `second` the
        // sink pieces, paired by index.
        List<TensorDescriptor> src1TdbList = AguCopy.getBigTensorSlices(secondSrcTd, copy1SnkTd).first;
        List<TensorDescriptor> snk1TdbList = AguCopy.getBigTensorSlices(secondSrcTd, copy1SnkTd).second;
        Wem wem1 = new Wem(copy1wemMask);
        copiesBigTensorSlices(src1TdbList, snk1TdbList, sdma0, wem1, cyclicShift, dataMantShift, unsigned2signed, !do2ndCopy);

        if (do2ndCopy) {
            int copy2Offset = first.getMant().getDimSize(dimIdx);
            int copy2length = ofmap.getMant().getDimSize(dimIdx) - first.getMant().getDimSize(dimIdx);
            TensorDescriptor secondSrcTdCopy2 = second.getMant().getSlice(dimIdx, 0, 1, copy2length);
            // As in the normal path, copy 2 writes from the first tensor's end for `copy2length`
            // entries. The trim below again matches the sink to second's other dimensions.
            TensorDescriptor copy2SnkTd = ofmap.getMant().getSlice(dimIdx, copy2Offset, 1, copy2length);
            for (int i = 0; i < copy2SnkTd.getShape().getNumOfDim(); i++) {
                if (i != dimIdx) {//change sink tdb DimSize according to second
                    copy2SnkTd = copy2SnkTd.getSlice(i, 0, 1, second.getMant().getDimSize(i));
                }
            }
            List<TensorDescriptor> src2TdbList = AguCopy.getBigTensorSlices(secondSrcTdCopy2, copy2SnkTd).first;
            List<TensorDescriptor> snk2TdbList = AguCopy.getBigTensorSlices(secondSrcTdCopy2, copy2SnkTd).second;

            // Copy 2's pieces use the complemented mask and the same rotation as copy 1's pieces.
            Wem wem2 = new Wem(~wem1.getWemBitMask());
            copiesBigTensorSlices(src2TdbList, snk2TdbList, sdma0, wem2, cyclicShift, dataMantShift, unsigned2signed, true);
        }

    }

    /**
     * For each dimension of `List1`, takes the larger of the two lists' values and reports true as
     * soon as one reaches `maxSize`. Example: 70000 against 3 with a limit of 65535 is true.
     * `List2` needs at least as many entries as `List1`.
     */
    private boolean needtoBreakTensor(List<Integer> List1, List<Integer> List2, int maxSize) {
        for (int d = 0; d < List1.size(); d++) {
            int bigTensorSizeTemp = (List1.get(d) > List2.get(d) ? List1.get(d) : List2.get(d));
            if (bigTensorSizeTemp >= maxSize) return true;
        }
        return false;
    }

    private boolean isBigTensorAttach() {
        EtensorDescriptor first = (EtensorDescriptor) getPortData("first");
        List<Integer> inc1stSrc = new ArrayList<>(first.getMant().getMeminc());
        List<Integer> length1stSrc = new ArrayList<>(first.getMant().getShape().getDimSizes());
        EtensorDescriptor second = (EtensorDescriptor) getPortData("second");
        List<Integer> inc2ndSrc = new ArrayList<>(second.getMant().getMeminc());
        List<Integer> length2ndSrc = new ArrayList<>(second.getMant().getShape().getDimSizes());
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData("output");
        List<Integer> lengthOutTotal = new ArrayList<>(ofmap.getMant().getShape().getDimSizes());

        // The length check compares the first tensor's sizes with output minus second per
        // dimension, against 65535. The memory-increment check compares first and second, against
        // 32767. Either one reaching its limit selects the slice path.
        boolean breakDimLength = needtoBreakTensor(length1stSrc, Calc.vecSubtract(lengthOutTotal, length2ndSrc), 65535);
        boolean breakDimMemInc = needtoBreakTensor(inc1stSrc, inc2ndSrc, 32767);
        return (breakDimMemInc || breakDimLength);
    }

    /**
     * Emits one command per source/sink pair, each holding source, sink, data manipulation and
     * mask on the given engine. The sink list must be at least as long as the source list.
     */
    private void copiesBigTensorSlices(List<TensorDescriptor> srcTdbList, List<TensorDescriptor> snkTdbList, IEngines sdma0, Wem wem, Integer cyclicShift, int dataMantShift, boolean unsigned2signed, boolean isLastCmd) {
        for (int cpIdx = 0; cpIdx < srcTdbList.size(); cpIdx++) {
            Command command = new Command();
            // Pieces with any zero-sized dimension get no command, so empty slices from the split
            // produce nothing.
            if (!srcTdbList.get(cpIdx).getShape().getDimSizes().contains(0)) {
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
                command.add(copySrc.setGetConfigListParamsAndDefaults(sdma0));
                command.add(copySnk.setGetConfigListParams(sdma0));
                command.add(dataManip.setGetConfigListParams(sdma0));
                command.add(wem.setGetConfigListParams(sdma0));
                addNewCommand(command);
            }
        }

    }


}
