/*
 * Builds one command for a transpose-slice box. A TransposeSlice routine on the DSPA reads the
 * input vector and writes to the DFM sink address of SDMA engine 0. Two AguCopy configurations on
 * that same engine then move the DFM data into the output tensor. getConfiguration fills the
 * command first and only then collects the accumulated config list.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.CopyEngTdb;

import routine.acml.RoutineAdapter;
import routine.sdspV2.api.sdspa.TransposeSlice;
import routine.sdspV2.sdma.AguCopy;
import routine.sdspV2.sdma.CfgServices;

public class TransposeSliceEtd extends EtdBox {
    
    public TransposeSliceEtd(CopyEngTdb copyEngTdb) {
        super(copyEngTdb);
    }

    /**
      * Build a configuration for transpose slice based on the input written to the object
      *
      * @return list of commands 
      */
    @Override
    public EtdConfigSet getConfiguration() {
        // Must run before getFinalEtdConfigList, because this is where the command is added.
        calcTransposeSliceConfiguration();
        return getFinalEtdConfigList();
    }

    private void calcTransposeSliceConfiguration() {
        EtensorDescriptor ifmap = (EtensorDescriptor) getPortData(CopyEngTdb.inPort);
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData(CopyEngTdb.outPort);
        IEngines sdmaEng = getEng(0);
        AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        Command command = new Command();

        setEtdName("TransposeSlice");
        TransposeSlice routine1 = new TransposeSlice();
        int simd = ifmap.getMant().getSimd();
        // The element count is the size of dim 0 of the input mantissa.
        int numElements = ifmap.getMant().getShape().getDimSizes(0);
        // The loop covers every lane of the output. For example, 4 output vectors with simd 16
        // give 64.
        routine1.set("LOOP_SIZE_PTR", ofmap.getMant().getShape().getTotalSize()*simd);
        routine1.set("IN_VEC_ADDR_PTR", addrManager.getAddr(ifmap.getMant()));
        routine1.set("OUT_VEC_ADDR_PTR", getDfmAddr(sdmaEng, EngCapabilities.CopyType.DFM_SNK));
        // One enabled output vector is followed by simd-1 disabled ones.
        routine1.set("NUM_OF_EN_OUT_PTR", 1); //Compared configuration of enabled out vectors.
        routine1.set("NUM_OF_DIS_OUT_PTR", simd-1); //Compared configuration of disabled out vectors.
        routine1.set("NUM_OF_ELEMENTS", numElements);
        // Rounds the element count up to a multiple of simd. For example, 20 elements with simd 16
        // give ceil(1.25) * 16 = 32.
        routine1.set("NUM_OF_ELEMENTS_PAD", (int)Math.ceil((double)numElements/simd)*simd);
        routine1.set("MODE_TYPE", CfgServices.getModeType(ifmap.getMant()));
        routine1.set("SIMD", simd);
        
        // The global base reference of the output feeds the sink-side AGU, which writes into the
        // output tensor.
        Integer outBase = (Integer) getFlnMemOptInfoBase(ofmap.getMant());
        AguCopy outDfmCp = new AguCopy(ofmap.getMant(), SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
        outDfmCp.setBaseGlobalRef(outBase);
        outDfmCp.SetAgu(ofmap.getMant());
        command.add(outDfmCp.setGetConfigListParamsAndDefaults(sdmaEng));  

        // The DFM sink address is split into a pair, and the source-side AGU reads as many entries
        // as the output's total size from it.
        Tuple2<Integer,Integer> outDfmBase = getDfmAddrHigLow(getDfmAddr(sdmaEng, EngCapabilities.CopyType.DFM_SNK));
        AguCopy outSnk = new AguCopy(outDfmBase.first, outDfmBase.second, ofmap.getMant().getShape().getTotalSize(), SdmaModuls.AGU_SRC);
        command.add(outSnk.setGetConfigListParamsDfm(sdmaEng));

        // The routine configuration is added after both SDMA configurations in the same command.
        command.add(RoutineAdapter.getConfigList(routine1));
        addNewCommand(command);
    }

}
