/*
 * Builds the command sequence for the SoftMaxPrep task. When the SIMD dimension is the channel
 * dimension and its logical size is not a multiple of 32, a VectorGeneratorExe command with 128 is
 * issued first and one with 0 last, both on the final SIMD slice. Between them come two PowDriver
 * passes. Both stream the ifmap from engine 0 through the DFM source and write exp and accumulator
 * results to interleaved addresses. When the SIMD and channel dimensions match, a SumSpreadDriver
 * pass then works in place on the sum buffer. The routine configs read the box parameters at the
 * moment RoutineAdapter.getConfig is called, so each setParamData must come before the getConfig
 * it is meant for.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import drivers.sdspV1.sdspa.PowDriver;
import drivers.sdspV1.sdspa.SumSpreadDriver;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.SoftMaxPrepTdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV1.sdma.AguCopy;

public class SoftMaxPrepEtd extends EtdBox{
   
    public SoftMaxPrepEtd(SoftMaxPrepTdb tdb) {
        super(tdb);
    }

    @Override
    public EtdConfigSet getConfiguration() {
        setEtdName("SoftMaxPrep");
        EtensorDescriptor ifmap = getPortData(SoftMaxPrepTdb.ifmapPort);
        EtensorDescriptor max = getPortData(SoftMaxPrepTdb.maxPerChDimPort);
        EtensorDescriptor lut = getPortData(SoftMaxPrepTdb.lutPort);
        EtensorDescriptor ofmapExp = getPortData(SoftMaxPrepTdb.expOutputPort);
        EtensorDescriptor outSum = getPortData(SoftMaxPrepTdb.accOutputPort);
        // The channel and SIMD indices decide whether the channel dimension is permuted and
        // whether the exp output is interleaved element by element or in whole channel blocks.
        int chIdx = getParamData(SoftMaxPrepTdb.chIdxParam).getInt();
        int simdIdx = getParamData(SoftMaxPrepTdb.simdIdxParam).getInt();
        int inSimdSize = getParamData("simdInLogicSize").getInt();

        // The test runs before the permute, so simdIdx still refers to the original layout when
        // the last SIMD slice is taken.
        if(inSimdSize % 32 != 0 && ifmap.getMant().getModeType() != 3 && simdIdx == chIdx){
            Command vecGenCommand = new Command();
            TensorDescriptor sliceLastSimd = ifmap.getMant().getSlice(simdIdx, ifmap.getMant().getDimSize(simdIdx) - 1, 1, 1);
            vecGenCommand.add(VectorGeneratorExe.exec(128,this, sliceLastSimd  , inSimdSize % 32));
            addNewCommand(vecGenCommand);
        }
        
        // bring the channel dimension to index 0
        EtensorDescriptor origIfmap = new EtensorDescriptor(ifmap);
        if (chIdx == 1){
            ifmap.permute(new ArrayList<>(Arrays.asList(1, 0)));
        }

        PowDriver driver = new PowDriver();
        IEngines sdmaEngInput = getEng(0);

        AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        int maxBase = addrManagerSdspa.getAddr(max.getMant());
        int lutBase = addrManagerSdspa.getAddr(lut.getMant());
        int ofmapExpBase = addrManagerSdspa.getAddr(ofmapExp.getMant());
        int outSumBase = addrManagerSdspa.getAddr(outSum.getMant());

        Command command0 = new Command();
        Command command1 = new Command();

        Map<String, Integer> memParams = new LinkedHashMap<>();
        // The ifmap is not given a local address; the pow routine reads it from engine 0's DFM
        // source, which the AguCopy source configs below feed.
        memParams.put(PowDriver.ifmapPort, getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
        memParams.put("maxPort", maxBase);
        memParams.put("lutPort", lutBase);
        memParams.put(PowDriver.outputPort, ofmapExpBase);
        // The first pass writes accumulators at outSumBase+1 and outSumBase, the second at +3 and
        // +2; with accOutInc 4 the two passes fill alternate pairs of each group of four.
        memParams.put("accOutput0", outSumBase+1);
        memParams.put("accOutput1", outSumBase);

        // select = 01
        setParamData("selectRight", 1);
        int numberOfChannels = ifmap.getMant().getShape().getDimSizes(0);
        int numberOfPixels = ifmap.getMant().getShape().getDimSizes(1);
        int outExpBaseOffset;
        // With 3 channels sharing the SIMD dimension, pass 0 writes exp at base, base+2 and
        // base+4, and pass 1 at base+1, base+3 and base+5. Otherwise pass 0 fills base..base+2
        // with step 1 and pass 1 starts at base+3.
        if (chIdx == simdIdx) {
            setParamData("expOutInc0", 2);
            outExpBaseOffset = 1;
        } else {
            setParamData("expOutInc0", 1);
            outExpBaseOffset = numberOfChannels;
        }
        setParamData("expOutRpt0", numberOfChannels);
        // Each pixel advances the exp output by twice the channel count, because the two passes
        // together produce 2*numberOfChannels values per pixel.
        setParamData("expOutInc1", numberOfChannels*2);
        setParamData("expOutRpt1", numberOfPixels);
        setParamData("accOutInc", 4);

        command0.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
        command0.add(AguCopy.getAguCopyCfg(ifmap.getMant(),
                SdmaModuls.AGU_SRC,
                EngCapabilities.CopyType.DFM_SRC,
                sdmaEngInput,
                true,
                false));
        // This is the second half of the select pattern. Only the output addresses move, so the
        // same driver and copy shape are reused with shifted bases.
        setParamData("selectRight", 0);
        int outAccBaseOffset = 2;
        memParams.put(PowDriver.outputPort, ofmapExpBase + outExpBaseOffset);
        memParams.put("accOutput0", outSumBase + 1 + outAccBaseOffset);
        memParams.put("accOutput1", outSumBase + outAccBaseOffset);

        command1.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
        command1.add(AguCopy.getAguCopyCfg(ifmap.getMant(),
                SdmaModuls.AGU_SRC,
                EngCapabilities.CopyType.DFM_SRC,
                sdmaEngInput,
                true,
                false));

        addNewCommand(command0);
        addNewCommand(command1);


        //preparation for pad corrction sum
        int correctionLoopSize = 0;
        int padLength = 0;
        // Padding is only needed when the logical SIMD size is not a multiple of 32. For 2
        // channels and inSimdSize 40, padLength is 64-40=24 and the correction loop runs 4 times
        // per pixel.
        if(inSimdSize % 32 != 0){
            correctionLoopSize = 4 * numberOfPixels;
            padLength = 32 * numberOfChannels - inSimdSize;
        }
        int padInc = numberOfChannels*2;
        // If Calc.log2 of the channel count rounds up to 1, accExp is 6 and the pad correction
        // shift becomes 16+0-6=10.
        int accExp = (int)Math.ceil(Calc.log2(numberOfChannels)) + 5; //5 means exponent vector length 2^5=32 => PAD LENGTH

        int powExpExp = 0;
        int shiftValeFOrPadCorrection = 16 + powExpExp - accExp;
        
        if (chIdx == simdIdx) {
            Command sumSpreadCommand = new Command();
            SumSpreadDriver sumSpreadDriver = new SumSpreadDriver();
            // One sum-spread vector is processed per element of the sum tensor. The pad parameters
            // are passed even when they are zero.
            setParamData("numberOfVectors", outSum.getMant().getShape().getTotalSize());
            setParamData("modeType", outSum.getMant().getModeType());
            setParamData("ofmapInc", 4);
            setParamData("padLogicIdx", inSimdSize);
            setParamData("correctionLoopSize", correctionLoopSize);
            setParamData("padInc", padInc);
            setParamData("padLength", padLength);
            setParamData("shiftValeFOrPadCorrection", shiftValeFOrPadCorrection);

            Map<String, Integer> sumSpreadMemParams = new LinkedHashMap<>();
            // Input and all four outputs share outSumBase, so the sums are rewritten in place, and
            // the exp buffer is read through powExpPort.
            sumSpreadMemParams.put(SumSpreadDriver.ifmapPort, outSumBase);
            sumSpreadMemParams.put(SumSpreadDriver.output0Port, outSumBase);
            sumSpreadMemParams.put(SumSpreadDriver.output1Port, outSumBase);
            sumSpreadMemParams.put(SumSpreadDriver.output2Port, outSumBase);
            sumSpreadMemParams.put(SumSpreadDriver.output3Port, outSumBase);
            sumSpreadMemParams.put(SumSpreadDriver.powExpPort, ofmapExpBase);

            sumSpreadCommand.add(RoutineAdapter.getConfig(sumSpreadDriver, getPortData(), getParamData(), sumSpreadMemParams));
            addNewCommand(sumSpreadCommand);
        }

        if(inSimdSize % 32 != 0 && ifmap.getMant().getModeType() != 3 && simdIdx == chIdx){
            TensorDescriptor sliceLastSimd = origIfmap.getMant().getSlice(simdIdx, origIfmap.getMant().getDimSize(simdIdx) - 1, 1, 1);
            addNewCommand(VectorGeneratorExe.exec(0,this, sliceLastSimd  , inSimdSize % 32));
        }

        return getFinalEtdConfigList();
    }
}
