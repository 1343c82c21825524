/*
 * Configures a one-dimensional gather. The index vector is copied into a DFM window, a Gather
 * routine reads the input from its DSPA address using those indices, and the result leaves through
 * another DFM window. Register values are derived from element counts and bit widths. The routine
 * configuration is added first and the two DFM copy commands follow, all in a single command.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.Gather1DTdb;

import engineTask.sdspV2.services.EtdEnginesConfig;

import java.util.ArrayList;
import java.util.List;

import routine.acml.RoutineAdapter;
import routine.sdspV2.api.sdspa.Gather;
import routine.sdspV2.sdma.AguCopy;

/**
 * This class implements etd logic of:
 * (1)Gather1DTdb
 */
public class Gather1DEtd extends EtdBox {

    public Gather1DEtd(Gather1DTdb tdb) {
        super(tdb);
    }

    @Override
    public EtdConfigSet getConfiguration() {
        EtensorDescriptor ifmap = (EtensorDescriptor) getPortData("inputSlice");
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData("output");
        EtensorDescriptor indexes = (EtensorDescriptor) getPortData("indicesSlice");

        AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

        int numOfElements = getParamData("numOfElems").getInt();
        int ifmapLength = ifmap.getMant().getShape().getTotalSize();
        // A vector holds 256 bits, so 16-bit data gives 16 elements per vector and 32-bit indices
        // give 8.
        int numberOfElementInVec = 256 / ifmap.getMant().getBits();
        int numberOfElementInIndexVec = 256 / indexes.getMant().getBits();


        // Predicates are vector counts rounded up: with 40 elements and 8 indices per vector, 40/8
        // gives 5 index vectors, and 40/16 rounds up to 3 output vectors.
        int indexPredicate = (int) Math.ceil(numOfElements / (double) numberOfElementInIndexVec);
        int outputPredicate = (int) Math.ceil(numOfElements / (double) numberOfElementInVec);

        setEtdName("Gather1DTdb");
        Gather routine = new Gather();
        // Engine 0 carries the output copy and engine 1 the index copy; their DFM windows become
        // the output and index bases set below.
        IEngines sdmaEngOutput = getEng(0);
        IEngines sdmaEngInput = getEng(1);

        Command command = new Command();
        // Set values to register table
        routine.set("IFMAP_BASE", addrManagerSdspa.getAddr(ifmap.getMant()));
        // The length is the input size times the elements per vector, minus one; for example, 4
        // and 16 give 63.
        routine.set("IFMAP_LENGTH", ifmapLength * numberOfElementInVec - 1);
        routine.set("IFMAP_MODE_TYPE", ifmap.getMant().getModeType());
        routine.set("INDEXES_BASE", getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
        routine.set("LOOP_SIZE", numOfElements);
        routine.set("OFMAP_BASE", getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK));

        routine.set("SCMU_LW_DIS_CNT", 7);
        routine.set("SCMU_LW_EN_CNT", 1);
        routine.set("SCMU_SW_DIS_CNT", 31);
        routine.set("SCMU_SW_EN_CNT", 1);

        routine.set("OUTPUT_PREDICATE", outputPredicate);
        routine.set("IN_INDEX_PREDICATE", indexPredicate);

        // call to adapter function
        command.add(RoutineAdapter.getConfigList(routine));

        // For Dfm SRC
        TensorDescriptor indexesMant = indexes.getMant();
        // Both DFM copies are built from tensors passed through AguCopy.fixDriverPattern rather
        // than from the raw mantissas.
        TensorDescriptor indexesMantPort = AguCopy.fixDriverPattern(indexesMant);
        command.add(EtdEnginesConfig.GetDfmInCommand(this, sdmaEngInput, indexesMantPort));

        // For Dfm DEST
        List<Integer> ofmapSliceMem = new ArrayList<>();
        TensorDescriptor ofmapMant = ofmap.getMant();
        TensorDescriptor ofmapMantPort = AguCopy.fixDriverPattern(ofmapMant);
        command.add(EtdEnginesConfig.GetDfmOutCommand(this, sdmaEngOutput, ofmapMantPort));


        addNewCommand(command);
        return getFinalEtdConfigList();
    }
}
