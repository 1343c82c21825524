/*
 * Configures a transpose-slice routine on the DSPA side that keeps one element out of each simd
 * group of the input and writes the result through a DFM sink. The input and output descriptors
 * are read from the ports once, in the constructor. getConfiguration runs the single configuration
 * step and returns the final list. That step puts the DFM-out command for the output ahead of the
 * routine's config list, all in one command.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.boxes.ConcatFirstSimdElementTdb;

import engineTask.sdspV2.services.EtdEnginesConfig;

import routine.acml.RoutineAdapter;
import routine.sdspV2.api.sdspa.TransposeSlice;
import routine.sdspV2.sdma.CfgServices;

public class ConcatFirstSimdElementEtd extends EtdBox {
    EtensorDescriptor ifmap = null;
    EtensorDescriptor ofmap = null;

    public ConcatFirstSimdElementEtd(ConcatFirstSimdElementTdb tdb) {
        super(tdb);
        // Both ports are read here rather than in getConfiguration, so port data must already be
        // bound when the superclass constructor returns.
        ifmap = ((EtensorDescriptor) getPortData(ConcatFirstSimdElementTdb.inPort));
        ofmap = ((EtensorDescriptor) getPortData(ConcatFirstSimdElementTdb.outPort));
    }

    public EtdConfigSet getConfiguration() {
        calcTransposeSliceConfiguration();
        return (getFinalEtdConfigList());
    }


    private void calcTransposeSliceConfiguration() {
        IEngines sdmaEng = getEng(0);
        AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        Command command = new Command();
        setEtdName("TransposeSlice");
        TransposeSlice routine1 = new TransposeSlice();
        int simd = ifmap.getMant().getSimd();
        int num_of_elements = ifmap.getMant().getShape().getDimSizes(0);
        // Loop size counts output positions times simd, e.g. an output of total size 4 with simd
        // 16 gives 64.
        routine1.set("LOOP_SIZE_PTR", ofmap.getMant().getShape().getTotalSize()*simd);
        // The input address comes straight from the DSPA address space; only engine 0 is used, and
        // only as the sink.
        routine1.set("IN_VEC_ADDR_PTR", addrManager.getAddr(ifmap.getMant()));
        routine1.set("OUT_VEC_ADDR_PTR", getDfmAddr(sdmaEng, EngCapabilities.CopyType.DFM_SNK));
        routine1.set("NUM_OF_EN_OUT_PTR", 1);
        // The values 1 and simd-1 add up to exactly one simd group, e.g. 1 and 15 for simd 16.
        routine1.set("NUM_OF_DIS_OUT_PTR", simd-1);
        routine1.set("NUM_OF_ELEMENTS", num_of_elements);
        // number of elements rounded up to a multiple of simd
        routine1.set("NUM_OF_ELEMENTS_PAD", (int) Math.ceil((double) num_of_elements / simd) * simd);
        routine1.set("MODE_TYPE", CfgServices.getModeType(ifmap.getMant()));
        routine1.set("SIMD", simd);
        command.add(EtdEnginesConfig.GetDfmOutCommand(this, sdmaEng, ofmap.getMant()));
        command.add(RoutineAdapter.getConfigList(routine1));
        addNewCommand(command);
    }

}
