/*
 * Builds the runtime configuration of a max-pooling box from the input and output mantissa tensors
 * and the kernel, stride and zero-padding parameters. It assembles one command that holds three
 * config lists. The first configures the MaxPooling routine with loop counts and the DFM addresses
 * of two SDMA engines. The second drives the input engine, whose AGU walks each kernel window at
 * stride steps and whose zero-padding stage surrounds the input. The third makes the output engine
 * write the pooled map. getConfiguration runs this build before returning the accumulated config
 * set.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.MaxPoolingTdb;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.MaxPooling;
import routine.sdspV1.sdma.AguCopy;
import routine.sdspV1.sdma.CopyZp;

/**
 * This class handles the runtime configuration for a Max Pooling box, given the shapes of its inputs and outputs.
 */

public class MaxPoolingEtd extends EtdBox {

    // ==========================================
    // Constructor
    // ==========================================
    public MaxPoolingEtd(MaxPoolingTdb maxPoolingTdb) {
        super(maxPoolingTdb);
    }

    // ==========================================
    // Methods
    // ==========================================

    /**
     * Triggers the calculation of the configuration and returns the resulting config set.
     */

    public EtdConfigSet getConfiguration() {

        // The command built here is registered through addNewCommand before the final config set
        // is read, so this call must come first.
        calcMaxPoolingConfiguration();

        return getFinalEtdConfigList();

    }

    /**
     * Calculate Max Pooling configuration using the ConfigList class method.
     */

    private void calcMaxPoolingConfiguration() {
        TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData(MaxPoolingTdb.inPort)).getMant();
        TensorDescriptor ofmapMant = ((EtensorDescriptor) getPortData(MaxPoolingTdb.outPort)).getMant();

        int kernelH = getParamData("kernelH").getInt();
        int kernelW = getParamData("kernelW").getInt();
        int strideH = getParamData("strideH").getInt();
        int strideW = getParamData("strideW").getInt();
        int padTop = getParamData("zpHTop").getInt();
        int padBot = getParamData("zpHLow").getInt();
        int padLeft = getParamData("zpWLeft").getInt();
        int padRight = getParamData("zpWRight").getInt();

        setEtdName("MaxPooling");

        // Engine 0 feeds the input map and engine 1 takes the output, and the DFM source and sink
        // addresses below are read from them in that pairing.
        IEngines sdmaEngInput = this.getEng(0);
        IEngines sdmaEngOutput = this.getEng(1);

        // Address Space manager defined for both SDMAs
        AddrSpaceApi addrManagerCopy = new AddrSpaceApi(EngCapabilities.EngineType.COPY);

        // ==========================================
        // MaxPooling Routine runtime configuration
        // ==========================================

        Command command = new Command();

        int kHkW = kernelH*kernelW;
        // There is one loop step per kernel element per output element: a total output size of 256
        // with a 3x3 kernel gives 2304.
        int loopSize = ofmapMant.getShape().getTotalSize() * kHkW;
        MaxPooling maxPooling = new MaxPooling();
        // The count is split into a 15-bit low field and the next 16 bits: 40000 gives LOW 7232
        // and HIGH 1, since 40000 = 1 * 32768 + 7232.
        maxPooling.set("LOOP_SIZE_LOW", loopSize & 0x00007FFF);
        maxPooling.set("LOOP_SIZE_HIGH", (loopSize & 0x7FFF8000)>>15);
        maxPooling.set("IN_BASE", this.getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
        maxPooling.set("OUT_BASE", this.getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK));
        maxPooling.set("VARU_SIL_BLOCK_MODE", kHkW);
        maxPooling.set("VARU_MODE_TYPE", ifmapMant.getModeType());
        maxPooling.set("OFMAP_SIZE", ofmapMant.getShape().getTotalSize());
        // For a 1x1 kernel these three fields are 0, 0xFFFF and 0. For 3x3 they are 1, 1 and 8,
        // and the disabled count is always one below the kernel area.
        maxPooling.set("SCMU_DISABLED_FIRST", (kHkW == 1) ? 0 : 1);
        maxPooling.set("NUM_OF_EN_CYC_PTR", (kHkW == 1) ? 0xFFFF : 1);
        maxPooling.set("NUM_OF_DIS_CYC_PTR", kHkW - 1);
        command.add(RoutineAdapter.getConfigList(maxPooling));

        // DFM Src SDMA Configuration (AGU + ZP)

        AguCopy dfmCpIfmap = new AguCopy(ifmapMant, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
        // Dimensions 0 and 1 step by 1 across kernelH and kernelW, and dimensions 2 and 3 step by
        // strideH and strideW across output dimensions 0 and 1. The inner two dimensions trace one
        // window and the outer two move it.
        dfmCpIfmap.setAguPatternDimIdx(0, 1, kernelH, 0);
        dfmCpIfmap.setAguPatternDimIdx(0, 1, kernelW, 1);
        dfmCpIfmap.setAguPatternDimIdx(0, strideH, ofmapMant.getDimSize(0), 2);
        dfmCpIfmap.setAguPatternDimIdx(0, strideW, ofmapMant.getDimSize(1), 3);
        int addrSrc = addrManagerCopy.getAddr(ifmapMant, new int[]{0, 0, 0});
        dfmCpIfmap.setAguAddrDimIdx(addrSrc, 0);
        // The repeat total is recomputed only after every pattern dimension and the start address
        // are in place.
        dfmCpIfmap.updateTotalRpt();

        // Signed inputs are padded with 0x80 in every byte
        int padVal = ifmapMant.getUnsigned() ? 0 : -2139062144;
        // Padding is given per side, with top and left in the leading shape and bottom and right
        // in the trailing one. The third dimension gets no padding.
        CopyZp cpZp = new CopyZp(ifmapMant, Shape.of(new int[]{padTop, padLeft, 0}),
                                 Shape.of(new int[]{padBot, padRight, 0}), padVal, true);
        cpZp.setEngAlloc(sdmaEngInput);
        cpZp.setZpConf(new int[]{0, 1, 0, 1});
        // The padding parameters are set here, before getConfigList reads them for the input
        // engine.
        cpZp.setConfigListParams();

        ConfigList dfmSrcCfgList = dfmCpIfmap.setGetConfigListParamsAndDefaults(sdmaEngInput);
        // Appending the padding list to the AGU list puts both stages of the input engine into one
        // config list.
        dfmSrcCfgList.add(cpZp.getConfigList(sdmaEngInput));

        command.add(dfmSrcCfgList);

        // DFM Snk SDMA Configuration

        AguCopy dfmCpOfmap = new AguCopy(ofmapMant, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
        // The sink writes runs whose dimension-1 length equals the output's dimension-1 size,
        // starting at offset 0.
        dfmCpOfmap.setAguLengthDimIdx(ofmapMant.getDimSize(1), 1);
        dfmCpOfmap.setAguOffsetDimIdx(0, 1);
        int addrDst = addrManagerCopy.getAddr(ofmapMant, new int[]{0,0,0});
        dfmCpOfmap.setAguAddrDimIdx(addrDst, 0);
        dfmCpOfmap.updateTotalRpt();
        command.add(dfmCpOfmap.setGetConfigListParamsAndDefaults(sdmaEngOutput));

        // The routine, source and sink lists enter the box's config set as one command, in that
        // order.
        addNewCommand(command);
    }
}
