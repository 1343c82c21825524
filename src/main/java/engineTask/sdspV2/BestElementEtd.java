package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import asminstruction.CSMAddresses;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.BestElementTdb;
import dsp.etdmodel.boxes.FindMaxVectorTdb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV2.api.sdspa.BestElement;

/**
 * Builds the commands for a best-element search over a max vector. A first command loads the
 * class-index address into a slave argument slot. A second command configures the search routine.
 */
public class BestElementEtd extends EtdBox {

    public BestElementEtd(BestElementTdb bestElementTdb) {
        super(bestElementTdb);
    }

    public EtdConfigSet getConfiguration() {
        calcBestElementConfiguration();
        return getFinalEtdConfigList();
    }

    /**
     * Argument slot index, used both when loading the argument and when mapping it into the
     * routine's write offset.
     */
    final private int argId1 = 1;

    private void calcBestElementConfiguration() {
        AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

        EtensorDescriptor inMaxVector = (EtensorDescriptor) getPortData(BestElementTdb.inMaxVectorPort);
        EtensorDescriptor outMaxScores = (EtensorDescriptor) getPortData(BestElementTdb.outMaxScoresPort);
        EtensorDescriptor outMaxElementIndex = (EtensorDescriptor) getPortData(BestElementTdb.outMaxElementIndexPort);
        EtensorDescriptor inClassIndex = (EtensorDescriptor) getPortData(FindMaxVectorTdb.inClassIndxPort);
        Map<String, Param> param = getParams();
        Param unitType = param.get("unitType");
        // A missing "unitType" parameter makes this throw, because get returns null.
        boolean isInit = unitType.val.equals("init");

        // Load the dsp argument into the slave's dsp
        this.addNewCommand(ExecSetArgumentRoutine.exec(argId1, argId1, addrManager.getAddr(inClassIndex.getMant(), new int[] {0,0}), this, isInit));

        setEtdName("BestElementTdb");

        BestElement routine = new BestElement();
        Command command = new Command();

        // Constants
        int numOfClasses = inMaxVector.getMant().getShape().getDimSizes(1);

        routine.set("LOOP_SIZE", numOfClasses);
        routine.set("MEM_READ_INC", 1);
        routine.set("MEM_READ_MOD", 0);
        routine.set("MEM_WRITE_INC", 1);
        routine.set("MEM_WRITE_MOD", 0);
        routine.set("IN_VEC_BASE", addrManager.getAddr(inMaxVector.getMant(), new int[] {0,0}));
        routine.set("OUT_SCORE_INDEX_BASE", addrManager.getAddr(outMaxElementIndex.getMant(), new int[] {0,0}));
        routine.set("OUT_SCORE_BASE", addrManager.getAddr(outMaxScores.getMant(), new int[] {0,0}));

        List<Tuple2<String, Integer>> argMapList = new ArrayList<>();
        // An "init" unit gets a fixed offset. Any other unit also maps WRITE_PTR_OFFSET_ARGUMENT
        // to the argument-read address plus argId1, passed through argMapList.
        if(unitType.val.equals("init")) {
            routine.set("WRITE_PTR_OFFSET_ARGUMENT", 0);
        } else {
            argMapList.add(new Tuple2("WRITE_PTR_OFFSET_ARGUMENT", CSMAddresses.READING_ARGUMENT_FROM_ASIP + argId1));
        }
        routine.set("WRITE_PTR_OFFSET_ARGUMENT", 0);

        command.add(RoutineAdapter.getConfigList(routine, argMapList));
        addNewCommand(command);
    }
}
