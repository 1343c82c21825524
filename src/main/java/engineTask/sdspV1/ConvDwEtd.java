/*
 * Builds the hardware command list for a depthwise convolution box with a 3-row kernel, using a
 * two-path or a three-path routine. getConfiguration picks the routine from the ofmap's third
 * dimension, runs one calc method, and returns what getFinalEtdConfigList collects. Each calc
 * method reads the stride and the port tensors. When the coefficients sit in L2, it queues a copy
 * into DFM and a decompression for every kernel row, each on its own copy engine. It then fills
 * the routine's registers with addresses, repeat counts, increments and SCMU and stride patterns,
 * and adds the finished command.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.TensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.ConvDwTdb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspc.Conv3x1_2paths_Bias_Stride2;
import routine.sdspV1.api.sdspc.Conv3x1_3paths_Bias_Stride2_new;
import routine.sdspV1.sdma.AguCopy;
import routine.sdspV1.sdma.Decompression;

public class ConvDwEtd extends EtdBox {
    /**
     * Read from the ofmap port when the object is built. Each calc method re-reads the same port
     * into a local of the same name.
     */
    TensorDescriptor ofmapMant = ((EtensorDescriptor) getPortData("ofmap")).getMant();
    /**
     * Size of ofmap dimension 2. A value of 3 selects the three-path routine and any other value
     * the two-path one. It also gives COEFF_LOOP_SIZE as 8 * NumOfPaths, so 16 for two paths and
     * 24 for three.
     */
    private final int NumOfPaths = ofmapMant.getShape().getDimSizes(2);
    private final int NumOfRows = 3;

    /**
     * Java runs the field initializers above only after super(convTdb) returns, so the port data
     * they read is already in place.
     */
    public ConvDwEtd(ConvDwTdb convTdb) {
        super(convTdb);
    }

    @Override
    public EtdConfigSet getConfiguration() {
        if(NumOfPaths == 3) {
            calcConvDw3x3_3PathConfiguration();
        }else {
            calcConvDw3x3_2PathConfiguration();
        }
        // Each calc method registers exactly one command through addNewCommand before this
        // collects the final list.
        return getFinalEtdConfigList();
    }

    private void calcConvDw3x3_2PathConfiguration() {
        // Only a stride of exactly 2 sets this flag; every other strideH value takes the
        // non-stride-2 settings.
        int isStride2 = 0;
        Map<String, Param> param = getParams();
        // strideH must be in the params; if it is missing, strideH.getInt() throws a
        // NullPointerException.
        Param strideH = param.get("strideH");

        if (strideH.getInt() == 2){
            isStride2 = 1;
        }

        TensorDescriptor coeffMant = ((EtensorDescriptor) getPortData("coeff")).getMant();
        TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData("ifmap")).getMant();
        TensorDescriptor biasMant = ((EtensorDescriptor) getPortData("bias")).getMant();
        TensorDescriptor ofmapMant = ((EtensorDescriptor) getPortData("ofmap")).getMant();
        List<Integer> decompressionLut = getParamData("decompression_lut").getIntList();

        AddrSpaceApi addrManagerCopy = new AddrSpaceApi(EngCapabilities.EngineType.COPY);
        AddrSpaceApi addrManagerSdspc = new AddrSpaceApi(EngCapabilities.EngineType.DSPC);

        Command command = new Command();
        List<IEngines> copyEng = new ArrayList<>();
        Integer coeffGlBase = getFlnMemOptInfoBase((coeffMant));
        boolean isCoeffL2 = coeffMant.getMemBankName() == MemBankNames.L2;

        // One copy engine per kernel row, fixed at engines 0 to 2, so the row loop needs kh of at
        // most 3 for copyEng.get(i).
        if(isCoeffL2) {
            copyEng.add(getEng(0));
            copyEng.add(getEng(1));
            copyEng.add(getEng(2));
        }

        final int CHUNK_16CH_SIZE = 16;
        // Compressed bytes for a 16-channel chunk at the coeff bit width, e.g. 16*8/8 = 16 bytes
        // for 8-bit or 16*4/8 = 8 for 4-bit; the integer division truncates.
        final int ochCompressed = (CHUNK_16CH_SIZE * coeffMant.getBits()) / 8;

        setEtdName("CONV3X1_2PATHS");

        // copy each coeff row to the DFM through its own copy engine, then decompress it
        if (isCoeffL2) {
            int kh = coeffMant.getShape().getDimSizes(0);
            // Row i of the kernel goes to copy engine i, so DFM row pointers later match rows by
            // engine index.
            for (int i = 0; i < kh; i++) {

                AguCopy dfmCpSrc = new AguCopy(SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);

                // One AGU dimension (index 0): increment 3, length ochCompressed, starting at row
                // i of the coeff tensor.
                dfmCpSrc.setAguIncDimIdx(3, 0);
                dfmCpSrc.setAguLengthDimIdx(ochCompressed, 0);
                dfmCpSrc.setAguAddrDimIdx(addrManagerCopy.getAddr(coeffMant, new int[]{i, 0, 0, 0}), 0);

                dfmCpSrc.setBaseGlobalRef(coeffGlBase);
                // Local reference is the coeff tensor's offset inside its global region.
                dfmCpSrc.setBaseLocalRef(coeffMant.getBase() - coeffGlBase);
                // The copy entry goes in before that engine's decompression entry, keeping copy
                // then decompress order per row.
                command.add(dfmCpSrc.setGetConfigListParamsAndDefaults(copyEng.get(i)));

                Decompression decompression = new Decompression(coeffMant, decompressionLut);
                command.add(decompression.setGetConfigListParams(copyEng.get(i)));
            }
        }

        Conv3x1_2paths_Bias_Stride2 routine = new Conv3x1_2paths_Bias_Stride2();
        if (isCoeffL2) {
            // An unsigned ifmap sets mode 0x2, a signed one 0.
            routine.set("INVERT_MSB_MODE", ifmapMant.getUnsigned() ? 0x2 : 00);
            routine.set("COEFF_LOOP_SIZE", 8 * NumOfPaths);
            // Row pointers are the DFM destinations of engines 0, 1 and 2, in the same order the
            // rows were copied.
            routine.set("COEFF_BASE_ROW0_PTR", getDfmAddr(copyEng.get(0), EngCapabilities.CopyType.DFM_SRC));
            routine.set("COEFF_BASE_ROW1_PTR", getDfmAddr(copyEng.get(1), EngCapabilities.CopyType.DFM_SRC));
            routine.set("COEFF_BASE_ROW2_PTR", getDfmAddr(copyEng.get(2), EngCapabilities.CopyType.DFM_SRC));
        } else {
            assert false : "coeff tensor not in L2, currently no solution";
        }

        // MACC
        routine.set("FMAP_ICH0_BASE_PTR", addrManagerSdspc.getAddr(ifmapMant, new int[]{0, 0, 0}));
        // Each path reads its own channel, picked by index 2 of the address.
        routine.set("FMAP_ICH1_BASE_PTR", addrManagerSdspc.getAddr(ifmapMant, new int[]{0, 0, 1}));

        // with stride 2 an odd ifmap height needs one extra repeat
        int extra_rpt_for_stride2 = 0;
        if (isStride2 == 1) {
            // E.g. ifmap height 7 at stride 2 gives 7 % 2 = 1, so 8 repeats; height 8 gives 0.
            extra_rpt_for_stride2 = ifmapMant.getDimSize(0) % 2;
        }
        // Both branches set the same increment, and with stride 1 the extra repeat is 0, so only
        // the row repeat count can differ.
        if (isStride2 == 0) {
            routine.set("FMAP_RPT_D1_PTR", ifmapMant.getDimSize(0));
            routine.set("FMAP_INC_D2_PTR", ifmapMant.getMeminc().get(1));
        }else {
            routine.set("FMAP_RPT_D1_PTR", ifmapMant.getDimSize(0) + extra_rpt_for_stride2);
            routine.set("FMAP_INC_D2_PTR", ifmapMant.getMeminc().get(1));
        }
        routine.set("PSUM_INC_D1_PTR", ofmapMant.getMeminc().get(0));
        routine.set("PSUM_INC_D2_PTR", ofmapMant.getMeminc().get(1));
        routine.set("PSUM_RPT_D1_PTR", ofmapMant.getDimSize(0)); // repeating ofmapH times
        routine.set("PSUM_RPT_D2_PTR", ofmapMant.getDimSize(1)); // repeating <nch> times

        // Padded ifmap rows times ofmap dim 1, e.g. (7+1) * 4 = 32 iterations for height 7, stride
        // 2 and dim 1 of 4.
        routine.set("CONV_LOOP_SIZE_PTR", (ifmapMant.getDimSize(0) + extra_rpt_for_stride2) * ofmapMant.getDimSize(1));

        // Total output results, ofmap dim 0 times dim 1.
        routine.set("OFMAP_NOFRES", ofmapMant.getDimSize(0) * ofmapMant.getDimSize(1));

        // MSUM()
        routine.set("OUTPUT_OCH0_BASE_PTR", addrManagerSdspc.getAddr(ofmapMant, new int[]{0, 0, 0}));
        routine.set("OUTPUT_OCH1_BASE_PTR", addrManagerSdspc.getAddr(ofmapMant, new int[]{0, 0, 1}));

        routine.set("BIAS_OCH0_BASE_PTR", addrManagerSdspc.getAddr(biasMant, new int[]{0, 0, 0}));
        routine.set("BIAS_OCH1_BASE_PTR", addrManagerSdspc.getAddr(biasMant, new int[]{0, 0, 1}));

        // SCMU
        routine.set("SCMU_ENABLE_PATTERN_PTR", ifmapMant.getDimSize(0) - coeffMant.getDimSize(0) + 1);
        routine.set("SCMU_DISABLE_PATTERN_PTR", (coeffMant.getDimSize(0) - 1) + extra_rpt_for_stride2);

        // STRIDE2()
        if (isStride2 == 1) {
            // Stride 2 sets pattern 1; any other stride writes 0xFFFF.
            routine.set("STRIDE2_ENABLE_PATTERN", 1);
        } else {
            routine.set("STRIDE2_ENABLE_PATTERN", 0xFFFF);
        }

        // The routine config comes after every copy and decompression entry in the command.
        command.add(RoutineAdapter.getConfigList(routine));

        // Split value is the ifmap channel-0 address, the same as FMAP_ICH0_BASE_PTR.
        command.splitValue = addrManagerSdspc.getAddr(ifmapMant, new int[]{0, 0, 0});
        addNewCommand(command);
    }

    /**
     * Same flow as the two-path method, but with 24-channel chunks and a third ifmap, output and
     * bias pointer.
     */
    private void calcConvDw3x3_3PathConfiguration() {
        int isStride2 = 0;
        Map<String, Param> param = getParams();
        Param strideH = param.get("strideH");

        if (strideH.getInt() == 2){
            isStride2 = 1;
        }

        TensorDescriptor coeffMant = ((EtensorDescriptor) getPortData("coeff")).getMant();
        TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData("ifmap")).getMant();
        TensorDescriptor biasMant = ((EtensorDescriptor) getPortData("bias")).getMant();
        TensorDescriptor ofmapMant = ((EtensorDescriptor) getPortData("ofmap")).getMant();
        List<Integer> decompressionLut = getParamData("decompression_lut").getIntList();

        AddrSpaceApi addrManagerCopy = new AddrSpaceApi(EngCapabilities.EngineType.COPY);
        AddrSpaceApi addrManagerSdspc = new AddrSpaceApi(EngCapabilities.EngineType.DSPC);

        Command command = new Command();
        List<IEngines> copyEng = new ArrayList<>();
        Integer coeffGlBase = getFlnMemOptInfoBase((coeffMant));
        boolean isCoeffL2 = coeffMant.getMemBankName() == MemBankNames.L2;

        if(isCoeffL2) {
            copyEng.add(getEng(0));
            copyEng.add(getEng(1));
            copyEng.add(getEng(2));
        }

        final int CHUNK_24CH_SIZE = 24;
        // E.g. 24*8/8 = 24 bytes for 8-bit coefficients and 12 for 4-bit.
        final int ochCompressed = (CHUNK_24CH_SIZE * coeffMant.getBits()) / 8;

        setEtdName("CONV3X1_3PATHS");

        // copy each coeff row to the DFM through its own copy engine, then decompress it
        if (isCoeffL2) {
            int kh = coeffMant.getShape().getDimSizes(0);
            for (int i = 0; i < kh; i++) {

                AguCopy dfmCpSrc = new AguCopy(SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);

                dfmCpSrc.setAguIncDimIdx(3, 0);
                dfmCpSrc.setAguLengthDimIdx(ochCompressed, 0);
                dfmCpSrc.setAguAddrDimIdx(addrManagerCopy.getAddr(coeffMant, new int[]{i, 0, 0, 0}), 0);

                dfmCpSrc.setBaseGlobalRef(coeffGlBase);
                dfmCpSrc.setBaseLocalRef(coeffMant.getBase() - coeffGlBase);
                command.add(dfmCpSrc.setGetConfigListParamsAndDefaults(copyEng.get(i)));

                Decompression decompression = new Decompression(coeffMant, decompressionLut);
                command.add(decompression.setGetConfigListParams(copyEng.get(i)));
            }
        }

        Conv3x1_3paths_Bias_Stride2_new routine = new Conv3x1_3paths_Bias_Stride2_new();
        if (isCoeffL2) {
            routine.set("INVERT_MSB_MODE", ifmapMant.getUnsigned() ? 0x2 : 00);
            routine.set("COEFF_LOOP_SIZE", 8 * NumOfPaths);
            routine.set("COEFF_BASE_ROW0_PTR", getDfmAddr(copyEng.get(0), EngCapabilities.CopyType.DFM_SRC));
            routine.set("COEFF_BASE_ROW1_PTR", getDfmAddr(copyEng.get(1), EngCapabilities.CopyType.DFM_SRC));
            routine.set("COEFF_BASE_ROW2_PTR", getDfmAddr(copyEng.get(2), EngCapabilities.CopyType.DFM_SRC));
        } else {
            assert false : "coeff tensor not in L2, currently no solution";
        }

        // MACC
        routine.set("FMAP_ICH0_BASE_PTR", addrManagerSdspc.getAddr(ifmapMant, new int[]{0, 0, 0}));
        routine.set("FMAP_ICH1_BASE_PTR", addrManagerSdspc.getAddr(ifmapMant, new int[]{0, 0, 1}));
        // Third path reads ifmap channel 2.
        routine.set("FMAP_ICH2_BASE_PTR", addrManagerSdspc.getAddr(ifmapMant, new int[]{0, 0, 2}));

        // with stride 2 an odd ifmap height needs one extra repeat
        int extra_rpt_for_stride2 = 0;
        if (isStride2 == 1) {
            extra_rpt_for_stride2 = ifmapMant.getDimSize(0) % 2;
        }
        if (isStride2 == 0) {
            routine.set("FMAP_RPT_D1_PTR", ifmapMant.getDimSize(0));
            routine.set("FMAP_INC_D2_PTR", ifmapMant.getMeminc().get(1));
        }else {
            routine.set("FMAP_RPT_D1_PTR", ifmapMant.getDimSize(0) + extra_rpt_for_stride2);
            routine.set("FMAP_INC_D2_PTR", ifmapMant.getMeminc().get(1));
        }
        routine.set("PSUM_INC_D1_PTR", ofmapMant.getMeminc().get(0));
        routine.set("PSUM_INC_D2_PTR", ofmapMant.getMeminc().get(1));
        routine.set("PSUM_RPT_D1_PTR", ofmapMant.getDimSize(0)); // repeating ofmapH times

        // Same count as in the two-path routine: padded ifmap rows times ofmap dim 1.
        routine.set("CONV_LOOP_SIZE_PTR", (ifmapMant.getDimSize(0) + extra_rpt_for_stride2) * ofmapMant.getDimSize(1));

        routine.set("OFMAP_NOFRES", ofmapMant.getDimSize(0) * ofmapMant.getDimSize(1));

        // MSUM()
        routine.set("OUTPUT_OCH0_BASE_PTR", addrManagerSdspc.getAddr(ofmapMant, new int[]{0, 0, 0}));
        routine.set("OUTPUT_OCH1_BASE_PTR", addrManagerSdspc.getAddr(ofmapMant, new int[]{0, 0, 1}));
        // Third path writes to ofmap channel 2, with its bias taken from bias channel 2 below.
        routine.set("OUTPUT_OCH2_BASE_PTR", addrManagerSdspc.getAddr(ofmapMant, new int[]{0, 0, 2}));

        routine.set("BIAS_OCH0_BASE_PTR", addrManagerSdspc.getAddr(biasMant, new int[]{0, 0, 0}));
        routine.set("BIAS_OCH1_BASE_PTR", addrManagerSdspc.getAddr(biasMant, new int[]{0, 0, 1}));
        routine.set("BIAS_OCH2_BASE_PTR", addrManagerSdspc.getAddr(biasMant, new int[]{0, 0, 2}));

        // SCMU
        routine.set("SCMU_ENABLE_PATTERN_PTR", ifmapMant.getDimSize(0) - coeffMant.getDimSize(0) + 1);
        // As in the two-path case, enable plus disable equals ifmap height plus the stride-2 extra
        // repeat.
        routine.set("SCMU_DISABLE_PATTERN_PTR", (coeffMant.getDimSize(0) - 1) + extra_rpt_for_stride2);

        // STRIDE2()
        if (isStride2 == 1) {
            routine.set("STRIDE2_ENABLE_PATTERN", 1);
        } else {
            routine.set("STRIDE2_ENABLE_PATTERN", 0xFFFF);
        }

        command.add(RoutineAdapter.getConfigList(routine));

        // Split value is the ifmap channel-0 address here as well.
        command.splitValue = addrManagerSdspc.getAddr(ifmapMant, new int[]{0, 0, 0});
        addNewCommand(command);
    }
}
