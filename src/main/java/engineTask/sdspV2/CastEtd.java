package engineTask.sdspV2;

import cfgModel.Command;
import cfgModel.EtdConfigSet;
import cfgModel.SizeConstrainEtdBox;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;

import drivers.sdspV2.sdspa.CastNClippingDriver;
import drivers.sdspV2.sdspa.CpDfmDriver;
import drivers.sdspV2.sdspa.PromoteDriver;
import drivers.sdspV2.sdspa.Vquant_2Vec_to_1VecDriver;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.CastTdb;

import engineTask.sdspV2.services.EtdEnginesConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV2.sdma.DataManip;

/**
 * Cast box that picks one of three SDSPA drivers by comparing input and output mantissa bit
 * widths. Each call to getConfiguration appends its commands to the final config list.
 */
public class CastEtd extends SizeConstrainEtdBox {

    public CastEtd(CastTdb castTdb) {
        super(castTdb, 1);
    }

    /**
     * Compute configurations for cast tensor descriptor EtdBox.
     *
     * @return etd configuration set
     */
    public EtdConfigSet getConfiguration() {
        EtensorDescriptor ifmap = (EtensorDescriptor) getPortData(getInPortName(0));
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData(getOutPortName());

        // POD -> keep same dim
        int simdIdx = getParamData("simdOutIdx").getInt();

        // Only equal widths, 8 to 16, and 16 to 8 are handled. Any other pair adds no command, and
        // the list is returned unchanged.
        if (ifmap.getMant().getBits() == ofmap.getMant().getBits()) {
            // Convert between 8b to 8b or between 16b to 16b (CastNClipping operation)
            calcCNCConfiguration(ifmap, ofmap);
        } else if (ifmap.getMant().getBits()==8 && ofmap.getMant().getBits() == 16){
            // Convert between 8b to 16b elements (Promote operation)
            calcPromoteConfigurations(ifmap,ofmap);
        } else if (ifmap.getMant().getBits()==16 && ofmap.getMant().getBits() == 8) {
            //Convert between 16b to 8b elements (Vquant_2Vec_to_1Vec operation)
            calcVquantConfigurations(ifmap,ofmap);
            // The 16 to 8 path pairs even and odd input slices along simdIdx. With an odd count,
            // e.g. 5, the last output slice has no odd partner, so a masked copy over that slice
            // is appended.
            if (ifmap.getMant().getDimSize(simdIdx)%2==1)
                getCfgZeroPad(ofmap);
        }
        return getFinalEtdConfigList();
    }

    /**
     * Cast EtensorDescriptor using the CastNClipping driver
     *
     * @param ifmap input EtensorDescriptor to cast
     * @param ofmap EtensorDescriptor to write the cast ifmap into
     */
    public void calcCNCConfiguration(EtensorDescriptor ifmap, EtensorDescriptor ofmap) {
        setEtdName("CastTdb");
        CastNClippingDriver driver = new CastNClippingDriver();
        Command command = new Command();
        IEngines sdmaEngInput = getEng(0);
        IEngines sdmaEngOutput = getEng(1);

        // configuration cmd
        command.add(EtdEnginesConfig.GetDfmInCommand(this, sdmaEngInput, ifmap.getMant()));
        command.add(EtdEnginesConfig.GetDfmOutCommand(this, sdmaEngOutput, ofmap.getMant()));

        // DFM start addresses of the input and output
        Map<String, Integer> memParams = new LinkedHashMap<>();
        memParams.put("input0", getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
        memParams.put("output0", getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK));
        command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));

        addNewCommand(command);
    }

    /**
     * Promote 8b elements to 16b elements using the Promote driver
     *
     * @param ifmap input EtensorDescriptor to promote
     * @param ofmap EtensorDescriptor to write the promoted ifmap into
     */
    public void calcPromoteConfigurations(EtensorDescriptor ifmap,EtensorDescriptor ofmap){
        // POD -> keep same dim
        int simdIdx = getParamData("simdOutIdx").getInt();
        int simdOutSize = getParamData("simdOutPhySize").getInt();
        // The output is split into even and odd slices along simdIdx with step 2. The even half
        // gets the extra slice, e.g. simdOutSize 5 gives 3 slices (0, 2, 4) and 2 slices (1, 3).
        TensorDescriptor ofmap0 = ofmap.getMant().getSlice(simdIdx, 0, 2, (simdOutSize / 2 + simdOutSize % 2));
        TensorDescriptor ofmap1 = ofmap.getMant().getSlice(simdIdx, 1, 2, simdOutSize / 2);

        setEtdName("PromoteShift");
        PromoteDriver driver = new PromoteDriver();
        Command command = new Command();
        IEngines sdmaEngInput = getEng(0);

        IEngines sdmaEngOutput = getEng(1);
        // configuration cmd
        command.add(EtdEnginesConfig.GetDfmInCommand(this, sdmaEngInput, ifmap.getMant()));
        command.add(EtdEnginesConfig.GetDfmOutCommand(this, sdmaEngOutput, ofmap0));
        // DFM start addresses of the input and output
        Map<String, Integer> memParams = new LinkedHashMap<>();
        memParams.put("input0", getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
        memParams.put("output0", getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK));

        // With a single slice along simdIdx, engine 2 and the "output1" entry are left out
        // entirely, and the driver sees only output0.
        if (ofmap.getMant().getShape().getDimSizes(simdIdx) > 1) {
            IEngines sdmaEngOutput1 = getEng(2);
            command.add(EtdEnginesConfig.GetDfmOutCommand(this, sdmaEngOutput1, ofmap1));
            memParams.put("output1", getDfmAddr(sdmaEngOutput1, EngCapabilities.CopyType.DFM_SNK));
        }
        command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));

        addNewCommand(command);
    }

    /**
     * Quantize 16b elements to 8b elements using the Vquant_2Vec_to_1Vec driver
     *
     * @param ifmap input EtensorDescriptor to quant
     * @param ofmap EtensorDescriptor to write the quant output into
     */
    public void calcVquantConfigurations(EtensorDescriptor ifmap,EtensorDescriptor ofmap){

        // POD -> keep same dim
        int simdIdx = getParamData("simdOutIdx").getInt();
        TensorDescriptor ifmap0,ifmap1;

        // With one element, or one slice along simdIdx, there is nothing to split, so both inputs
        // read the whole tensor.
        if (ifmap.getMant().getShape().getTotalSize()==1 || ifmap.getMant().getDimSize(simdIdx)==1) {
            ifmap0 = ifmap.getMant();
            ifmap1 = ifmap.getMant();
        }
        else {
            // Even slices take the rounded-up half and odd slices the rounded-down half, e.g. 5
            // gives 3 and 2.
            ifmap0 = ifmap.getMant().getSlice(simdIdx, 0, 2, (ifmap.getMant().getDimSize(simdIdx) + 1) / 2);
            ifmap1 = ifmap.getMant().getSlice(simdIdx, 1, 2, ifmap.getMant().getDimSize(simdIdx) / 2);
        }

        int ifmapNofDim = ifmap.getMant().getShape().getDimSizes().size();
        // This is checked only when assertions are enabled.
        assert (ifmapNofDim == ofmap.getMant().getShape().getDimSizes().size()) : "ifmap and ofmap must have the same number of dimensions";

        setEtdName("Vquant2to1Tdb");
        Vquant_2Vec_to_1VecDriver driver = new Vquant_2Vec_to_1VecDriver();
        IEngines sdmaEngInput0 = getEng(0);
        // The second input uses engine 2 so the output can stay on engine 1, as in the other two
        // paths.
        IEngines sdmaEngInput1 = getEng(2);

        IEngines sdmaEngOutput = getEng(1);
        Command command = new Command();
        command.add(EtdEnginesConfig.GetDfmInCommand(this, sdmaEngInput0, ifmap0));
        command.add(EtdEnginesConfig.GetDfmInCommand(this, sdmaEngInput1, ifmap1));
        // configuration cmd
        command.add(EtdEnginesConfig.GetDfmOutCommand(this, sdmaEngOutput, ofmap.getMant()));

        // DFM start addresses of the inputs and output
        Map<String, Integer> memParams = new LinkedHashMap<>();
        memParams.put("input0", getDfmAddr(sdmaEngInput0, EngCapabilities.CopyType.DFM_SRC));

        memParams.put("input1", getDfmAddr(sdmaEngInput1, EngCapabilities.CopyType.DFM_SRC));

        memParams.put("output0", getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK));

        command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
        addNewCommand(command);
    }

    public void getCfgZeroPad(EtensorDescriptor ofmap){
        int paddingInLastSimd = 16;
        int simdIdx = getParamData("simdOutIdx").getInt();
        // Padding is 16 for an 8b ofmap and 32 for a 16b ofmap.
        paddingInLastSimd *= ofmap.getMant().getBits() >> 3;
        IEngines sdmaEngInput = getEng(0);
        IEngines sdmaEngOutput = getEng(1);
        CpDfmDriver driver = new CpDfmDriver();

        // Configuration for the last slice along the simd dimension
        Shape AguSrcOffset = new Shape(ofmap.getMant().getShape().getDimSizesArray());
        // This is a single slice at the last index along simdIdx, used as both source and sink.
        TensorDescriptor slice = ofmap.getMant().getSlice(simdIdx, AguSrcOffset.getDimSizes(simdIdx)-1, 1, 1);
        Command commandPost = EtdEnginesConfig.DfmIn1SdspDfmOut1(this, sdmaEngInput, sdmaEngOutput, slice, slice, driver);
        DataManip dataManipSrc = new DataManip(slice);
        commandPost.add(dataManipSrc.setGetConfigListParams(sdmaEngInput));
        // The branch is needed because Java masks an int shift count to 5 bits, so -1 >>> 32 would
        // yield -1 rather than 0. A padding of 16 gives the mask 0x0000FFFF.
        if (paddingInLastSimd < 32)
            dataManipSrc.setDataManipMask(-1 >>> paddingInLastSimd);
        else
            dataManipSrc.setDataManipMask(0);
        // The first config was taken before the mask was set. Only this second one carries the
        // mask.
        commandPost.add(dataManipSrc.setGetConfigListParams(sdmaEngInput));
        addNewCommand(commandPost);
    }

    /** compute the tensor size for dimensions up to dim
     *
     * @param in dsp tensor
     * @param dimIdx specify the last dim we want to include in the size
     * @return size of the tensor up to dim dimIdx
     */
    protected Integer getTotalSize(EtensorDescriptor in, int dimIdx){
        // This is the product of dims 0..dimIdx inclusive, e.g. dims [2, 3, 4] with dimIdx 1 gives
        // 6. A negative dimIdx gives 1, and large shapes can overflow int.
        int numOfEn = 1;
        for (int i=0; i<=dimIdx; i++)
            numOfEn *= in.getMant().getDimSize(i);
        return numOfEn;
    }

}
