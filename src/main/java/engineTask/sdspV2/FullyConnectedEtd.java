/*
 * Configures a fully connected task whose coefficients are split into four slices, each brought in
 * by its own SDMA engine through a DFM window and decompressed on that engine. The coefficient
 * tensor is reshaped so that Cin is halved into two rows. The four slices pick the two halves for
 * two Cout columns, and each slice gets a source AGU copy from global memory plus a DFM sink copy.
 * The DFM source addresses of the four engines, the input address and four output addresses are
 * then handed with Cin and Cout to the driver, all in one command.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import drivers.sdspV2.sdspa.FullyConnectedDriver;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.FullyConnectedTdb;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV2.sdma.AguCopy;
import routine.sdspV2.sdma.DataManip;
import routine.sdspV2.sdma.Decompression;

/**
 * Fully connected etd that copies the coefficients through 4 sdma engines.
 */

public class FullyConnectedEtd extends EtdBox {
    public FullyConnectedEtd(FullyConnectedTdb tdb) {
        super(tdb);
    }

    @Override
    public EtdConfigSet getConfiguration() {
        calcFullyConnectedConfiguration();
        return getFinalEtdConfigList();
    }

    /**
     * Engines 0 to 3 must be assigned to this task; each engine's DFM source address is both the
     * sink of its coefficient copy and the coefficient pointer given to the driver.
     */
    private void calcFullyConnectedConfiguration() {
        EtensorDescriptor ifmap = (EtensorDescriptor) getPortData(FullyConnectedTdb.inPort);
        EtensorDescriptor coeff = (EtensorDescriptor) getPortData(FullyConnectedTdb.coeffPort);
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData(FullyConnectedTdb.outPort);

        List<Integer> decompressionLut = getParamData("decompression_lut").getIntList();

        AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

        Command command = new Command();

        IEngines sdmaEngInput0 = getEng(0);
        IEngines sdmaEngInput1 = getEng(1);
        IEngines sdmaEngInput2 = getEng(2);
        IEngines sdmaEngInput3 = getEng(3);
        int coeffBase0 = getDfmAddr(sdmaEngInput0, EngCapabilities.CopyType.DFM_SRC);
        int coeffBase1 = getDfmAddr(sdmaEngInput1, EngCapabilities.CopyType.DFM_SRC);
        int coeffBase2 = getDfmAddr(sdmaEngInput2, EngCapabilities.CopyType.DFM_SRC);
        int coeffBase3 = getDfmAddr(sdmaEngInput3, EngCapabilities.CopyType.DFM_SRC);

        // Split the coefficients into 4 copy slices.
        TensorDescriptor coeffMant = coeff.getMant();
        // Cout and Cin are read from dimensions 3 and 2 before the reshape overwrites the shape.
        int Cout = coeffMant.getDimSize(3);
        int Cin = coeffMant.getDimSize(2);
        // Reshaping to (2, Cin/2, Cout) with dense memory increments lets a slice pick one half of
        // Cin; for example Cin=8 and Cout=4 give shape (2,4,4), and each slice below has size
        // (1,4,1), four elements.
        coeffMant.setShape(Shape.of(2, Cin / 2, Cout));
        coeffMant.setMeminc(coeffMant.getShape().getDimDistances());

        Shape offset0 = Shape.of(0, 0, 0);
        Shape offset1 = Shape.of(1, 0, 0);
        // With Cout=1 there is no second column, so slices 2 and 3 fall back to column 0 and
        // repeat slices 0 and 1.
        Shape offset2 = Shape.of(0, 0, (Cout == 1) ? 0 : 1);
        Shape offset3 = Shape.of(1, 0, (Cout == 1) ? 0 : 1);

        Shape inc = Shape.of(1, 1, 1);
        Shape size = Shape.of(1, Cin / 2, 1);
        TensorDescriptor slice0 = coeff.mant.getSlice(offset0, inc, size);
        TensorDescriptor slice1 = coeff.mant.getSlice(offset1, inc, size);
        TensorDescriptor slice2 = coeff.mant.getSlice(offset2, inc, size);
        TensorDescriptor slice3 = coeff.mant.getSlice(offset3, inc, size);

        // Global referent src pointer
        Integer coeffGlBase = getFlnMemOptInfoBase(coeff.mant);

        // Local referent snk pointer
        Integer coeffLocalBase = getFlnMemOptInfoBase(coeff.mant) - coeffGlBase;

        AguCopy dfmCpSrc0 = new AguCopy(slice0, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
        AguCopy dfmCpSrc1 = new AguCopy(slice1, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
        AguCopy dfmCpSrc2 = new AguCopy(slice2, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
        AguCopy dfmCpSrc3 = new AguCopy(slice3, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);

        dfmCpSrc0.setBaseGlobalRef(coeffGlBase);
        dfmCpSrc1.setBaseGlobalRef(coeffGlBase);
        dfmCpSrc2.setBaseGlobalRef(coeffGlBase);
        dfmCpSrc3.setBaseGlobalRef(coeffGlBase);

        dfmCpSrc0.setBaseLocalRef(coeffLocalBase);
        dfmCpSrc1.setBaseLocalRef(coeffLocalBase);
        dfmCpSrc2.setBaseLocalRef(coeffLocalBase);
        dfmCpSrc3.setBaseLocalRef(coeffLocalBase);

        dfmCpSrc0.SetAgu(slice0);
        dfmCpSrc1.SetAgu(slice1);
        dfmCpSrc2.SetAgu(slice2);
        dfmCpSrc3.SetAgu(slice3);

        // For each engine, the source copy from global memory is added first. A sink copy follows
        // that writes slice-size elements to that engine's DFM window, whose address
        // getDfmAddrHigLow splits into the two parts the sink takes.
        command.add(dfmCpSrc0.setGetConfigListParamsAndDefaults(sdmaEngInput0));
        Tuple2<Integer, Integer> resDfmBase0 = getDfmAddrHigLow(coeffBase0);
        AguCopy ifmapSnk0 = new AguCopy(resDfmBase0.first, resDfmBase0.second, slice0.getShape().getTotalSize(),
                SdmaModuls.AGU_SNK);
        command.add(ifmapSnk0.setGetConfigListParamsDfm(sdmaEngInput0));

        command.add(dfmCpSrc1.setGetConfigListParamsAndDefaults(sdmaEngInput1));
        Tuple2<Integer, Integer> resDfmBase1 = getDfmAddrHigLow(coeffBase1);
        AguCopy ifmapSnk1 = new AguCopy(resDfmBase1.first, resDfmBase1.second, slice1.getShape().getTotalSize(),
                SdmaModuls.AGU_SNK);
        command.add(ifmapSnk1.setGetConfigListParamsDfm(sdmaEngInput1));

        command.add(dfmCpSrc2.setGetConfigListParamsAndDefaults(sdmaEngInput2));
        Tuple2<Integer, Integer> resDfmBase2 = getDfmAddrHigLow(coeffBase2);
        AguCopy ifmapSnk2 = new AguCopy(resDfmBase2.first, resDfmBase2.second, slice2.getShape().getTotalSize(),
                SdmaModuls.AGU_SNK);
        command.add(ifmapSnk2.setGetConfigListParamsDfm(sdmaEngInput2));

        command.add(dfmCpSrc3.setGetConfigListParamsAndDefaults(sdmaEngInput3));
        Tuple2<Integer, Integer> resDfmBase3 = getDfmAddrHigLow(coeffBase3);
        AguCopy ifmapSnk3 = new AguCopy(resDfmBase3.first, resDfmBase3.second, slice3.getShape().getTotalSize(),
                SdmaModuls.AGU_SNK);
        command.add(ifmapSnk3.setGetConfigListParamsDfm(sdmaEngInput3));

        // When Cout is 1, the duplicated slices on engines 2 and 3 also get a data manipulation
        // with mask 0, added after their copies.
        if (Cout == 1) {
            DataManip dataManip2 = new DataManip(slice2, false);
            dataManip2.setDataManipMask(0);
            command.add(dataManip2.setGetConfigListParams(sdmaEngInput2));

            DataManip dataManip3 = new DataManip(slice3, false);
            dataManip3.setDataManipMask(0);
            command.add(dataManip3.setGetConfigListParams(sdmaEngInput3));
        }

        // Every engine gets its own Decompression, built from the whole coefficient tensor in its
        // reshaped form and from the same list taken from the decompression_lut parameter.
        Decompression decompression0 = new Decompression(coeff.getMant(), decompressionLut);
        command.add(decompression0.setGetConfigListParams(sdmaEngInput0));
        Decompression decompression1 = new Decompression(coeff.getMant(), decompressionLut);
        command.add(decompression1.setGetConfigListParams(sdmaEngInput1));
        Decompression decompression2 = new Decompression(coeff.getMant(), decompressionLut);
        command.add(decompression2.setGetConfigListParams(sdmaEngInput2));
        Decompression decompression3 = new Decompression(coeff.getMant(), decompressionLut);
        command.add(decompression3.setGetConfigListParams(sdmaEngInput3));


        FullyConnectedDriver driver = new FullyConnectedDriver();
        Map<String, Integer> memParams = new LinkedHashMap<>();

        memParams.put("in", addrManager.getAddr(ifmap.getMant()));
        // The keys pair with the slices: coeff0L and coeff0R are the two Cin halves of Cout column
        // 0 from engines 0 and 1, and coeff1L and coeff1R are the halves of column 1 from engines
        // 2 and 3.
        memParams.put("coeff0L", getDfmAddr(sdmaEngInput0, EngCapabilities.CopyType.DFM_SRC));
        memParams.put("coeff0R", getDfmAddr(sdmaEngInput1, EngCapabilities.CopyType.DFM_SRC));
        memParams.put("coeff1L", getDfmAddr(sdmaEngInput2, EngCapabilities.CopyType.DFM_SRC));
        memParams.put("coeff1R", getDfmAddr(sdmaEngInput3, EngCapabilities.CopyType.DFM_SRC));

        // Output pointers are taken at dimension-2 offsets 0, 2, 4 and 6 of the output tensor.
        memParams.put("output0", addrManager.getAddr(ofmap.getMant(), new int[]{0, 0, 0}));
        memParams.put("output1", addrManager.getAddr(ofmap.getMant(), new int[]{0, 0, 2}));
        memParams.put("output2", addrManager.getAddr(ofmap.getMant(), new int[]{0, 0, 4}));
        memParams.put("output3", addrManager.getAddr(ofmap.getMant(), new int[]{0, 0, 6}));

        // Cin and Cout are stored as parameters before getConfig reads the parameter data; the
        // driver command is added last, after all copy and decompression commands.
        setParamData("Cin", Cin);
        setParamData("Cout", Cout);

        command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
        addNewCommand(command);
    }
}
