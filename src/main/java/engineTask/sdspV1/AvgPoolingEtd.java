/*
 * Builds the engine configuration for an average-pooling step as three commands added in a fixed
 * order: a height normalisation-factor table, a width normalisation-factor table, and then the
 * pooling pass itself. The two factor routines write their tables to the nfH and nfW port tensors.
 * The pooling routine reads those tables through NF_BASE_H and NF_BASE_W, so the factor commands
 * are added before it. Every step reads its tensors from port data and its kernel, stride and
 * padding from the parameters. The pooling command also carries the input AGU pattern with zero
 * padding and the output AGU setup, on engines 0 and 1.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;
import cfgModel.ResourceAllocEngine;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.AvgPoolingTdb;

import java.util.ArrayList;
import java.util.List;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.AvgPooling;
import routine.sdspV1.api.sdspa.AvgPoolingNormFactor;
import routine.sdspV1.sdma.AguCopy;
import routine.sdspV1.sdma.CopyZp;

public class AvgPoolingEtd extends EtdBox {
    /**
     * Copy of the inherited allocEngines list, rebuilt on every getConfiguration call before any
     * command is generated.
     */
    private List<ResourceAllocEngine> allocEnginesRef;

    public AvgPoolingEtd(AvgPoolingTdb avgPoolingTdb) {
        super(avgPoolingTdb);
    }

    @Override
    public EtdConfigSet getConfiguration() {
        allocEnginesRef = new ArrayList<>();
        allocEnginesRef.addAll(allocEngines);//old resources
        // The order matters, because the pooling command reads the tables that the two factor
        // commands write.
        CalcNormFactorHConfiguration();
        CalcNormFactorWConfiguration();
        calcAvgPoolingConfiguration();
        return getFinalEtdConfigList();
    }

    /**
     * Configures the normalisation-factor routine along the height axis. It uses dimension 0 of
     * the input and output maps, kernelH, strideH and the top padding, and writes into the nfH
     * port tensor using the lutH table.
     */
    private void CalcNormFactorHConfiguration() {
        TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData(AvgPoolingTdb.inPort)).getMant();
        TensorDescriptor ofmapMant = ((EtensorDescriptor) getPortData(AvgPoolingTdb.outPort)).getMant();
        TensorDescriptor lut = ((EtensorDescriptor) getPortData(AvgPoolingTdb.lutHPort)).getMant();
        TensorDescriptor nf = ((EtensorDescriptor) getPortData(AvgPoolingTdb.nfHoutPort)).getMant();
        int kernel = getParamData("kernelH").getInt();
        int stride = getParamData("strideH").getInt();
        int padBefore = getParamData("zpHTop").getInt();
        //everything is taken from port data, no need to read HW config from dependent ETDs
        setEtdName("AvgPoolingNormFactorH");
        //start config generation
        AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        Command command = new Command();
        AvgPoolingNormFactor normFactorRoutine = new AvgPoolingNormFactor();
        normFactorRoutine.set("KERNEL", kernel);
        normFactorRoutine.set("STRIDE", stride);
        normFactorRoutine.set("PAD_BEFORE", padBefore);
        // This is the input height plus the top pad. For example, height 7 with zpHTop 1 gives 8.
        normFactorRoutine.set("PAD_BEFORE_PLUS_SIDE", ifmapMant.getDimSize(0) + padBefore);
        normFactorRoutine.set("NF_ML", 8);
        normFactorRoutine.set("LUT_BASE", addrManagerSdspa.getAddr(lut));
        normFactorRoutine.set("NF_BASE", addrManagerSdspa.getAddr(nf));
        normFactorRoutine.set("OFMAP_SIZE", ofmapMant.getDimSize(0));
        // 32767 is the largest signed 16-bit value.
        normFactorRoutine.set("MAX_INT_NUMBER", 32767);
        normFactorRoutine.set("OUT_SHIFT_POS", 1);
        normFactorRoutine.set("OUT_SHIFT_NEG", 0);
        normFactorRoutine.set("OUT_MODE_TYPE", 3);
        command.add(RoutineAdapter.getConfigList(normFactorRoutine));
        addNewCommand(command);
    }

    /**
     * Mirrors the height version along the width axis. It uses dimension 1 of both maps, kernelW,
     * strideW, the left padding and the lutW/nfW ports, and it adds a separate command.
     */
    private void CalcNormFactorWConfiguration() {
        TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData(AvgPoolingTdb.inPort)).getMant();
        TensorDescriptor ofmapMant = ((EtensorDescriptor) getPortData(AvgPoolingTdb.outPort)).getMant();
        TensorDescriptor lut = ((EtensorDescriptor) getPortData(AvgPoolingTdb.lutWPort)).getMant();
        TensorDescriptor nf = ((EtensorDescriptor) getPortData(AvgPoolingTdb.nfWoutPort)).getMant();
        int kernel = getParamData("kernelW").getInt();
        int stride = getParamData("strideW").getInt();
        int padBefore = getParamData("zpWLeft").getInt();
//everything is taken from port data, no need to read HW config from dependent ETDs
        setEtdName("AvgPoolingNormFactorW");
        //start config generation
        AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        Command command = new Command();
        AvgPoolingNormFactor normFactorRoutine = new AvgPoolingNormFactor();
        normFactorRoutine.set("KERNEL", kernel);
        normFactorRoutine.set("STRIDE", stride);
        normFactorRoutine.set("PAD_BEFORE", padBefore);
        // This is the input width plus the left pad. For example, width 16 with zpWLeft 2 gives
        // 18.
        normFactorRoutine.set("PAD_BEFORE_PLUS_SIDE", ifmapMant.getDimSize(1) + padBefore);
        normFactorRoutine.set("NF_ML", 8);
        normFactorRoutine.set("LUT_BASE", addrManagerSdspa.getAddr(lut));
        normFactorRoutine.set("NF_BASE", addrManagerSdspa.getAddr(nf));
        normFactorRoutine.set("OFMAP_SIZE", ofmapMant.getDimSize(1));
        normFactorRoutine.set("MAX_INT_NUMBER", 32767);
        normFactorRoutine.set("OUT_SHIFT_POS", 1);
        normFactorRoutine.set("OUT_SHIFT_NEG", 0);
        normFactorRoutine.set("OUT_MODE_TYPE", 3);
        command.add(RoutineAdapter.getConfigList(normFactorRoutine));
        addNewCommand(command);
    }

    /**
     * Builds the main pooling command from three parts: the DSPA routine configuration, the input
     * AGU pattern with its zero-padding config on engine 0, and the output AGU on engine 1.
     */
    private void calcAvgPoolingConfiguration() {
        TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData(AvgPoolingTdb.inPort)).getMant();
        TensorDescriptor ofmapMant = ((EtensorDescriptor) getPortData(AvgPoolingTdb.outPort)).getMant();
        TensorDescriptor nfH = ((EtensorDescriptor) getPortData(AvgPoolingTdb.nfHoutPort)).getMant();
        TensorDescriptor nfW = ((EtensorDescriptor) getPortData(AvgPoolingTdb.nfWoutPort)).getMant();
        int kernelH = getParamData("kernelH").getInt();
        int kernelW = getParamData("kernelW").getInt();
        int strideH = getParamData("strideH").getInt();
        int strideW = getParamData("strideW").getInt();
        int padTop = getParamData("zpHTop").getInt();
        int padBot = getParamData("zpHLow").getInt();
        int padLeft = getParamData("zpWLeft").getInt();
        int padRight = getParamData("zpWRight").getInt();
        int outShift = getParamData("outShift").getInt();
        //everything is taken from port data, no need to read HW config from dependent ETDs
        setEtdName("AvgPooling");
        //prepare engine handler
        IEngines sdmaEngInput = getEng(0);
        IEngines sdmaEngOutput = getEng(1);
        //start config generation
        AddrSpaceApi addrManagerCopy = new AddrSpaceApi(EngCapabilities.EngineType.COPY);
        AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        Command command = new Command();
        int kernelSize = kernelH * kernelW;
        // The loop runs once for every kernel tap of every output element. For example, a 4x4x8
        // output map with a 3x3 kernel gives 128 * 9 = 1152.
        int loopSize = ofmapMant.getShape().getTotalSize() * kernelSize;
        // Adds one extra bit when the input is unsigned. For example, a 2x2 kernel gives ceil(log2
        // 4) = 2, which becomes 3 for unsigned input, so VACCU_OUT_ML below becomes 13.
        int vaccuExpDelta = (int) Math.ceil(Calc.log2(kernelSize)) + (ifmapMant.getUnsigned() ? 1 : 0);
        // An unsigned output shifts one position further than the outShift parameter.
        outShift = ofmapMant.getUnsigned() ? outShift + 1 : outShift;
        AvgPooling avgPoolingRoutine = new AvgPooling();
        avgPoolingRoutine.set("NF_BASE_W", addrManagerSdspa.getAddr(nfW));
        avgPoolingRoutine.set("NF_BASE_H", addrManagerSdspa.getAddr(nfH));
        avgPoolingRoutine.set("OFMAP_H", ofmapMant.getDimSize(0));
        // The loop count is split into its low 15 bits and bits 15 to 30. For example, 40000 gives
        // LOW 7232 and HIGH 1.
        avgPoolingRoutine.set("LOOP_SIZE_LOW", loopSize & 0x7fff);
        avgPoolingRoutine.set("LOOP_SIZE_HIGH", (loopSize & 0x7fff8000) >> 15);
        avgPoolingRoutine.set("IFMAP_BASE", getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
        avgPoolingRoutine.set("OFMAP_BASE", getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK));
        avgPoolingRoutine.set("OFMAP_SIZE", ofmapMant.getShape().getTotalSize());
        avgPoolingRoutine.set("KERNEL_SIZE", kernelSize);
        avgPoolingRoutine.set("IFMAP_MODE_TYPE", ifmapMant.getModeType());
        avgPoolingRoutine.set("OFMAP_MODE_TYPE", ofmapMant.getModeType());
        // A signed shift is split into two non-negative fields. For example, outShift -2 gives POS
        // 0 and NEG 2, and outShift 3 gives POS 3 and NEG 0.
        avgPoolingRoutine.set("OFMAP_SHIFT_POS", Math.max(outShift, 0));
        avgPoolingRoutine.set("OFMAP_SHIFT_NEG", Math.max(-outShift, 0));
        avgPoolingRoutine.set("ZERO", 0);
        avgPoolingRoutine.set("ONE", 1);
        avgPoolingRoutine.set("VACCU_OUT_ML", 16 - vaccuExpDelta);
        // A 1x1 kernel takes a special case: ENABLE 0xFFFF, DISABLE 0 and DISABLE_FISRT 0.
        // Otherwise the pattern is 1 enabled cycle followed by kernelSize-1 disabled ones, for
        // example 1 and 8 for a 3x3 kernel.
        avgPoolingRoutine.set("SCMU_NUM_ENABLE", kernelSize == 1 ? 0xFFFF : 1);
        avgPoolingRoutine.set("SCMU_NUM_DISABLE", kernelSize - 1);
        avgPoolingRoutine.set("SCMU_DISABLE_FISRT", kernelSize == 1 ? 0 : 1);
        // The threshold is 32767 only for an unsigned output map and 0 otherwise.
        avgPoolingRoutine.set("RELU_THR", ofmapMant.getUnsigned() ? 32767 : 0);
        command.add(RoutineAdapter.getConfigList(avgPoolingRoutine));
        //AGU config for input
        AguCopy dfmCpIfmap = new AguCopy(ifmapMant, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);//default set of init&cfg
        // The AGU walks the input in four levels. Levels 0 and 1 step by 1 over the kernel height
        // and width. Levels 2 and 3 move by strideH and strideW across the output height and width
        // positions.
        dfmCpIfmap.setAguPatternDimIdx(0, 1, kernelH, 0);//kernel dim size
        dfmCpIfmap.setAguPatternDimIdx(0, 1, kernelW, 1);
        dfmCpIfmap.setAguPatternDimIdx(0, strideH, ofmapMant.getDimSize(0), 2);//stride*ofmap_dim_size
        dfmCpIfmap.setAguPatternDimIdx(0, strideW, ofmapMant.getDimSize(1), 3);
        int addrSrc = addrManagerCopy.getAddr(ifmapMant, new int[]{0, 0, 0});
        dfmCpIfmap.setAguAddrDimIdx(addrSrc, 0);
        // The repeat count is recalculated after the pattern and base address have been set, so
        // that it reflects them.
        dfmCpIfmap.updateTotalRpt();
        // Padding covers only the two spatial dimensions: {top, left, 0} before and {bottom,
        // right, 0} after. The third dimension is never padded.
        CopyZp copyZp = new CopyZp(ifmapMant, Shape.of(new int[]{padTop, padLeft, 0}), Shape.of(new int[]{padBot, padRight, 0}), 0, true);
        copyZp.setEngAlloc(sdmaEngInput);//for storing feature of engine allocated to zero pad
        copyZp.setZpConf(new int[]{0, 1, 0, 1});
        copyZp.setConfigListParams();
        // The zero-padding config is appended to the same source config list, so both reach the
        // command as one entry for engine 0.
        ConfigList dfmSrcCfgList = dfmCpIfmap.setGetConfigListParamsAndDefaults(sdmaEngInput);
        dfmSrcCfgList.add(copyZp.getConfigList(sdmaEngInput));
        command.add(dfmSrcCfgList);
        //AGU config for output
        AguCopy dfmCpOfmap = new AguCopy(ofmapMant, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);//default set of init&cfg
        // On the output side, only the width dimension is overridden, with length equal to the
        // output width and offset 0. The other dimensions keep the AguCopy defaults.
        dfmCpOfmap.setAguLengthDimIdx(ofmapMant.getDimSize(1), 1);//length for width dim
        dfmCpOfmap.setAguOffsetDimIdx(0, 1);//offset for width dim
        int addrDst = addrManagerCopy.getAddr(ofmapMant, new int[]{0, 0, 0});
        dfmCpOfmap.setAguAddrDimIdx(addrDst, 0);
        dfmCpOfmap.updateTotalRpt();
        command.add(dfmCpOfmap.setGetConfigListParamsAndDefaults(sdmaEngOutput));
        addNewCommand(command);
    }
}
