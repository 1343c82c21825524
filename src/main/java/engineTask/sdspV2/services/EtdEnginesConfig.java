/*
 * Builds SDMA configuration commands that move tensors between their memory location and DFM
 * internal memory around an SDSP routine. Each direction is a pair of AguCopy objects. One walks
 * the tensor by its descriptor from the base given by getFlnMemOptInfoBase. The other is a flat
 * run of the tensor's total size at the DFM address that EtdBox resolves for the engine and copy
 * type. GetDfmIn and GetDfmOut return that pair in a LinkedHashMap under fixed keys, which the
 * Command builders and GetDfmInBroadcast look up by name, so the key strings must stay in step.
 * DfmIn1SdspDfmOut1 emits routine config, input pair, output pair and an optional signedness
 * conversion, in that order.
 */
package engineTask.sdspV2.services;

import cfgModel.Command;
import cfgModel.EtdBox;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV2.sdma.AguCopy;
import routine.sdspV2.sdma.DataManip;

import utils.RoutineDriver;

public class EtdEnginesConfig {

    // ================================== SDMA INTERNAL MEMORY ==================================
    // one-one
    public static Command DfmIn1SdspDfmOut1(EtdBox etdBox, IEngines sdmaEngInput, IEngines sdmaEngOutput, RoutineDriver driver) {
        // Ports "ifmap" and "ofmap" must hold EtensorDescriptor values or the cast throws
        // ClassCastException; the descriptors returned by getMant are the ones that get copied.
        EtensorDescriptor tIn = (EtensorDescriptor) etdBox.getPortData("ifmap");
        EtensorDescriptor tOut = (EtensorDescriptor) etdBox.getPortData("ofmap");
        return DfmIn1SdspDfmOut1(etdBox, sdmaEngInput, sdmaEngOutput, tIn.getMant(), tOut.getMant(), driver);
    }

    /**
     * Input side: the descriptor-driven copy uses the AGU_SRC module with DFM_SRC and the flat
     * copy uses AGU_SNK, so data flows from the tensor into the engine's DFM source area; only the
     * objects are built here, no configuration is emitted.
     */
    public static Map<String, AguCopy> GetDfmIn(EtdBox etdBox, IEngines sdmaEng, TensorDescriptor desc) {
        Integer inBase = etdBox.getFlnMemOptInfoBase(desc);

        AguCopy inDfmCp = new AguCopy(desc, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
        inDfmCp.setBaseGlobalRef(inBase);
        inDfmCp.SetAgu(desc);

        // getDfmAddr picks the DFM address for this engine and copy type, and getDfmAddrHigLow
        // splits it into the two values the flat AguCopy constructor takes.
        Tuple2<Integer, Integer> inDfmBase = etdBox.getDfmAddrHigLow(etdBox.getDfmAddr(sdmaEng, EngCapabilities.CopyType.DFM_SRC));
        AguCopy inSnk = new AguCopy(inDfmBase.first, inDfmBase.second, desc.getShape().getTotalSize(), SdmaModuls.AGU_SNK);

        Map<String, AguCopy> cp = new LinkedHashMap<>();
        cp.put("AGU_SRC_2_DFM_SRC", inDfmCp);
        cp.put("DFM_SRC_2_AGU_SNK", inSnk);

        return cp;
    }

    /**
     * Output mirror of GetDfmIn: the descriptor-driven copy uses AGU_SNK with DFM_SNK and the flat
     * DFM-side copy uses AGU_SRC, so the modules are swapped relative to the input side.
     */
    public static Map<String, AguCopy> GetDfmOut(EtdBox etdBox, IEngines sdmaEng, TensorDescriptor desc) {
        Integer outBase = etdBox.getFlnMemOptInfoBase(desc);

        AguCopy outDfmCp = new AguCopy(desc, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
        outDfmCp.setBaseGlobalRef(outBase);
        outDfmCp.SetAgu(desc);

        Tuple2<Integer, Integer> outDfmBase = etdBox.getDfmAddrHigLow(etdBox.getDfmAddr(sdmaEng, EngCapabilities.CopyType.DFM_SNK));
        AguCopy outSnk = new AguCopy(outDfmBase.first, outDfmBase.second, desc.getShape().getTotalSize(), SdmaModuls.AGU_SRC);

        Map<String, AguCopy> cp = new LinkedHashMap<>();
        cp.put("AGU_SNK_2_DFM_SNK", outDfmCp);
        cp.put("DFM_SNK_2_AGU_SRC", outSnk);

        return cp;
    }

    public static Command GetDfmInCommand(EtdBox etdBox, IEngines sdmaEng, TensorDescriptor desc) {
        Map<String, AguCopy> cp = GetDfmIn(etdBox, sdmaEng, desc);

        Command command = new Command();
        // The descriptor copy is configured with its defaults and the flat copy with DFM
        // parameters, added source side first.
        command.add(cp.get("AGU_SRC_2_DFM_SRC").setGetConfigListParamsAndDefaults(sdmaEng));
        command.add(cp.get("DFM_SRC_2_AGU_SNK").setGetConfigListParamsDfm(sdmaEng));

        return command;
    }

    public static Command GetDfmOutCommand(EtdBox etdBox, IEngines sdmaEng, TensorDescriptor desc) {
        Map<String, AguCopy> cp = GetDfmOut(etdBox, sdmaEng, desc);

        Command command = new Command();
        command.add(cp.get("AGU_SNK_2_DFM_SNK").setGetConfigListParamsAndDefaults(sdmaEng));
        command.add(cp.get("DFM_SNK_2_AGU_SRC").setGetConfigListParamsDfm(sdmaEng));

        return command;
    }

    // Write from source manually by Broadcast
    public static Map<String, AguCopy> GetDfmInBroadcast(EtdBox etdBox,
                                                         IEngines sdmaEng,
                                                         TensorDescriptor desc,
                                                         TensorDescriptor ref,
                                                         int bitsFactor) {

        // Replays a smaller tensor desc over ref's shape by rewriting the source AGU of a plain
        // GetDfmIn pair. A dimension whose size matches ref is walked with its memory increment,
        // and any other dimension gets increment 0 so the same data is reread. bitsFactor scales
        // only ref's SIMD dimension.
        Shape currentShape = desc.getShape();
        Shape currentMeminc = new Shape(desc.getMeminc());
        int currentNumofDims = currentShape.getNumOfDim();

        Shape refShape = ref.getShape();
        int refNumofDims = refShape.getNumOfDim();

        Map<String, AguCopy> cp = GetDfmIn(etdBox, sdmaEng, desc);

        AguCopy src = cp.get("AGU_SRC_2_DFM_SRC");
        AguCopy snk = cp.get("DFM_SRC_2_AGU_SNK");

        // A single-element tensor is reread across the whole ref with increment 0 and length ref
        // total / bitsFactor on dimension 0; for example, ref total 64 with bitsFactor 4 gives 16
        // reads of the same element.
        if (currentNumofDims == 1 && currentShape.getTotalSize() == 1) { // hardcoded scalar case
            src.setAguIncDimIdx(0, 0);
            src.setAguLengthDimIdx(refShape.getTotalSize() / bitsFactor, 0);

        } else if (currentShape.getTotalSize() * bitsFactor < refShape.getTotalSize()) {

            // Loops over ref's dimensions but reads desc at the same indices, so desc needs at
            // least refNumofDims dimensions. Example: desc [1,4], ref [4,8], SIMD index 1,
            // bitsFactor 2 gives 4*2 = 8 < 32, which enters here. Dim 0 has 1 ≠ 4, so it gets
            // increment 0 and length 4. Dim 1 has 4*2 = 8, so it walks desc's increment with
            // length 4.
            for (int k = 0; k < refNumofDims; k++) {

                int currentBitsFactor = (k != ref.getSimdIdx()) ? 1 : bitsFactor;

                if (currentShape.getDimSizes(k) * currentBitsFactor == ref.getDimSize(k)) {
                    src.setAguIncDimIdx(currentMeminc.getDimSizes(k), k);
                    src.setAguLengthDimIdx(currentShape.getDimSizes(k), k);
                } else {
                    src.setAguIncDimIdx(0, k);
                    src.setAguLengthDimIdx(ref.getDimSize(k) / currentBitsFactor, k);
                }
            }
        }
        // else nothing we have identical tensors
        src.updateTotalRpt();

        // The DFM side stays a flat run, but its length is src's repeat count rather than desc's
        // size, so src.updateTotalRpt must run first; when neither branch applies, src keeps its
        // GetDfmIn settings.
        snk.setAguIncDimIdx(0, 0);
        snk.setAguLengthDimIdx(src.getTotalRpt(), 0);
        snk.updateTotalRpt();

        return cp;
    }

    public static Command GetDfmInBroadcastCommand(EtdBox etdBox,
                                                   IEngines sdmaEng,
                                                   TensorDescriptor desc,
                                                   TensorDescriptor ref,
                                                   int bitsFactor) {

        Map<String, AguCopy> cp = GetDfmInBroadcast(etdBox, sdmaEng, desc, ref, bitsFactor);

        Command command = new Command();
        command.add(cp.get("AGU_SRC_2_DFM_SRC").setGetConfigListParamsAndDefaults(sdmaEng));
        command.add(cp.get("DFM_SRC_2_AGU_SNK").setGetConfigListParamsDfm(sdmaEng));

        return command;
    }

    public static Command DfmIn1SdspDfmOut1(EtdBox etdBox,
                                            IEngines sdmaEngInput,
                                            IEngines sdmaEngOutput,
                                            TensorDescriptor tIn,
                                            TensorDescriptor tOut,
                                            RoutineDriver driver) {
        // Uses a throwaway map, so the DFM addresses written into it are not returned to the
        // caller.
        Map<String, Integer> memParams = new LinkedHashMap<>();
        return DfmIn1SdspDfmOut1(etdBox, sdmaEngInput, sdmaEngOutput, tIn, tOut, driver, memParams);
    }

    public static Command DfmIn1SdspDfmOut1(EtdBox etdBox,
                                            IEngines sdmaEngInput,
                                            IEngines sdmaEngOutput,
                                            TensorDescriptor tIn,
                                            TensorDescriptor tOut,
                                            RoutineDriver driver,
                                            Map<String, Integer> memParams) {

        boolean isOfmapUInsigne2Sign = tOut.getUnsigned();

        Command command = new Command();

        // The DFM addresses go into memParams under "input0" and "output0" before
        // RoutineAdapter.getConfig reads the map, and a caller passing its own map gets them back.
        // The copy pairs below reuse these entries instead of asking EtdBox again.
        memParams.put("input0", etdBox.getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
        memParams.put("output0", etdBox.getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK));

        // The routine configuration is the first entry of the command, ahead of every SDMA copy.
        command.add(RoutineAdapter.getConfig(driver, etdBox.getPortData(), etdBox.getParamData(), memParams));

        // in0
        Integer inBase = etdBox.getFlnMemOptInfoBase(tIn);
        AguCopy inDfmCp = new AguCopy(tIn, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
        inDfmCp.setBaseGlobalRef(inBase);
        inDfmCp.SetAgu(tIn);
        command.add(inDfmCp.setGetConfigListParamsAndDefaults(sdmaEngInput));

        Tuple2<Integer, Integer> inDfmBase = etdBox.getDfmAddrHigLow(memParams.get("input0"));
        AguCopy inSnk = new AguCopy(inDfmBase.first, inDfmBase.second, tIn.getShape().getTotalSize(), SdmaModuls.AGU_SNK);
        command.add(inSnk.setGetConfigListParamsDfm(sdmaEngInput));

        // out0
        Integer outBase = etdBox.getFlnMemOptInfoBase(tOut);
        AguCopy outDfmCp = new AguCopy(tOut, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
        outDfmCp.setBaseGlobalRef(outBase);
        outDfmCp.SetAgu(tOut);
        command.add(outDfmCp.setGetConfigListParamsAndDefaults(sdmaEngOutput));

        Tuple2<Integer, Integer> outDfmBase = etdBox.getDfmAddrHigLow(memParams.get("output0"));
        AguCopy outSnk = new AguCopy(outDfmBase.first, outDfmBase.second, tOut.getShape().getTotalSize(), SdmaModuls.AGU_SRC);
        command.add(outSnk.setGetConfigListParamsDfm(sdmaEngOutput));

        // Unsigned to signed conversion where input and output signedness differ
        if (tIn.getUnsigned() && !isOfmapUInsigne2Sign) {
            // Unsigned input with signed output: the conversion is configured on the input engine
            // from tIn; equal signedness on both sides adds nothing.
            command.add(DataManip.getUnsigne2SignCfg(tIn, sdmaEngInput));
        }
        // Signed input with unsigned output: the conversion is configured on the output engine
        // from tOut.
        if (!tIn.getUnsigned() && isOfmapUInsigne2Sign) {
            command.add(DataManip.getUnsigne2SignCfg(tOut, sdmaEngOutput));
        }

        return command;
    }

    public static Command DfmIn2SdspDfmOut1(EtdBox etdBox,
                                            IEngines sdmaEngInput0,
                                            IEngines sdmaEngInput1,
                                            IEngines sdmaEngOutput,
                                            TensorDescriptor tIn0,
                                            TensorDescriptor tIn1,
                                            TensorDescriptor tOut,
                                            RoutineDriver driver) {
        throw new RuntimeException("DfmIn2SdspDfmOut1 not implemented");
    }

    public static Command DfmIn1SdspDfmOut2(EtdBox etdBox,
                                            IEngines sdmaEngInput,
                                            IEngines sdmaEngOutput0,
                                            IEngines sdmaEngOutput1,
                                            TensorDescriptor tIn,
                                            TensorDescriptor tOut0,
                                            TensorDescriptor tOut1,
                                            RoutineDriver driver) {
        throw new RuntimeException("DfmIn1SdspDfmOut2 not implemented");
    }
}
