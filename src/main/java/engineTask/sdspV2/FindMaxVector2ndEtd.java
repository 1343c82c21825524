/*
 * Configures the DSPA find-max-vector routine for a second-stage box, using tensor addresses
 * directly rather than DFM copies. Scores are read with classes on dim 0 and box vectors on dim 1,
 * and their product is the loop count, split into high and low register fields. The class-index
 * outputs point at rows 0 and 1 of the index tensor. The "unitType" param picks either an init
 * setup (one IOU enable, split value 1) or the normal one (65535 enables).
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.etdmodel.boxes.FindMaxVector2ndTdb;

import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV2.api.sdspa.FindMaxVector16BitIdx;

public class FindMaxVector2ndEtd extends EtdBox {



    public FindMaxVector2ndEtd(FindMaxVector2ndTdb tdb){
        super(tdb);
    }

    @Override
    public EtdConfigSet getConfiguration() {
        // The helper only adds a command, so the final list has to be fetched after it runs.
        calcFindMaxVectorConfiguration();
        return getFinalEtdConfigList();
    }


    private void calcFindMaxVectorConfiguration(){
        final EtensorDescriptor inScore     = (EtensorDescriptor)getPortData(FindMaxVector2ndTdb.inScoresPort);
        final EtensorDescriptor inIouCond   = (EtensorDescriptor)getPortData(FindMaxVector2ndTdb.inIOUConditionPort);
        final EtensorDescriptor outMaxVector       = (EtensorDescriptor)getPortData(FindMaxVector2ndTdb.outMaxVectorPort);
        final EtensorDescriptor outMaxClassIndex   = (EtensorDescriptor)getPortData(FindMaxVector2ndTdb.outMaxClassIndexPort);

        Map<String, Param> param = this.getParams();
        Param unitType = param.get("unitType");

        setEtdName("FindMaxVector2ndTdb");

        final AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        final FindMaxVector16BitIdx routine = new FindMaxVector16BitIdx();
        Command command = new Command();

        int numOfClasses        = inScore.getMant().shape.getDimSizes(0);
        int numOfBoxesVectors   = inScore.getMant().shape.getDimSizes(1);
        int outIndexIncParam     = outMaxClassIndex.getMant().shape.getDimSizes(0);

        int loopSize = numOfClasses * numOfBoxesVectors;
        // Low field holds bits 0-14 and high field bits 15-30, with bit 31 masked off; for a loop
        // of 40000, low = 40000 & 0x7FFF = 7232 and high = 32768 >> 15 = 1.
        int loopSizeHigh = (loopSize & 0x7FFF8000) >> 15;
        int loopSizeLow  =  loopSize & 0x00007FFF;

        routine.set("LOOP_SIZE_HIGH",                    loopSizeHigh);
        routine.set("LOOP_SIZE_LOW",                     loopSizeLow);
        routine.set("IN_VEC_SCORES_VALUES_PTR",          addrManager.getAddr(inScore.getMant(),      new int[]{0, 0}));
        routine.set("FILTERED_SCORES_OUT_VEC_PTR",          addrManager.getAddr(outMaxVector.getMant(), new int[]{0, 0}));
        routine.set("IN_VEC_IOU_CONDITION_PTR",         addrManager.getAddr(inIouCond.getMant(),     new int[]{0, 0}));
        routine.set("OUT_VEC_MAX_PTR",              addrManager.getAddr(outMaxVector.getMant(), new int[]{0, 0}));
        routine.set("OUT_VEC_MAX_INDX0_PTR",               addrManager.getAddr(outMaxClassIndex.getMant(), new int[]{0, 0}));
        // Index {1, 0} addresses the second row of the class-index tensor, while INDX0 uses the
        // first row.
        routine.set("OUT_VEC_MAX_INDX1_PTR",               addrManager.getAddr(outMaxClassIndex.getMant(), new int[]{1, 0}));
        routine.set("NUM_OF_EN_CYC_PTR",                  1);
        routine.set("ACTUAL_NUM_OF_RES",                  1);
        routine.set("FIND_MAX_VEC_1ST_OR_2SD",            0);
        // With 1 class this gives 0 disable cycles and SCMU_DIS_FIRST 0; with 5 classes it gives 4
        // disable cycles and SCMU_DIS_FIRST 1.
        routine.set("NUM_OF_DIS_CYC_PTR",                 numOfClasses - 1);
        if (numOfClasses == 1){
            routine.set("SCMU_DIS_FIRST",                 0);
        }else{
            routine.set("SCMU_DIS_FIRST",                 1);
        }
        routine.set("VARU_SIL_BLOCK_MODE",               numOfClasses);
        routine.set("IN_VEC_SCORES_INC",                 1);
        routine.set("IN_IOU_VEC_INC",                    0);
        routine.set("OUT_INDEX_INC",                     outIndexIncParam);
        routine.set("VARU_MODE_TYPE", 3);



        // A missing "unitType" param makes this line throw NullPointerException.
        if (unitType.val.equals("init") ) {
            routine.set("IN_IOU_CONDITION_VEC_NUM_OF_ENABLES",     1);
            // Only the init branch sets splitValue; otherwise the Command keeps its default.
            command.splitValue = 1;
        }else {
            routine.set("IN_IOU_CONDITION_VEC_NUM_OF_ENABLES", 65535);
        }
        routine.set("IN_CLASS_INDEX_ARGUMENT",          0);

        command.add(RoutineAdapter.getConfigList(routine));
        addNewCommand(command);
    }

}
