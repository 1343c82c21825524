/*
 * Builds one command for an optimised batch-norm step. The command holds a driver-generated
 * routine config and source and sink AGU configs on four engines. The multiply shift and beta
 * shift are stacked into one tensor named mulAndBetaShift. That tensor is added to the port map
 * the driver receives and gets its own engine. Gamma, beta and the stacked shifts are read with
 * AGU patterns built by configAGU, which broadcasts a smaller tensor over the shape of the input
 * map. Engine 0 both reads the input and writes the output.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import drivers.sdspV1.sdspa.BatchNormOptDriver;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.BatchNormOptTdb;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV1.sdma.AguCopy;

import utils.RoutineDriver;

public class BatchNormOptEtd extends EtdBox {

    public BatchNormOptEtd(BatchNormOptTdb batchNormOptTdb) {
        super(batchNormOptTdb);
    }

    @Override
    public EtdConfigSet getConfiguration() {
        setEtdName("BatchNormOpt");
        //start config generation
        AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        IEngines sdmaEngInOut = getEng(0);
        IEngines sdmaEngGamma = getEng(1);
        IEngines sdmaEngBeta = getEng(2);
        IEngines sdmaEngMulAndBetaShift = getEng(3);
        Command command = new Command();
        RoutineDriver driver = new BatchNormOptDriver();

        EtensorDescriptor ifmap = (EtensorDescriptor) getPortData("input");
        EtensorDescriptor gamma = (EtensorDescriptor) getPortData("gamma");
        EtensorDescriptor beta = (EtensorDescriptor) getPortData("beta");
        EtensorDescriptor betaShift = (EtensorDescriptor) getPortData("betaShift");
        EtensorDescriptor shiftAfterMul = (EtensorDescriptor) getPortData("mulShift");
        EtensorDescriptor shiftAfterAdd = (EtensorDescriptor) getPortData("ststMlShift");
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData("output");


        // The stacked descriptor must be in the port map before RoutineAdapter.getConfig runs, so
        // that the driver can resolve the "mulAndBetaShift" key that is also used in memParams.
        EtensorDescriptor mulAndBetaShift = EtensorDescriptor.stack(shiftAfterMul, betaShift, true);//convert into memory format
        Map<String, EtensorDescriptor> portData = getPortData();
        portData.put("mulAndBetaShift", mulAndBetaShift);

        // Input and output share engine 0, so both base addresses come from the same engine with
        // different copy types.
        int ifmapBase = getDfmAddr(sdmaEngInOut, EngCapabilities.CopyType.DFM_SRC);
        int gammaBase = getDfmAddr(sdmaEngGamma, EngCapabilities.CopyType.DFM_SRC);
        int betaBase = getDfmAddr(sdmaEngBeta, EngCapabilities.CopyType.DFM_SRC);
        int mulAndBetaShiftBase = getDfmAddr(sdmaEngMulAndBetaShift, EngCapabilities.CopyType.DFM_SRC);
        // ststMlShift is addressed directly in the DSPA space rather than through a DFM engine.
        // This matches isDfmStstMlShift being set to 0 below.
        int shiftAfterAddBase = addrManagerSdspa.getAddr(shiftAfterAdd.getMant());
        int ofmapBase = getDfmAddr(sdmaEngInOut, EngCapabilities.CopyType.DFM_SNK);

        // A LinkedHashMap keeps the address entries in the insertion order shown.
        Map<String, Integer> memParams = new LinkedHashMap<>();
        memParams.put("input", ifmapBase);
        memParams.put("gamma", gammaBase);
        memParams.put("beta", betaBase);
        memParams.put("mulAndBetaShift", mulAndBetaShiftBase);
        memParams.put("ststMlShift", shiftAfterAddBase);
        memParams.put("output", ofmapBase);

        setParamData("isDfmStstMlShift", 0);

        command.add(RoutineAdapter.getConfig(driver, portData, getParamData(), memParams));

        // Because this is a HashMap, the gamma and beta AGU configs are added in the map's
        // iteration order, not in insertion order.
        Map<EtensorDescriptor, IEngines> desc2Eng = new HashMap<>();
        desc2Eng.put(gamma, sdmaEngGamma);
        desc2Eng.put(beta, sdmaEngBeta);
        TensorDescriptor descIfmap = ifmap.getMant();
        AguCopy dfmCp00 = new AguCopy(descIfmap, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC_SNK);
        dfmCp00.SetAgu(descIfmap, false);
        command.add(dfmCp00.setGetConfigListParamsAndDefaults(sdmaEngInOut));

        for (Map.Entry<EtensorDescriptor, IEngines> descAndEng : desc2Eng.entrySet()) {
            AguCopy dfmCp0 = configAGU(descAndEng.getKey().getMant(), ifmap.getMant(), 1);
            command.add(dfmCp0.setGetConfigListParamsAndDefaults(descAndEng.getValue()));
        }

        // The input stacked with itself gives a reference shape that matches the stacked
        // mulAndBetaShift tensor, so broadcasting is judged against the doubled size.
        TensorDescriptor refFormulAndBetaShift = EtensorDescriptor.stack(ifmap, ifmap, true).getMant();
        AguCopy dfmCpMulAndBetaShift = configAGU(mulAndBetaShift.getMant(), refFormulAndBetaShift, 1);
        command.add(dfmCpMulAndBetaShift.setGetConfigListParamsAndDefaults(sdmaEngMulAndBetaShift));

        TensorDescriptor ofmapMantPort = ofmap.getMant();
        TensorDescriptor ofmapMant = ofmapMantPort;
        AguCopy dfmCpOfmap = new AguCopy(ofmapMant, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SRC_SNK);//default set of init&cfg
        dfmCpOfmap.SetAgu(ofmapMant, false);

        command.add(dfmCpOfmap.setGetConfigListParamsAndDefaults(sdmaEngInOut));

        addNewCommand(command);
        return getFinalEtdConfigList();
    }

    /**
     * Returns a source AGU that reads currentTensor enough times to cover every element of
     * refTensor. If currentTensor is a single element, increment 0 and length refTotal/bitsFactor
     * reread that one value. If currentTensor is smaller than the reference, each dimension whose
     * size matches the reference keeps its memory increment. Each dimension that does not match
     * gets increment 0, so it repeats, with the reference length. If the total sizes are equal,
     * only the SetAgu defaults and the repeat count apply.
     */
    private AguCopy configAGU(TensorDescriptor currentTensor, TensorDescriptor refTensor, int bitsFactor) {
        AguCopy aguCopy = new AguCopy(currentTensor, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
        aguCopy.SetAgu(currentTensor);

        Shape currentShape = currentTensor.getShape();
        Shape currentMeminc = new Shape(currentTensor.getMeminc());
        Shape refShape = refTensor.getShape();
        int nofDims = currentShape.getNumOfDim();
        if (nofDims == 1 && currentShape.getTotalSize() == 1) {
            aguCopy.setAguIncDimIdx(0, 0);
            aguCopy.setAguLengthDimIdx(refShape.getTotalSize() / bitsFactor, 0);
        } else if (currentShape.getTotalSize() * bitsFactor < refShape.getTotalSize()) {
            for (int k = 0; k < refShape.getNumOfDim(); k++) {
                // bitsFactor scales only the reference's SIMD dimension. Every caller here passes
                // 1.
                int currentBitsFactor = k != refTensor.getSimdIdx() ? 1 : bitsFactor;
                // For example, gamma of shape [1,1,C] against an input of [H,W,C] gets increment 0
                // with lengths H and W in dimensions 0 and 1, and its own increment with length C
                // in dimension 2.
                if (currentShape.getDimSizes(k) * currentBitsFactor == refTensor.getDimSize(k)) {
                    aguCopy.setAguIncDimIdx(currentMeminc.getDimSizes(k), k);
                    aguCopy.setAguLengthDimIdx(currentShape.getDimSizes(k), k);
                } else {
                    aguCopy.setAguIncDimIdx(0, k);
                    aguCopy.setAguLengthDimIdx(refTensor.getDimSize(k) / currentBitsFactor, k);
                }
            }
        }

        aguCopy.setTotalRpt(refTensor.getShape().getTotalSize());
        return aguCopy;
    }
}
