/*
 * Builds the DSPA configuration for a quantized activation, picking a ReLU path or a lookup-table
 * nonlinearity from the nonLinear parameter. Both paths read the ifmap, ofmap and deltaQInfo ports
 * and set up a DSP routine whose buffer addresses are the DFM buffers of the DMA engines. They
 * then add DMA copies that feed the deltaQInfo exponent and mantissa in and write the ofmap out.
 * All of this goes into one Command passed to addNewCommand, after which getConfiguration returns
 * the accumulated set. The ReLU path splits again on output width: 8-bit uses the Q32ReluQ16
 * routine with one output engine, any other width uses QRelu16bitDriver and can spread the output
 * over two engines.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import drivers.sdspV1.sdspa.QRelu16bitDriver;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.QReluQTdb;
import dsp.etdmodel.general.TdBox;

import java.util.LinkedHashMap;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.Q32NLQ16;
import routine.sdspV1.api.sdspa.Q32ReluQ16;
import routine.sdspV1.sdma.AguCopy;
import routine.sdspV1.sdma.DataManip;

public class QReluQEtd extends EtdBox {

    public QReluQEtd(TdBox box) {
        super(box);
    }

    @Override
    public EtdConfigSet getConfiguration() {

        // Any value other than exactly "Relu" (case-sensitive) goes to the lookup-table path,
        // which also reads the LUT port.
        String nonLinear = getParamData("nonLinear").getString();

        if (nonLinear.equals("Relu")) {

            calcQ32ReluQ16Configuration();
        } else {

            calcQ32NLQ16Configuration();
        }
        // Returns the set filled by the addNewCommand call at the end of whichever calc method
        // ran.
        return getFinalEtdConfigList();
    }

    /**
     * Builds the ReLU configuration: the routine or driver first, then the output DMA, then the
     * two coefficient copies shared by both output widths.
     */
    private void calcQ32ReluQ16Configuration() {
        EtensorDescriptor ifmap = (EtensorDescriptor) getPortData(QReluQTdb.ifmapPort);
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData(QReluQTdb.ofmapPort);
        EtensorDescriptor deltaQInfo = (EtensorDescriptor) getPortData(QReluQTdb.deltaQInfoPort);
        AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        // Shift between the convolution output exponent and the ofmap exponent, e.g. convOutputExp
        // 10 and ofmapExp 4 give 6.
        int deltaOutShift = Integer.valueOf(getParamData("convOutputExp").val) - Integer.valueOf(getParamData("ofmapExp").val);

        int reluThHigh = Integer.valueOf(getParamData("reluThHigh").val);
        // With an unsigned output, a zero threshold is replaced by 0x7fff, the largest positive
        // 16-bit signed value, so a threshold of 0 never clips every value.
        if (ofmap.getMant().getUnsigned() && reluThHigh == 0)
            reluThHigh = 0x7fff;

        // Eight channels per entry of dimension 2, e.g. a dimension-2 size of 2 gives 16, which
        // later selects a single output.
        int nofCahnnels = 8 * ifmap.getMant().getDimSize(2);
        int nofOutputBits = ofmap.getMant().getBits();

        //DMA engines configurations
        IEngines sdmaEng = getEng(0);
        // Engine roles: 0 writes the ofmap, 1 reads the delta exponent, 2 reads the multiplier
        // factor, and 3 writes the second output half in the 16-bit branch.
        IEngines sdmaEngDeltaExp = getEng(1);
        IEngines sdmaEngCoeffMlFactor = getEng(2);
        IEngines sdmaEng1 = getEng(3);

        Command command = new Command();

        Map<String, Integer> memParams = new LinkedHashMap<>();

        // 8-bit output uses the Q32ReluQ16 routine and a single sink engine; any other width takes
        // the 16-bit driver branch.
        if (nofOutputBits == 8) {
            setEtdName("Q32RELUQ16");
            Q32ReluQ16 routine1 = new Q32ReluQ16();
            int padding = getParamData("padding").getInt();
            Integer ofmapGlBase = getFlnMemOptInfoBase(ofmap.getMant());

            // The four ifmap bases are DSPA addresses at index 0 to 3 of the third dimension, read
            // directly by the routine without a DMA copy.
            routine1.set("IFMAP0_BASE", addrManager.getAddr(ifmap.getMant(), new int[]{0, 0, 0}));
            routine1.set("IFMAP1_BASE", addrManager.getAddr(ifmap.getMant(), new int[]{0, 0, 1}));
            routine1.set("IFMAP2_BASE", addrManager.getAddr(ifmap.getMant(), new int[]{0, 0, 2}));
            routine1.set("IFMAP3_BASE", addrManager.getAddr(ifmap.getMant(), new int[]{0, 0, 3}));

            // These routine bases are the DFM source buffers of engines 2 and 1, which the
            // coefficient copies at the end of the method fill.
            routine1.set("ML_REFACTOR_BASE", getDfmAddr(sdmaEngCoeffMlFactor, EngCapabilities.CopyType.DFM_SRC));
            routine1.set("CONV_DELTA_EXP_BASE", getDfmAddr(sdmaEngDeltaExp, EngCapabilities.CopyType.DFM_SRC));

            routine1.set("OFMAP_BASE", getDfmAddr(sdmaEng, EngCapabilities.CopyType.DFM_SNK));
            // One loop iteration per ofmap element.
            routine1.set("LOOP_SIZE", ofmap.getMant().getShape().getTotalSize());
            routine1.set("RELU_THR", reluThHigh);

            // Unsigned output adds one to the shift, e.g. a delta of 6 becomes 7.
            routine1.set("QUANT_16_TO_8_SHIFT", deltaOutShift +
                    (ofmap.getMant().getUnsigned() ? 1 : 0)); //rescale 16bit to 8bit
            routine1.set("OFMAP_MODE_TYPE", ofmap.getMant().getModeType());

            // Strides and repeat counts of the first two ifmap dimensions drive the routine's
            // addressing of the ifmap.
            routine1.set("FMAP_INC_D1", ifmap.getMant().getMeminc().get(0));
            routine1.set("FMAP_INC_D2", ifmap.getMant().getMeminc().get(1));
            routine1.set("FMAP_RPT_D1", ifmap.getMant().getShape().getDimSizes(0));
            routine1.set("FMAP_RPT_D2", ifmap.getMant().getShape().getDimSizes(1));

            // The routine configuration is added before the DMA copies that serve its buffers.
            command.add(RoutineAdapter.getConfigList(routine1));


            //DMA: Outputs
            AguCopy dfmCpOfmap = new AguCopy(ofmap.getMant(), SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
            // Ties the sink copy to the ofmap's global memory base, looked up before any routine
            // value was set.
            dfmCpOfmap.setBaseGlobalRef(ofmapGlBase);
            dfmCpOfmap.SetAgu(ofmap.getMant());

            command.add(dfmCpOfmap.setGetConfigListParamsAndDefaults(sdmaEng));

            DataManip dataManipSnk = new DataManip(ofmap.getMant());
            // Mask that clears the top padding bits, e.g. padding 8 gives 0x00ffffff and padding 0
            // keeps all 32 bits.
            dataManipSnk.setDataManipMask((0xffffffff) >>> padding);
            command.add(dataManipSnk.setGetConfigListParams(sdmaEng));

        } else {
            // 16-bit branch: the driver gets addresses through memParams instead of named routine
            // fields.
            setEtdName("QRelu16bit");
            QRelu16bitDriver driver = new QRelu16bitDriver();
            memParams.put("ifmap", addrManager.getAddr(ifmap.getMant(), new int[]{0, 0, 0}));
            memParams.put("ifmapPort1", addrManager.getAddr(ifmap.getMant(), new int[]{0, 0, 1}));
            memParams.put("ifmapPort2", addrManager.getAddr(ifmap.getMant(), new int[]{0, 0, 2}));
            memParams.put("ifmapPort3", addrManager.getAddr(ifmap.getMant(), new int[]{0, 0, 3}));

            // Output ports 0 and 1 map to the sink buffers of engines 0 and 3, which the sliced
            // copies below fill.
            memParams.put("ofmap", getDfmAddr(sdmaEng, EngCapabilities.CopyType.DFM_SNK));
            memParams.put("ofmapPort1", getDfmAddr(sdmaEng1, EngCapabilities.CopyType.DFM_SNK));
            memParams.put("mlRefactor", getDfmAddr(sdmaEngCoeffMlFactor, EngCapabilities.CopyType.DFM_SRC));
            memParams.put("convDeltaExp", getDfmAddr(sdmaEngDeltaExp, EngCapabilities.CopyType.DFM_SRC));

            // Parameters are written back before getConfig because the driver reads them from
            // getParamData.
            setParamData("reluThHigh", reluThHigh);

            setParamData("outputShift", deltaOutShift);
            // 16 channels need one output; any other count uses two.
            setParamData("nofOutputs", nofCahnnels == 16 ? 1 : 2);
            command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));


            int simdIndex = 2;
            // Half the SIMD dimension per engine, e.g. a size of 4 gives 2 and a size of 3 gives 1
            // by integer division.
            int sliceLength = ofmap.getMant().getShape().getDimSizes(simdIndex) / 2;
            if (ofmap.getMant().getShape().getDimSizes(simdIndex) > 1) {
                // The two slices start at index 0 and 1 of the SIMD dimension and go to engines 0
                // and 3.
                TensorDescriptor ofmap0 = ofmap.getMant().getSlice(simdIndex, 0, 2, sliceLength);
                AguCopy dfmCpOfmap0 = new AguCopy(ofmap0, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
                dfmCpOfmap0.SetAgu(ofmap0, false);
                command.add(dfmCpOfmap0.setGetConfigListParamsAndDefaults(sdmaEng));

                TensorDescriptor ofmap1 = ofmap.getMant().getSlice(simdIndex, 1, 2, sliceLength);
                AguCopy dfmCpOfmap1 = new AguCopy(ofmap1, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
                dfmCpOfmap1.SetAgu(ofmap1, false);
                command.add(dfmCpOfmap1.setGetConfigListParamsAndDefaults(sdmaEng1));
            } else {
                //single SIMD slice: one output engine only
                TensorDescriptor ofmap0 = ofmap.getMant().getSlice(simdIndex, 0, 1, 1);
                AguCopy dfmCpOfmap0 = new AguCopy(ofmap0, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
                dfmCpOfmap0.SetAgu(ofmap0, false);
                command.add(dfmCpOfmap0.setGetConfigListParamsAndDefaults(sdmaEng));
            }
        }

        //COEFFICIENTS
        //DMA: coeff exp [32bit]
        AguCopy dfmCpCoeffExp = new AguCopy(deltaQInfo.getExp(), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
        // Coefficient copies are common to both output widths; the exponent goes to engine 1 and
        // the multiplier factor to engine 2.
        dfmCpCoeffExp.setBaseGlobalRef(getFlnMemOptInfoBase(deltaQInfo.getExp()));
        dfmCpCoeffExp.SetAgu(deltaQInfo.getExp());
        command.add(dfmCpCoeffExp.setGetConfigListParamsAndDefaults(sdmaEngDeltaExp));

        //DMA: coeff factor
        AguCopy dfmcoeffMlFactor = new AguCopy(deltaQInfo.getMant(), SdmaModuls.AGU_SRC,
                EngCapabilities.CopyType.DFM_SRC);
        dfmcoeffMlFactor.setBaseGlobalRef(getFlnMemOptInfoBase(deltaQInfo.getMant()));
        dfmcoeffMlFactor.SetAgu(deltaQInfo.getMant());
        command.add(dfmcoeffMlFactor.setGetConfigListParamsAndDefaults(sdmaEngCoeffMlFactor));

        //joining configuration
        addNewCommand(command);
    }

    /**
     * Builds the lookup-table nonlinearity configuration with a fixed Q32NLQ16 routine, one output
     * engine and a fourth engine that loads the LUT.
     */
    private void calcQ32NLQ16Configuration() {
        EtensorDescriptor ifmap = (EtensorDescriptor) getPortData(QReluQTdb.ifmapPort);
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData(QReluQTdb.ofmapPort);
        EtensorDescriptor deltaQInfo = (EtensorDescriptor) getPortData(QReluQTdb.deltaQInfoPort);
        EtensorDescriptor lut = (EtensorDescriptor) getPortData(QReluQTdb.lutPort);
        // Uses the activation output exponent rather than the convolution exponent, e.g. 9 and 4
        // give 5.
        int deltaOutShift = Integer.valueOf(getParamData("activationOutExp").val) - Integer.valueOf(getParamData("ofmapExp").val);
        int padding = getParamData("padding").getInt();
        setEtdName("Q32NLQ16");
        //routine
        AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        //DMA engines configurations
        IEngines sdmaEng = getEng(0);
        IEngines sdmaEngDeltaExp = getEng(1);
        IEngines sdmaEngCoeffMlFactor = getEng(2);
        IEngines sdmaEngLut = getEng(3);

        Command command = new Command();

        //ROUTINE
        int outShift = deltaOutShift + (ofmap.getMant().getUnsigned() ? 1 : 0);
        // Element count is taken from the ofmap shape, though it is named and passed as the ifmap
        // size.
        int ifmapSize = ofmap.getMant().getShape().getTotalSize();
        // Loop count is twice the element count plus one, e.g. 64 elements give 129.
        int loopSize = 2 * ifmapSize + 1;
        Q32NLQ16 routine1 = new Q32NLQ16();

        routine1.set("IFMAP0_BASE", addrManager.getAddr(ifmap.getMant(), new int[]{0, 0, 0}));
        routine1.set("IFMAP1_BASE", addrManager.getAddr(ifmap.getMant(), new int[]{0, 0, 1}));
        routine1.set("IFMAP2_BASE", addrManager.getAddr(ifmap.getMant(), new int[]{0, 0, 2}));
        routine1.set("IFMAP3_BASE", addrManager.getAddr(ifmap.getMant(), new int[]{0, 0, 3}));
        routine1.set("ML_REFACTOR_BASE", getDfmAddr(sdmaEngCoeffMlFactor, EngCapabilities.CopyType.DFM_SRC));
        routine1.set("CONV_DELTA_EXP_BASE", getDfmAddr(sdmaEngDeltaExp, EngCapabilities.CopyType.DFM_SRC));

        // The routine reads the table from engine 3's source buffer, which the LUT copy below
        // fills.
        routine1.set("LUT_BASE", getDfmAddr(sdmaEngLut, EngCapabilities.CopyType.DFM_SRC));
        routine1.set("OFMAP_BASE", getDfmAddr(sdmaEng, EngCapabilities.CopyType.DFM_SNK));
        routine1.set("LOOP_SIZE", loopSize);
        routine1.set("IFMAP_SIZE", ifmapSize);

        routine1.set("QUANT_16_TO_8_SHIFT", outShift);
        routine1.set("OFMAP_MODE_TYPE", ofmap.getMant().getModeType());

        routine1.set("FMAP_INC_D1", ifmap.getMant().getMeminc().get(0));
        routine1.set("FMAP_INC_D2", ifmap.getMant().getMeminc().get(1));
        routine1.set("FMAP_RPT_D1", ifmap.getMant().getShape().getDimSizes(0));
        routine1.set("FMAP_RPT_D2", ifmap.getMant().getShape().getDimSizes(1));

        command.add(RoutineAdapter.getConfigList(routine1));
        //DMA: Outputs
        AguCopy dfmCpOfmap = new AguCopy(ofmap.getMant(), SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
        dfmCpOfmap.setBaseGlobalRef(getFlnMemOptInfoBase(ofmap.getMant()));
        dfmCpOfmap.SetAgu(ofmap.getMant());
        command.add(dfmCpOfmap.setGetConfigListParamsAndDefaults(sdmaEng));

        DataManip dataManipSnk = new DataManip(ofmap.getMant());
        dataManipSnk.setDataManipMask((0xffffffff) >>> padding);
        command.add(dataManipSnk.setGetConfigListParams(sdmaEng));
        //DMA: LUT
        AguCopy dfmCpLut = new AguCopy(lut.getMant(), SdmaModuls.AGU_SRC,
                EngCapabilities.CopyType.DFM_SRC);
        dfmCpLut.SetAgu(lut.getMant());
        command.add(dfmCpLut.setGetConfigListParamsAndDefaults(sdmaEngLut));
        //COEFFICIENTS
        //DMA: coeff exp [32bit]
        AguCopy dfmCpCoeffExp = new AguCopy(deltaQInfo.getExp(), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
        dfmCpCoeffExp.setBaseGlobalRef(getFlnMemOptInfoBase(deltaQInfo.getExp()));
        dfmCpCoeffExp.SetAgu(deltaQInfo.getExp());
        command.add(dfmCpCoeffExp.setGetConfigListParamsAndDefaults(sdmaEngDeltaExp));

        //DMA: coeff factor
        AguCopy dfmcoeffMlFactor = new AguCopy(deltaQInfo.getMant(), SdmaModuls.AGU_SRC,
                EngCapabilities.CopyType.DFM_SRC);
        dfmcoeffMlFactor.setBaseGlobalRef(getFlnMemOptInfoBase(deltaQInfo.getMant()));
        dfmcoeffMlFactor.SetAgu(deltaQInfo.getMant());
        command.add(dfmcoeffMlFactor.setGetConfigListParamsAndDefaults(sdmaEngCoeffMlFactor));

        //joining configuration
        addNewCommand(command);
    }

}
