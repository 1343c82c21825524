/*
 * Configures an InterSTwoLines routine that reads coordinate channels through DFM source windows
 * and reads the two max points directly from DSPA memory. It writes its intersection result
 * through a DFM sink window. Register values and DFM copy commands are gathered into one command,
 * with the routine configuration added last.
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
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.InterSTwoLinesTdb;

import engineTask.sdspV2.services.EtdEnginesConfig;

import java.util.ArrayList;
import java.util.List;

import routine.acml.RoutineAdapter;
import routine.sdspV2.api.sdspa.InterSTwoLines;

/**
 * This class implements etd logic of:
 * (1)InterSTwoLinesTdb - logic to implement InterSTwoLines algorithm
 */
public class InterSTwoLinesEtd extends EtdBox {

    public InterSTwoLinesEtd(InterSTwoLinesTdb tdb) {
        super(tdb);
    }

    @Override
    public EtdConfigSet getConfiguration() {
        calcInterSTwoLinesConfiguration();
        return getFinalEtdConfigList();
    }

    private void calcInterSTwoLinesConfiguration() {

        EtensorDescriptor inMaxCordinate = (EtensorDescriptor) getPortData(InterSTwoLinesTdb.inMaxCordinatePort);
        EtensorDescriptor inCordinate = (EtensorDescriptor) getPortData(InterSTwoLinesTdb.inCordinatePort);

        EtensorDescriptor outIntersection = (EtensorDescriptor) getPortData(InterSTwoLinesTdb.outIntersectionPort);
        AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

        setEtdName("calcInterSTwoLinesConfigurationTdb");
        InterSTwoLines routine = new InterSTwoLines();
        List<IEngines> copyEng = new ArrayList<>();
        IEngines dfmSnkEng = getEng(2);
        // copyEng is filled only when the coordinates sit in L2, and the pointers set below read
        // both of its entries, so this case is required.
        if (inCordinate.getMant().getMemBankName() == MemBankNames.L2) {
            copyEng.add(getEng(Integer.valueOf(0)));
            copyEng.add(getEng(Integer.valueOf(1)));
        }


        Command command = new Command();

        // The loop count is the size of dimension 0, the number of box vectors.
        int numOfBoxesVectors = inCordinate.getMant().getShape().getDimSizes(0);

        routine.set("RELU_TH", 32767);
        routine.set("LOOP_SIZE_PTR", numOfBoxesVectors);

        routine.set("MEM_READ_INC_PTR", 0);
        routine.set("MEM_READ_MOD_PTR", 0);
        routine.set("MEM_WRITE_INC_PTR", 0);
        routine.set("MEM_WRITE_MOD_PTR", 0);
        // Engine 1's window feeds the right point A and engine 0's the left point B, matching
        // channel indices 1 and 0 in the copy loop below.
        routine.set("IN_VEC_RIGHT_POINT_A_PTR", getDfmAddr(copyEng.get(1), EngCapabilities.CopyType.DFM_SRC));
        routine.set("IN_VEC_LEFT_POINT_B_PTR", getDfmAddr(copyEng.get(0), EngCapabilities.CopyType.DFM_SRC));
        routine.set("OUT_VEC_INTERS_RESULT_PTR", getDfmAddr(dfmSnkEng, EngCapabilities.CopyType.DFM_SNK));

        // The max points are elements (0,1) and (0,0) of the max coordinate tensor, right point
        // first, then left.
        routine.set("IN_VEC_MAX_RIGHT_POINT_PTR", addrManager.getAddr(inMaxCordinate.getMant(), new int[]{0, 1}));
        routine.set("IN_VEC_MAX_LEFT_POINT_PTR", addrManager.getAddr(inMaxCordinate.getMant(), new int[]{0, 0}));

        routine.set("INC_IN", 0);
        routine.set("INC_OUT", 0);

        int numberOfActualIch = inCordinate.getMant().getDimSize(2);
        if (inCordinate.getMant().getMemBankName() == MemBankNames.L2) {
            // Channel ich of dimension 2 is copied by copyEng entry ich, so at most two channels
            // can be handled; with two channels, slice 0 goes to engine 0 and slice 1 to engine 1.
            for (int ich = 0; ich < numberOfActualIch; ich++) {
                IEngines dfmSrcEngIn = copyEng.get(ich);
                TensorDescriptor cordinateSlice = inCordinate.getSlice(2, ich, 1, 1).getMant();
                command.add(EtdEnginesConfig.GetDfmInCommand(this, dfmSrcEngIn, cordinateSlice));
            }
        }

        // dfm sink
        command.add(EtdEnginesConfig.GetDfmOutCommand(this, dfmSnkEng, outIntersection.getMant()));


        command.add(RoutineAdapter.getConfigList(routine));
        addNewCommand(command);
    }
}
