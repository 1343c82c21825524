/*
 * Configures a search for the best element over per-class maximum vectors, as two commands. The
 * first command stores the address of the class-index tensor in argument slot argId1. The second
 * configures the BestElement routine with a loop over every class times a fixed vector length of
 * 32, reading from the max vector and writing a score and its index. The unitType parameter
 * decides whether this is the init unit. For non-init units the routine's write-pointer offset is
 * mapped to the same argument slot.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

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
import routine.sdspV1.api.sdspa.BestElement;

public class BestElementEtd extends EtdBox {

    public BestElementEtd(BestElementTdb bestElementTdb) {
        super(bestElementTdb);
    }

    @Override
    public EtdConfigSet getConfiguration() {
        calcBestElementConfiguration();
        return getFinalEtdConfigList();
    }


    /**
     * Argument slot that is shared by the set-argument command and the argument mapping in
     * argMapList.
     */
    final private int argId1 = 1;

    private void calcBestElementConfiguration() {
        AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        //read annotated data in ptr format
        EtensorDescriptor inMaxVector = (EtensorDescriptor) getPortData(BestElementTdb.inMaxVectorPort);
        EtensorDescriptor outMaxScores = (EtensorDescriptor) getPortData(BestElementTdb.outMaxScoresPort);
        EtensorDescriptor outMaxElementIndex = (EtensorDescriptor) getPortData(BestElementTdb.outMaxElementIndexPort);
        EtensorDescriptor inClassIndex = (EtensorDescriptor) getPortData(FindMaxVectorTdb.inClassIndxPort);
        Map<String, Param> param = getParams();
        Param unitType = param.get("unitType");
        // Only an exact unitType value of "init" counts as the init unit. Any other value takes
        // the non-init path.
        boolean init = unitType.val.equals("init");

        //set the argument to the address of the class index
        addNewCommand(ExecSetArgumentRoutine.exec(
                argId1,
                1,
                addrManager.getAddr(inClassIndex.getMant(),
                        new int[]{0, 0}),
                this, init));


        setEtdName("BestElementTdb");

        BestElement bestElementRoutine = new BestElement();
        Command command = new Command();
        // The number of classes is read from dimension 1 of the input max vector.
        int numOfClasses = inMaxVector.getMant().getShape().getDimSizes(1);
        int numOfElementsInVector = 32;
        // For example, 10 classes give a loop of 10 * 32 = 320.
        bestElementRoutine.set("LOOP_SIZE_PTR", numOfClasses * numOfElementsInVector);
        bestElementRoutine.set("MEM_READ_INC_PTR", 1);
        bestElementRoutine.set("MEM_READ_MOD_PTR", 0);
        bestElementRoutine.set("MEM_WRITE_INC_PTR", 1);
        bestElementRoutine.set("MEM_WRITE_MOD_PTR", 0);
        bestElementRoutine.set("IN_VEC_ADDR_PTR", addrManager.getAddr(inMaxVector.getMant(), new int[]{0, 0}));
        bestElementRoutine.set("OUT_SCORE_INX_PTR", addrManager.getAddr(outMaxElementIndex.getMant(), new int[]{0, 0}));
        bestElementRoutine.set("OUT_SCORE_PTR", addrManager.getAddr(outMaxScores.getMant(), new int[]{0, 0}));
        bestElementRoutine.set("NUM_OF_EN_CYC_PTR", 1);
        // The pattern is one enabled cycle followed by 31 disabled ones, so each 32-element vector
        // yields one active cycle.
        bestElementRoutine.set("NUM_OF_DIS_CYC_PTR", numOfElementsInVector - 1);
        bestElementRoutine.set("VSLIDE_SEL_MOD_PTR", numOfElementsInVector);
        bestElementRoutine.set("VARU_SIL_BLOCK_PTR", numOfElementsInVector);
        bestElementRoutine.set("VARU_MODE_TYPE", 3);

        //non-init units take the write ptr offset from the argument
        List<Tuple2<String, Integer>> argMapList = new ArrayList<>();
        if (unitType.val.equals("init"))
            bestElementRoutine.set("WRITE_PTR_OFFSET_ARGUMENT", 0);
        else
            argMapList.add(new Tuple2<>("WRITE_PTR_OFFSET_ARGUMENT", argId1));

        bestElementRoutine.set("WRITE_PTR_OFFSET_ARGUMENT", 0);
        command.add(RoutineAdapter.getConfigList(bestElementRoutine, argMapList));

        addNewCommand(command);
    }

}
