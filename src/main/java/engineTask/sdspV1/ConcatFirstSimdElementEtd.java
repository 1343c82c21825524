/*
 * Configures one TransposeSlice routine on the DSPA engine that reads the input tensor by its
 * address space address and writes to the DFM sink of engine 0. An AGU sink copy, patterned on the
 * output tensor, is added to the same command after the sink setup. The input and output
 * descriptors are read once in the constructor and reused by getConfiguration.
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
import dsp.etdmodel.boxes.ConcatFirstSimdElementTdb;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.TransposeSlice;
import routine.sdspV1.sdma.AguCopy;
import routine.sdspV1.sdma.CfgServices;

public class ConcatFirstSimdElementEtd extends EtdBox {
    /**
     * Both fields are filled in the constructor from the box ports, so port data must already
     * exist when the object is built.
     */
    EtensorDescriptor ifmap = null;
    EtensorDescriptor ofmap = null;


    @Override
    public EtdConfigSet getConfiguration() {
        calcTransposeSliceConfiguration();
        return getFinalEtdConfigList();
    }

    private void calcTransposeSliceConfiguration() {
        IEngines sdmaEng = getEng(0);
        AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        Command command = new Command();
        setEtdName("TransposeSlice");
        TransposeSlice routine1 = new TransposeSlice();
        int simd = ifmap.getMant().getSimd();
        int numElements = ifmap.getMant().getShape().getDimSizes(0);
        // With 4 output vectors and a simd of 16, the loop size is 64.
        routine1.set("LOOP_SIZE_PTR", ofmap.getMant().getShape().getTotalSize() * simd); // ofmap size *simd
        routine1.set("IN_VEC_ADDR_PTR", addrManager.getAddr(ifmap.getMant()));  // fmap addr
        routine1.set("OUT_VEC_ADDR_PTR", getDfmAddr(sdmaEng, EngCapabilities.CopyType.DFM_SNK)); 
        routine1.set("NUM_OF_EN_OUT_PTR", 1);
        // Each group of simd outputs has one enabled and simd-1 disabled entries, e.g. 1 and 15
        // for a simd of 16.
        routine1.set("NUM_OF_DIS_OUT_PTR", simd - 1);
        routine1.set("NUM_OF_ELEMENTS", numElements);
        // The element count is rounded up to a whole number of simd groups: 20 elements with a
        // simd of 16 give 32.
        routine1.set("NUM_OF_ELEMENTS_PAD", (int) Math.ceil((double) numElements / simd) * simd);
        routine1.set("MODE_TYPE", CfgServices.getModeType(ifmap.getMant()));
        routine1.set("SIMD", simd);

        AguCopy dfmCpOfmap = new AguCopy(ofmap.getMant(), SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
        dfmCpOfmap.SetAgu(ofmap.getMant());
        // The sink copy configuration is added ahead of the routine configuration in the same
        // command.
        command.add(dfmCpOfmap.setGetConfigListParamsAndDefaults(sdmaEng));
        command.add(RoutineAdapter.getConfigList(routine1));
        addNewCommand(command);
    }
   

    public ConcatFirstSimdElementEtd(ConcatFirstSimdElementTdb concatFirstSimdElementTdb) {
        super(concatFirstSimdElementTdb);
        ifmap = getPortData(ConcatFirstSimdElementTdb.inPort);
        ofmap = getPortData(ConcatFirstSimdElementTdb.outPort);
    }


}
