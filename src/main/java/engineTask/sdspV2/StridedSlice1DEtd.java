/*
 * Implements a one-dimensional strided slice with SDMA copies. The input is split into one
 * sub-slice per SIMD lane. Each lane is read with a ±1 AGU step, zero-padded to the output length,
 * cyclically shifted into place, and written to the output under a write-enable mask for that
 * lane. Lanes are handled four at a time: each group becomes one command, and lane i of a group
 * uses engine i, with up to four engines.
 */
package engineTask.sdspV2;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.StrideSlice1dTdb;

import java.util.ArrayList;
import java.util.List;

import routine.sdspV2.sdma.AguCopy;
import routine.sdspV2.sdma.CopyZp;
import routine.sdspV2.sdma.DataManip;
import routine.sdspV2.sdma.Wem;

public class StridedSlice1DEtd extends EtdBox<StrideSlice1dTdb> {

    public StridedSlice1DEtd(StrideSlice1dTdb tdb) {
        super(tdb);
    }

    @Override
    public EtdConfigSet getConfiguration() {
        calcConfiguration();
        return getFinalEtdConfigList();
    }

    private void calcConfiguration() {

        EtensorDescriptor ifmap = getPortData(StrideSlice1dTdb.inPort);
        EtensorDescriptor ofmap = getPortData(StrideSlice1dTdb.outPort);

        int offset = getParamData("sliceOffset").getIntList().get(0);
        int inc = getParamData("sliceInc").getIntList().get(0);
        int length = getParamData("sliceLength").getIntList().get(0);
        int numOfElInVec = ifmap.getMant().getSimd();
        // Example: length 10 with 4 elements per vector gives ceil(2.5)*4-10=2 padded lanes.
        int numberOfPaddedSlices = (int) (Math.ceil((double) length / numOfElInVec) * numOfElInVec - length);
        IEngines[] sdma = new IEngines[getNumOfEng()];
        for (int i = 0; i < getNumOfEng(); i++) {
            sdma[i] = getEng(i);
        }

        List<TensorDescriptor> ifmapSlice = getListOfSlice(ifmap.getMant(), 0, numOfElInVec, offset, inc, ofmap.getMant().getShape().getTotalSize(), numberOfPaddedSlices);

        Command command = null;
        // Example: 16 elements per vector gives 4 groups covering lanes j*4+i. A sliceLength below
        // 4 leaves fewer lanes per group.
        for (int j = 0; j < numOfElInVec / 4; j++) {
            command = new Command();

            for (int i = 0; i < getNumOfEng(); i++) {
                setCopyL2ToL2(ifmapSlice.get(j * 4 + i), ofmap.getMant(), sdma[i], command, j * 4 + i, offset, inc);
            }
            // A group is dropped when every lane returned early on an empty slice.
            if (!command.getEngCfgList().isEmpty()) {
                addNewCommand(command);
            }
        }
    }

    private int getNumOfEng() {
        int sliceLength = getParamData("sliceLength").getIntList().get(0);
        final int MAX_NUM_OF_ENG = 4;
        return Math.min(MAX_NUM_OF_ENG, sliceLength);
    }

    public void setCopyL2ToL2(TensorDescriptor ifmap, TensorDescriptor ofmap, IEngines sdma, Command command, int sliceIdx, int offset, int inc) {
        if (ifmap.getShape().getTotalSize() <= 0)
            return;

        // A non-negative inc pads after the data and a negative inc pads before it. Example:
        // output 8 and slice 6 give 2.
        int afterPadLength = inc < 0 ? 0 : ofmap.getShape().getTotalSize() - ifmap.getShape().getTotalSize();
        int beforePadLength = inc >= 0 ? 0 : ofmap.getShape().getTotalSize() - ifmap.getShape().getTotalSize();
        int absMeminc = Math.abs(ifmap.getDimInc(0));
        int vlength = ofmap.getShape().getTotalSize();
        int vinc = inc > 0 ? 1 : -1;
        // A reverse read starts at the last element. Example: output 8 gives offset 7. An inc of 0
        // counts as reverse.
        int voffset = vinc >= 0 ? 0 : (ofmap.getShape().getTotalSize() - 1) * -vinc;

        // Moves the base back by (voffset-beforePadLength) strides. For forward reads both are 0
        // and the base is unchanged.
        ifmap.setBase(ifmap.getBase() - (voffset - beforePadLength) * absMeminc);
        ifmap.setMeminc(new Shape(new int[]{Math.abs(ifmap.getDimInc(0))}).getDimSizes());

        ConfigList cfgListSrc = getCfgListAguCopySrc(ifmap, sdma, vinc, vlength, voffset);
        CopyZp copyZp = new CopyZp(ifmap, new Shape(Calc.getConstList(1, beforePadLength)), new Shape(Calc.getConstList(1, afterPadLength)), 0, true);
        cfgListSrc.add(copyZp.setGetConfigListParams(sdma));
        command.add(cfgListSrc);

        // Example: lane 1, offset 2, inc 3, simd 4 gives 1-(5%4)=0. The shift doubles for data
        // that is not 8-bit.
        int overlap = sliceIdx - (offset + inc * sliceIdx) % ofmap.getSimd();
        DataManip dataManip = new DataManip(ifmap);
        dataManip.setCyclicShift(overlap << (ofmap.getBits() == 8 ? 0 : 1));
        command.add(dataManip.setGetConfigListParams(sdma));

        // 8-bit data enables one bit per lane. Wider data enables two bits at 2*lane. Example:
        // lane 2 gives 4 or 48.
        if (ifmap.getBits() == 8) {
            command.add(new Wem(1 << sliceIdx).setGetConfigListParams(sdma));
        } else {
            command.add(new Wem(3 << (sliceIdx << 1)).setGetConfigListParams(sdma));
        }

        ConfigList cfgListSnk = getCfgListAguCopySnk(ofmap, sdma);
        command.add(cfgListSnk);
    }

    public ConfigList getCfgListAguCopySrc(TensorDescriptor in, IEngines sdma, int vinc, int length, int offset) {
        AguCopy copySrc = new AguCopy(in, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.SDMA);
        copySrc.SetAgu(in);
        // Length, step and offset of dimension 0 override the pattern that SetAgu derived.
        copySrc.setAguLengthDimIdx(length, 0);
        copySrc.setAguIncDimIdx(vinc, 0);
        copySrc.setAguOffsetDimIdx(offset, 0);
        return copySrc.setGetConfigListParamsAndDefaults(sdma);
    }

    public ConfigList getCfgListAguCopySnk(TensorDescriptor out, IEngines sdma) {
        AguCopy copySnk = new AguCopy(out, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.SDMA);
        copySnk.SetAgu(out);
        return copySnk.setGetConfigListParams(sdma);
    }

    public List<TensorDescriptor> getListOfSlice(TensorDescriptor ifmap, int simdDim, int numOfSlices, int offset, int inc, int lengthOfSlice, int numberOfPaddedSlices) {
        List<TensorDescriptor> outList = new ArrayList<>();

        for (int i = 0; i < numOfSlices; i++) {
            // Example: offset 2, inc 3, lane 1, 4 lanes gives (2+3)/4=1. The last
            // numberOfPaddedSlices lanes are one element shorter.
            int vecOffset = (offset + i * inc) / numOfSlices;
            int padSize = i >= numOfSlices - numberOfPaddedSlices ? 1 : 0;
            outList.add(i, ifmap.getSlice(simdDim, vecOffset, inc, Math.min(lengthOfSlice - padSize, lengthOfSlice)));
        }

        return outList;
    }

}
