/*
 * Builds the hardware command list for one average-pooling step, in three commands added in a
 * fixed order. The first two run a normalization-factor routine, once for the H axis and once for
 * the W axis, and write results into the nfH and nfW port tensors. The third configures the
 * pooling routine, which reads those same nf tensors by address. It also sets up the input copy
 * with zero padding and the output copy on two DMA engines. The kernel, stride and pad parameters
 * are read on each side and must agree between the three commands.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;
import cfgModel.ResourceAllocEngine;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.AvgPoolingTdb;

import engineTask.sdspV2.services.EtdEnginesConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV2.api.sdspa.AvgPooling;
import routine.sdspV2.api.sdspa.AvgPoolingNormFactor;
import routine.sdspV2.sdma.AguCopy;
import routine.sdspV2.sdma.CopyZp;

public class AvgPoolingEtd extends EtdBox {
    private List<ResourceAllocEngine> allocEnginesRef;

    public AvgPoolingEtd(AvgPoolingTdb avgPoolingTdb) {
        super(avgPoolingTdb);
    }

    /**
     * Runs the three builders in order H factor, W factor, then pooling. Each one calls setEtdName
     * and addNewCommand, so the order of the calls is the order of the commands in the final list.
     * The pooling command is pointed at the nf tensors the first two commands write, so they must
     * stay ahead of it.
     */
    public EtdConfigSet getConfiguration() {

        allocEnginesRef = new ArrayList<>();
        allocEnginesRef.addAll(allocEngines);

        // Normalization factor calc on H axis.
        CalcNormFactorHConfiguration();

        // Normalization factor calc on W axis.
        CalcNormFactorWConfiguration();

        calcAvgPoolingConfiguration();
        return getFinalEtdConfigList();
    }

    /**
     * Configures the normalization-factor routine along the height axis. It uses kernelH, strideH
     * and the top pad, and takes sizes from dimension 0 of the input and output mantissa tensors.
     * The result is written to the tensor on the nfHout port.
     */
    private void CalcNormFactorHConfiguration() {
        TensorDescriptor ifmapMant = (((EtensorDescriptor) getPortData(AvgPoolingTdb.inPort)).getMant());
        TensorDescriptor ofmapMant = (((EtensorDescriptor) getPortData(AvgPoolingTdb.outPort)).getMant());
        TensorDescriptor lut = (((EtensorDescriptor) getPortData(AvgPoolingTdb.lutHPort)).getMant());
        TensorDescriptor nf = (((EtensorDescriptor) getPortData(AvgPoolingTdb.nfHoutPort)).getMant());

        int kernel = getParamData("kernelH").getInt();
        int stride = getParamData("strideH").getInt();
        int padBefore = getParamData("zpHTop").getInt();


        setEtdName("AvgPoolingNormFactorH");
        AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        Command command = new Command();
        // Only the pieces at indices 0 to 3 are used, so split must return at least four pieces or
        // the get calls below throw.
        List<TensorDescriptor> lutSplit = lut.split(2, 4);
        final int NF_EXP_IN_FIXED_POINT = 8;
        AvgPoolingNormFactor routine = new AvgPoolingNormFactor();
        routine.set("KERNEL", kernel);
        routine.set("STRIDE", stride);
        routine.set("PAD_BEFORE", padBefore);
        // This is the padded-input end position on this axis: for an input height of 16 and a top
        // pad of 1 it is 17. Bottom padding is not part of it.
        routine.set("PAD_BEFORE_PLUS_SIDE", ifmapMant.getDimSize(0) + padBefore);
        routine.set("NF_ML", NF_EXP_IN_FIXED_POINT);
        routine.set("INIT_LUT_LOOP_SIZE", 5);
        routine.set("LUT_MODE", 8);
        routine.set("LUT_INC", 1);
        routine.set("LUT0_BASE", addrManagerSdspa.getAddr(lutSplit.get(0)));
        routine.set("LUT1_BASE", addrManagerSdspa.getAddr(lutSplit.get(1)));
        routine.set("LUT2_BASE", addrManagerSdspa.getAddr(lutSplit.get(2)));
        routine.set("LUT3_BASE", addrManagerSdspa.getAddr(lutSplit.get(3)));
        routine.set("NF_BASE", addrManagerSdspa.getAddr(nf));
        routine.set("OFMAP_SIZE", ofmapMant.getDimSize(0));
        routine.set("MAX_INT_NUMBER", 0x7fff);
        routine.set("OUT_SHIFT", 0);
        routine.set("OUT_MODE_TYPE", 3);
        command.add(RoutineAdapter.getConfigList(routine));

        addNewCommand(command);
    }

    /**
     * Mirrors the H builder for the width axis. It uses kernelW, strideW, the left pad, dimension
     * 1 of the input and output, the W lookup table and the nfWout port. Any change to one
     * builder's constants should normally be made in both.
     */
    private void CalcNormFactorWConfiguration() {
        TensorDescriptor ifmapMant = (((EtensorDescriptor) getPortData(AvgPoolingTdb.inPort)).getMant());
        TensorDescriptor ofmapMant = (((EtensorDescriptor) getPortData(AvgPoolingTdb.outPort)).getMant());
        TensorDescriptor lut = (((EtensorDescriptor) getPortData(AvgPoolingTdb.lutWPort)).getMant());
        TensorDescriptor nf = (((EtensorDescriptor) getPortData(AvgPoolingTdb.nfWoutPort)).getMant());

        int kernel = getParamData("kernelW").getInt();
        int stride = getParamData("strideW").getInt();
        int padBefore = getParamData("zpWLeft").getInt();


        setEtdName("AvgPoolingNormFactorW");
        AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        Command command = new Command();

        List<TensorDescriptor> lutSplit = lut.split(2, 4);
        final int NF_EXP_IN_FIXED_POINT = 8;

        AvgPoolingNormFactor routineW = new AvgPoolingNormFactor();
        routineW.set("KERNEL", kernel);
        routineW.set("STRIDE", stride);
        routineW.set("PAD_BEFORE", padBefore);
        // For an input width of 20 and a left pad of 2, this gives 22.
        routineW.set("PAD_BEFORE_PLUS_SIDE", ifmapMant.getDimSize(1) + padBefore);
        routineW.set("NF_ML", NF_EXP_IN_FIXED_POINT);
        routineW.set("INIT_LUT_LOOP_SIZE", 5);
        routineW.set("LUT_MODE", 8);
        routineW.set("LUT_INC", 1);
        routineW.set("LUT0_BASE", addrManagerSdspa.getAddr(lutSplit.get(0)));
        routineW.set("LUT1_BASE", addrManagerSdspa.getAddr(lutSplit.get(1)));
        routineW.set("LUT2_BASE", addrManagerSdspa.getAddr(lutSplit.get(2)));
        routineW.set("LUT3_BASE", addrManagerSdspa.getAddr(lutSplit.get(3)));
        routineW.set("NF_BASE", addrManagerSdspa.getAddr(nf));
        routineW.set("OFMAP_SIZE", ofmapMant.getDimSize(1));
        routineW.set("MAX_INT_NUMBER", 0x7fff);
        routineW.set("OUT_SHIFT", 0);
        routineW.set("OUT_MODE_TYPE", 3);

        //Adding commands to the main command
        command.add(RoutineAdapter.getConfigList(routineW));


        addNewCommand(command);
    }

    /**
     * Configures the pooling routine together with its input and output DMA paths. The input DMA
     * copy and the zero-padding copy share the input engine, and both are placed in a single
     * config list.
     */
    private void calcAvgPoolingConfiguration() {

        TensorDescriptor ifmapMant = (((EtensorDescriptor) getPortData(AvgPoolingTdb.inPort)).getMant());
        TensorDescriptor ofmapMant = (((EtensorDescriptor) getPortData(AvgPoolingTdb.outPort)).getMant());
        TensorDescriptor nfH = (((EtensorDescriptor) getPortData(AvgPoolingTdb.nfHoutPort)).getMant());
        TensorDescriptor nfW = (((EtensorDescriptor) getPortData(AvgPoolingTdb.nfWoutPort)).getMant());
        int kernelH = getParamData("kernelH").getInt();
        int kernelW = getParamData("kernelW").getInt();
        int strideH = getParamData("strideH").getInt();
        int strideW = getParamData("strideW").getInt();
        int padTop = getParamData("zpHTop").getInt();
        int padBot = getParamData("zpHLow").getInt();
        int padLeft = getParamData("zpWLeft").getInt();
        int padRight = getParamData("zpWRight").getInt();
        int outShift = getParamData("outShift").getInt();
        // Overall number of iteration in avg pool is number of lines which are averaged,
        // each accumulate (kernel size - 1) times.
        setEtdName("AvgPooling");

        // Engine slot 0 feeds the input and slot 1 drains the output; the DFM addresses below come
        // from these two engines.
        IEngines sdmaEngInput = getEng(0);
        IEngines sdmaEngOutput = getEng(1);
        AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        Command command = new Command();
        int kernelSize = kernelH * kernelW;
        // Counts one iteration per output element per kernel tap. For example, an output of 4x4x8
        // (128 elements) with a 3x3 kernel gives 1152.
        int loopSize = ofmapMant.getShape().getTotalSize() * kernelSize;
        int vaccuExpDelta = (int) Math.ceil(Calc.log2(kernelSize)); // the average

        // An unsigned output gets one extra bit of output shift on top of the outShift parameter.
        outShift = ofmapMant.getUnsigned() ? outShift + 1 : outShift;
        AvgPooling routine = new AvgPooling();
        routine.set("NF_BASE_W", addrManagerSdspa.getAddr(nfW));
        routine.set("NF_BASE_H", addrManagerSdspa.getAddr(nfH));
        routine.set("OFMAP_H", ofmapMant.getDimSize(0));
        routine.set("LOOP_SIZE_LOW", loopSize & 0x7fff);
        // The count is passed as two 15-bit fields. For 100000, the low field is 1696 and the high
        // field is 98304 >> 15 = 3, since 3 * 32768 + 1696 = 100000. Counts at or above 2^30 lose
        // their top bits.
        routine.set("LOOP_SIZE_HIGH", (loopSize & 0x7fff8000) >> 15);
        routine.set("IFMAP_BASE", getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
        routine.set("OFMAP_BASE", getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK));
        routine.set("OFMAP_SIZE", ofmapMant.getShape().getTotalSize());
        routine.set("KERNEL_SIZE", kernelSize);
        routine.set("IFMAP_MODE_TYPE", ifmapMant.getModeType());
        routine.set("OFMAP_MODE_TYPE", ofmapMant.getModeType());
        routine.set("OFMAP_SHIFT", outShift);
        // The accumulator exponent is lowered by the rounded-up log2 of the kernel size. A 3x3
        // kernel (size 9) gives 4, so the value passed is -4.
        routine.set("VACCU_OUT_ML", -vaccuExpDelta);
        // hack - the register dont except 0;
        routine.set("SCMU_NUM_ENABLE", kernelSize == 1 ? 0xffff : 1);
        // For a 3x3 kernel this is 8, with one enabled step. For a 1x1 kernel it is 0, and the
        // enable count and first-disable flag take their special values instead.
        routine.set("SCMU_NUM_DISABLE", kernelSize - 1);
        routine.set("SCMU_DISABLE_FISRT", kernelSize == 1 ? 0 : 1);
        command.add(RoutineAdapter.getConfigList(routine));

        Map<String, AguCopy> cpIn = EtdEnginesConfig.GetDfmIn(this, sdmaEngInput, ifmapMant);
        final AguCopy inDfmCp0 = cpIn.get("AGU_SRC_2_DFM_SRC");
        final AguCopy inDfmCp1 = cpIn.get("DFM_SRC_2_AGU_SNK");

        inDfmCp0.setLogic(true);
        // The four pattern dimensions walk kernel rows, then kernel columns, with step 1. They
        // then walk output rows and columns with strides strideH and strideW. updateTotalRpt must
        // run after all four are set, because the second copy reads the total below.
        inDfmCp0.setAguPatternDimIdx(0, 1, kernelH, 0);
        inDfmCp0.setAguPatternDimIdx(0, 1, kernelW, 1);
        inDfmCp0.setAguPatternDimIdx(0, strideH, ofmapMant.getDimSize(0), 2);
        inDfmCp0.setAguPatternDimIdx(0, strideW, ofmapMant.getDimSize(1), 3);
        inDfmCp0.updateTotalRpt();

        // Configure Zero-padding.
        int channelDimension = 2;
        TensorDescriptor ifmapUnited = ifmapMant.uniteDim(channelDimension);
        //                                  dfm_dims-> en    en    fw    fw             dfm
        //                                               h     w     h     w      c     w
        //                                                             kh    kw     ---   ---
        int[] permuteList = new int[] {0, 1, 0, 1}; // agu_dims-> id    id    h,    w,
        // Pad sizes are given as {top, left} before and {bottom, right} after, on the input with
        // its channel dimension united.
        CopyZp copyZp = new CopyZp(ifmapUnited, Shape.of(new int[] {padTop, padLeft}),
                Shape.of(new int[] {padBot, padRight}), 0, true);
        copyZp.setEngAlloc(sdmaEngInput);
        copyZp.setPermutlist(permuteList);
        copyZp.setConfigListParamsSumAgu();

        ConfigList dfmSrcCfgList = inDfmCp0.setGetConfigListParamsAndDefaults(sdmaEngInput);
        dfmSrcCfgList.add(copyZp.getConfigList(sdmaEngInput));
        command.add(dfmSrcCfgList);

        // The second input copy repeats once for each step of the first copy's pattern, so it must
        // be set after the first copy's total is updated.
        inDfmCp1.setAguPatternDimIdx(0, 0, inDfmCp0.getTotalRpt(), 0);
        inDfmCp1.updateTotalRpt();
        command.add(inDfmCp1.setGetConfigListParamsDfm(sdmaEngInput));

        // add output edCp structs to etd
        command.add(EtdEnginesConfig.GetDfmOutCommand(this, sdmaEngOutput, ofmapMant));

        addNewCommand(command);
    }
}
