/*
 * Copies a one-dimensional strided slice from ifmap to ofmap using up to four SDMA engines. The
 * source is split into one sub-slice per SIMD lane. For each lane an engine reads the lane's
 * elements with an AGU source. It zero-pads them to the full output length and cyclically shifts
 * them into the lane position. A write-enable mask then limits the AGU sink write into ofmap to
 * that lane. Lanes are grouped four at a time into one command per group, with engine i taking
 * lane j*4+i.
 */
package engineTask.sdspV1;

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

import routine.sdspV1.sdma.AguCopy;
import routine.sdspV1.sdma.CopyZp;
import routine.sdspV1.sdma.DataManip;
import routine.sdspV1.sdma.Wem;

public class StridedSlice1DEtd extends EtdBox {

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
        // Counts how many lanes get one element fewer. For length 10 and 4 lanes: ceil(2.5)*4-10 =
        // 2, so the last two lanes are one element short.
        int numberOfPaddedSlices = (int) (Math.ceil((double)length/numOfElInVec)*numOfElInVec - length);

        // The engine count is capped by the slice length, so a slice of length 2 uses only two
        // engines and only lanes j*4 and j*4+1 of each group.
        IEngines[] sdma = new IEngines[getNumOfEng()];
        for (int i = 0; i < getNumOfEng(); i++) {
            sdma[i] = getEng(i);
        }

        List<TensorDescriptor> ifmapSlice = getListOfSlice(ifmap.getMant(), 0, numOfElInVec, offset, inc, ofmap.getMant().getShape().getTotalSize(), numberOfPaddedSlices);
        Command command = null;
        for(int j = 0; j < numOfElInVec / 4; j++){
            command = new Command();
            for(int i = 0; i < getNumOfEng(); i++){
                setCopyL2ToL2(ifmapSlice.get(j * 4 + i), ofmap.getMant(), sdma[i], command, j * 4 + i, offset, inc);
            }
            // A group whose lanes were all empty adds no configs and is not issued.
            if(!command.getEngCfgList().isEmpty()){
                addNewCommand(command);
            }
        }
    }

    /**
     * Reads sliceLength again rather than sharing state, so it can be called freely during
     * configuration.
     */
    private int getNumOfEng() {
        int sliceLength = getParamData("sliceLength").getIntList().get(0);
        int MAX_NUM_OF_ENG = 4;
        return Math.min(MAX_NUM_OF_ENG, sliceLength);
    }

    public void setCopyL2ToL2(TensorDescriptor ifmap, TensorDescriptor ofmap, IEngines sdma, Command command, int sliceIdx, int offset, int inc) {
        // An empty lane slice contributes nothing to the command.
        if (ifmap.getShape().getTotalSize() <= 0) {
            return;
        }

        // The gap between output length and lane length is padded after the data for a positive
        // stride and before it for a negative one.
        int afterPadLength = inc < 0 ? 0 : ofmap.getShape().getTotalSize() - ifmap.getShape().getTotalSize();
        int beforePadLength = inc >= 0 ? 0 : ofmap.getShape().getTotalSize() - ifmap.getShape().getTotalSize();

        int absMeminc = Math.abs(ifmap.getDimInc(0));
        int vlength = ofmap.getShape().getTotalSize();
        int vinc = inc > 0 ? 1 : -1;
        // For a reverse walk the AGU starts at the last output position, vlength-1, and steps by
        // -1.
        int voffset = vinc >= 0 ? 0 : (ofmap.getShape().getTotalSize() - 1) * (-vinc);

        // Moves the base back by (voffset - beforePadLength) elements, so that AGU offset voffset
        // lands beforePadLength elements past the original base.
        ifmap.setBase(ifmap.getBase() - (voffset - beforePadLength) * absMeminc);
        // The memory increment is made positive so that direction comes only from vinc.
        ifmap.setMeminc(new Shape(new int[] {Math.abs(ifmap.getDimInc(0))}).getDimSizes());

        ConfigList cfgListSrc = getCfgListAguCopySrc(ifmap, sdma, vinc, vlength, voffset);

        CopyZp copyZp = new CopyZp(ifmap, new Shape(Calc.getConstList(1, beforePadLength)), new Shape(Calc.getConstList(1, afterPadLength)), 0, true);
        cfgListSrc.add(copyZp.setGetConfigListParams(sdma));

        command.add(cfgListSrc);


        // Example: offset 1, inc 3, 4 lanes, sliceIdx 2 gives (1+6)%4=3 and an overlap of -1. The
        // shift is doubled for element widths other than 8 bits.
        int overlap = sliceIdx - (offset + inc * sliceIdx) % ofmap.getSimd();
        DataManip dataManip = new DataManip(ifmap);
        dataManip.setCyclicShift(overlap << ((ofmap.getBits() == 8) ? 0 : 1)); //TODO: check what to do with the shift

        command.add(dataManip.setGetConfigListParams(sdma));

        // Mask bits select the lane: for 8-bit data lane 2 gives 0b100, otherwise two bits per
        // element give 3<<4 = 0b110000.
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

    public List<TensorDescriptor> getListOfSlice(TensorDescriptor ifmap, int simdDim, int numOfSlices, int offset, int inc, int lengthOfSlice, int numberOfPaddedSlices){
        List<TensorDescriptor> outList = new ArrayList<>();

        for(int i = 0; i < numOfSlices; i++){
            // The starting vector index uses integer division, e.g. offset 1, inc 3, 4 lanes gives
            // (1+6)/4=1 for lane 2; negative sums truncate toward zero.
            int vecOffset = (offset + i * inc)/numOfSlices;
            // Lanes in the padded tail are one element shorter, matching numberOfPaddedSlices from
            // calcConfiguration.
            int padSize = i >= numOfSlices - numberOfPaddedSlices ? 1 : 0;
            outList.add(i, ifmap.getSlice(simdDim, vecOffset, inc, Math.min(lengthOfSlice - padSize, lengthOfSlice)));
        }
        return outList;
    }
}
