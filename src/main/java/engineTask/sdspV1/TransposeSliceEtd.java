/*
 * Builds the engine configuration for a transpose-slice task. It reads the input and output tensor
 * descriptors from the box's ports and fills the parameters of a TransposeSlice routine. It pairs
 * the routine with an SDMA AGU sink copy that moves the result from DFM to the output tensor. The
 * copy configuration is added to the command before the routine configuration, and the command is
 * registered before the accumulated config set is returned.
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
import dsp.etdmodel.boxes.CopyEngTdb;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.TransposeSlice;
import routine.sdspV1.sdma.AguCopy;
import routine.sdspV1.sdma.CfgServices;

public class TransposeSliceEtd extends EtdBox {

    public TransposeSliceEtd(CopyEngTdb tdb) {
        super(tdb);
    }

    @Override
    public EtdConfigSet getConfiguration() {
        // Registers the command through addNewCommand, so it must run before getFinalEtdConfigList
        // collects the result.
        calcTransposeSliceConfiguration();
        return getFinalEtdConfigList();
    }

    private void calcTransposeSliceConfiguration(){
        EtensorDescriptor ifmap = (EtensorDescriptor) getPortData(CopyEngTdb.inPort);
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData(CopyEngTdb.outPort);
        IEngines sdmaEng = getEng(0);

        AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        Command command = new Command();

        // config etd
        setEtdName("TransposeSlice");

        // setting transposeSlice routine configuration values
        TransposeSlice routine = new TransposeSlice();

        int simd = ifmap.getMant().getSimd();
        // The element count is the size of the input mantissa's dimension 0.
        int numElements = ifmap.getMant().getShape().getDimSizes(0);
        // The loop runs once per output element per simd lane. For example, an output of 6
        // elements with simd 4 gives 24.
        routine.set("LOOP_SIZE_PTR", (int)ofmap.getMant().getShape().getTotalSize() * simd);
        routine.set("IN_VEC_ADDR_PTR", addrManager.getAddr(ifmap.getMant()));
        routine.set("OUT_VEC_ADDR_PTR", getDfmAddr(sdmaEng, EngCapabilities.CopyType.DFM_SNK));
        routine.set("NUM_OF_EN_OUT_PTR", 1);
        // Only one output is enabled in each simd group, so the other simd - 1 are disabled.
        routine.set("NUM_OF_DIS_OUT_PTR", simd - 1);
        routine.set("NUM_OF_ELEMENTS", numElements);
        // Rounds the element count up to a whole number of simd words. For example, 10 elements
        // with simd 4 gives ceil(2.5) = 3, and 3 * 4 = 12.
        routine.set("NUM_OF_ELEMENTS_PAD", (int) Math.ceil((double)numElements / (double)simd) * simd);
        routine.set("MODE_TYPE", CfgServices.getModeType(ifmap.getMant()));
        routine.set("SIMD", simd);


        // AGU copy, dfm --> ddr
        AguCopy dfmCpOfmap = new AguCopy(ofmap.getMant(), SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
        dfmCpOfmap.SetAgu(ofmap.getMant());
        command.add(dfmCpOfmap.setGetConfigListParamsAndDefaults(sdmaEng));

        command.add(RoutineAdapter.getConfigList(routine));
        addNewCommand(command);
    }
}
