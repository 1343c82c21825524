/*
 * Configures the softmax preparation stage on the DSPA engine. Two Pow-routine commands each
 * process one half, chosen by selectRight, and each streams the input through DFM with its own
 * SDMA copies. Both write to the exp output and the accumulated-sum output. When the channel
 * dimension is the SIMD dimension, a sum-spread command follows. When the SIMD size is not a
 * multiple of 32, vector-generator commands run on the last SIMD slice at the start and at the
 * end. Parameters are shared on the box, so each config captures their values at the moment it is
 * built.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import drivers.sdspV2.sdspa.PowDriver;
import drivers.sdspV2.sdspa.SumSpreadDriver;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.SoftMaxPrepTdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV2.sdma.AguCopy;

public class SoftMaxPrepEtd extends EtdBox<SoftMaxPrepTdb> {

    public SoftMaxPrepEtd(SoftMaxPrepTdb tdb) {
        super(tdb);
    }

    @Override
    public EtdConfigSet getConfiguration() {
        //set name
        setEtdName("SoftMaxPrep");

        EtensorDescriptor ifmap = getPortData(SoftMaxPrepTdb.ifmapPort);
        EtensorDescriptor max = getPortData(SoftMaxPrepTdb.maxPerChDimPort);
        EtensorDescriptor lut = getPortData(SoftMaxPrepTdb.lutPort);
        EtensorDescriptor ofmapExp = getPortData(SoftMaxPrepTdb.expOutputPort);
        EtensorDescriptor outSum = getPortData(SoftMaxPrepTdb.accOutputPort);
        int chIdx = getParamData(SoftMaxPrepTdb.chIdxParam).getInt();
        int simdIdx = getParamData(SoftMaxPrepTdb.simdIdxParam).getInt();
        int inSimdSize = getParamData("simdInLogicSize").getInt();

        // Example: inSimdSize 40 gives a remainder of 8, so the last index along the SIMD
        // dimension is sliced and the vector generator gets 8.
        if(inSimdSize%32!=0 && ifmap.getMant().getModeType()!=3 && simdIdx == chIdx){//need to pad exactly the last simd
            Command vecGenCommand = new Command();
            TensorDescriptor sliceLastSimd = ifmap.getMant().getSlice(simdIdx, ifmap.getMant().getDimSize(simdIdx)-1, 1, 1);
            vecGenCommand.add(VectorGeneratorExe.exec(128, this, sliceLastSimd , inSimdSize % 32));
            addNewCommand(vecGenCommand);
        }

        // origIfmap is built before the permute below, and the closing vector-generator step
        // slices origIfmap rather than the permuted ifmap.
        EtensorDescriptor origIfmap = new EtensorDescriptor(ifmap);

        // With channels at index 1, the two dimensions are swapped so that dimension 0, read later
        // as numberOfChannels, holds the channels.
        if (chIdx == 1) {
            ifmap.permute(new ArrayList<>(Arrays.asList(1, 0)));
        }

        PowDriver driver = new PowDriver();
        IEngines sdmaEngInput = getEng(0);

        AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        int maxBase =addrManagerSdspa.getAddr(max.getMant());
        int lutBase =addrManagerSdspa.getAddr(lut.getMant());
        int ofmapExpBase = addrManagerSdspa.getAddr(ofmapExp.getMant());
        int outSumBase    = addrManagerSdspa.getAddr(outSum.getMant());

        Command command0 = new Command();
        Command command1 = new Command();
        Map<String, Integer> memParams = new LinkedHashMap<>();
        memParams.put("ifmap",           getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
        memParams.put("maxPort",        maxBase);
        int lutNofDim =  lut.getMant().getShape().getDimSizes().size();
        List<Integer> lut1Offset = Calc.getConstList(lutNofDim,0);
        lut1Offset.set(simdIdx, 5); //note that the LUT is doubled and the second half is 5 address ahead.
        List<Integer> lut2Offset = Calc.getConstList(lutNofDim,0);
        lut2Offset.set(simdIdx, 10);
        memParams.put("lutPort0",      lutBase);
        // Three LUT ports start at the base and at base plus 5 and plus 10.
        memParams.put("lutPort1",      lutBase + 5);
        memParams.put("lutPort2",      lutBase + 10);
        memParams.put("expOutput",      ofmapExpBase);
        memParams.put("accOutput0",     outSumBase+1);//[1,0,2,3] ->[0,3,1,2]  they are to their original address by dfm strides
        memParams.put("accOutput1",      outSumBase);
        setParamData("selectRight",1);
        int numberOfChannels = ifmap.getMant().getShape().getDimSizes(0);
        int numberOfPixels = ifmap.getMant().getShape().getDimSizes(1);
        int outExpBaseOffset = 0;
        // Example with 4 channels: interleaved mode writes 0,2,4,6 in the first command and, with
        // offset 1, 1,3,5,7 in the second. Otherwise it writes 0..3 and then 4..7. Each pixel
        // advances by 8.
        if (chIdx==simdIdx){
            setParamData("expOutInc0",2);
            outExpBaseOffset=1;
        } else {
            setParamData("expOutInc0",1);
            outExpBaseOffset=numberOfChannels;
        }
        setParamData("expOutRpt0",numberOfChannels);
        setParamData("expOutInc1",numberOfChannels*2);
        setParamData("expOutRpt1",numberOfPixels);
        setParamData("accOutInc",4);//[1,0,2,3] ->[0,3,1,2]  they are to their original address by dfm strides

        // Captures selectRight=1 and the current addresses. The values changed later only affect
        // command1.
        command0.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));

        // Copies the input from its global base into the DFM slot used as the ifmap address.
        AguCopy dfmCpRes = new AguCopy(ifmap.getMant(), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
        Integer resGlBase = getFlnMemOptInfoBase(ifmap.getMant());
        dfmCpRes.setBaseGlobalRef(resGlBase);
        dfmCpRes.SetAgu(ifmap.getMant());
        command0.add(dfmCpRes.setGetConfigListParamsAndDefaults(sdmaEngInput));

        //add copy to global from shared memory
        int ifmapDfmAddr = getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC);
        Tuple2<Integer, Integer> ifmapDfmBase = getDfmAddrHigLow(ifmapDfmAddr);
        TensorDescriptor ifmapT = AguCopy.fixDriverPattern(ifmap.getMant());
        // The sink length is the total size after fixDriverPattern, not of the raw mantissa.
        AguCopy copyInSnk = new AguCopy(ifmapDfmBase.first, ifmapDfmBase.second,ifmapT.getShape().getTotalSize(), SdmaModuls.AGU_SNK);
        command0.add(copyInSnk.setGetConfigListParamsDfm(sdmaEngInput));

        //command 1 is to do second part ints halg of the channels ...
        setParamData("selectRight",0);
        // The second pass shifts both accumulator outputs by 2 and the exp output by the offset
        // chosen above.
        int outAccBaseOffset = 2;
        memParams.put("expOutput",      ofmapExpBase+outExpBaseOffset);
        memParams.put("accOutput0",     outSumBase+1 + outAccBaseOffset);//[1,0,2,3] ->[0,3,1,2]  they are to their original address by dfm strides
        memParams.put("accOutput1",      outSumBase + outAccBaseOffset);
        command1.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
        // The same copy objects are reused, so command1 repeats the input transfer for the second
        // pass.
        command1.add(dfmCpRes.setGetConfigListParamsAndDefaults(sdmaEngInput));
        command1.add(copyInSnk.setGetConfigListParamsDfm(sdmaEngInput));

        // command0 is added before command1, so the selectRight=1 pass comes first.
        addNewCommand(command0);
        addNewCommand(command1);

        //part Executed in channel global
        int correctionLoopSize = 0;
        int padLength = 0;
        // Example: 2 channels, 3 pixels, inSimdSize 40 gives correctionLoopSize 12 and padLength
        // 64-40=24. Both stay 0 when the size is a multiple of 32.
        if(inSimdSize%32!=0){
            correctionLoopSize = 4*numberOfPixels;
            padLength = numberOfChannels*32 - inSimdSize;
        }
        int padInc = numberOfChannels*2;
        // Example: 4 channels gives ceil(log2 4)+5=7, so the shift is 16+0-7=9.
        int accExp = (int)Math.ceil(Calc.log2(numberOfChannels)) + 5;//sum of poxExp result 16 plus _int channels result amxx 5
        int powExpExp = 0;
        int shiftValeFOrPadCorrection = 16+powExpExp-accExp;

        // The sum spread reads and writes outSum in place through all four output ports, runs once
        // per outSum element, and reads the exp results from ofmapExpBase.
        if (chIdx==simdIdx) {//simpler solution, single commmand for both sum simd and sum spread
                Command sumSpreadCommand = new Command();
                SumSpreadDriver sumSpreadDriver = new SumSpreadDriver();
                setParamData("numberOfVectors", outSum.getMant().getShape().getTotalSize());
                setParamData("modeType", outSum.getMant().getModeType());
                setParamData("ofmapInc", 4);
                setParamData("padLogicIdx", inSimdSize);
                setParamData("correctionLoopSize", correctionLoopSize);
                setParamData("padInc", padInc);
                setParamData("padLength", padLength);
                setParamData("shiftValeFOrPadCorrection", shiftValeFOrPadCorrection);

                Map<String, Integer> sumSpreadMemParams = new LinkedHashMap<>();
                sumSpreadMemParams.put(SumSpreadDriver.ifmapPort, outSumBase);
                sumSpreadMemParams.put(SumSpreadDriver.output0Port, outSumBase);
                sumSpreadMemParams.put(SumSpreadDriver.output1Port, outSumBase);
                sumSpreadMemParams.put(SumSpreadDriver.output2Port, outSumBase);
                sumSpreadMemParams.put(SumSpreadDriver.output3Port, outSumBase);
                sumSpreadMemParams.put(SumSpreadDriver.powExpPort, ofmapExpBase);
                sumSpreadCommand.add(routine.acml.RoutineAdapter.getConfig(sumSpreadDriver, getPortData(), getParamData(), sumSpreadMemParams));

                addNewCommand(sumSpreadCommand);
        }


        // Same condition as the opening pad step. Here the slice comes from the unpermuted
        // origIfmap and the generator gets 0 in place of 128.
        if(inSimdSize%32!=0 && ifmap.getMant().getModeType()!=3 && simdIdx == chIdx){
            //add at the end of the etd a vec gen exec to re-calculate the pad for the last simd
            TensorDescriptor sliceLastSimd = origIfmap.getMant().getSlice(simdIdx, origIfmap.getMant().getDimSize(simdIdx)-1, 1, 1);
            addNewCommand(VectorGeneratorExe.exec(0, this,   sliceLastSimd, inSimdSize % 32));
        }

        return getFinalEtdConfigList();
    }



}
