/*
 * Configures a find-max-vector box as three commands in order. The first two are set-argument
 * commands that fill ASIP argument slots 0 and 1 from the class-index tensor. The third holds the
 * DSPA routine plus DFM copy configs for the score input, the IOU-condition input and the
 * filtered-score output. Outside init, the score and filtered-score tensors are cut to their first
 * column, and several fields are mapped to read those argument slots at run time. Box engines 0, 1
 * and 2 act as score source, filtered-score sink and IOU source.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import asminstruction.CSMAddresses;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.FindMaxVectorTdb;

import engineTask.sdspV2.services.EtdEnginesConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV2.api.sdspa.FindMaxVector16BitIdx;
import routine.sdspV2.sdma.AguCopy;

public class FindMaxVectorEtd extends EtdBox {

    public FindMaxVectorEtd(FindMaxVectorTdb tdb){
        super(tdb);
    }

    /**
     * Argument slot ids shared by the set-argument commands and the argument reads mapped into the
     * main command; they must stay in step.
     */
    private final int argId0 = 0;
    private final int argId1 = 1;
    @Override
    public EtdConfigSet getConfiguration() {
        calcFindMaxVectorConfiguration();
        return getFinalEtdConfigList();
    }


    private void calcFindMaxVectorConfiguration(){
        EtensorDescriptor inScore                   = (EtensorDescriptor)getPortData(FindMaxVectorTdb.inScoresPort);
        final EtensorDescriptor inIouCond           = (EtensorDescriptor)getPortData(FindMaxVectorTdb.inIOUConditionPort);
        final EtensorDescriptor outMaxVector        = (EtensorDescriptor)getPortData(FindMaxVectorTdb.outMaxVectorPort);
        final EtensorDescriptor outMaxClassIndex    = (EtensorDescriptor)getPortData(FindMaxVectorTdb.outMaxClassIndexPort);
        EtensorDescriptor outFilteredScore          = (EtensorDescriptor)getPortData(FindMaxVectorTdb.outFilteredScoredPort);
        final EtensorDescriptor inClassIndex        = (EtensorDescriptor)getPortData(FindMaxVectorTdb.inClassIndxPort);

        final AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

        Map<String, Param> param = this.getParams();
        Param unitType = param.get("unitType");

        // Here dim 0 is the box-vector count, unlike FindMaxVector2ndEtd, where dim 0 holds
        // classes.
        int numOfBoxesVectors   = inScore.getMant().shape.getDimSizes(0);
        int outMaxVecIndexInc    = outMaxClassIndex.getMant().shape.getDimSizes(0);
        boolean isInit = unitType.val.equals("init");

        // Outside init, both tensors are sliced to numOfBoxesVectors x 1 from offset {0,0} with
        // step {1,1}, so column 0 only; an 8 x 20 score tensor becomes 8 x 1.
        if (! isInit) {
            //Slice
            Shape offset0 = Shape.of(new int[] { 0, 0 });
            Shape inc = Shape.of(new int[] { 1, 1 });
            Shape size = Shape.of(new int[] { numOfBoxesVectors, 1 });

            TensorDescriptor slice = inScore.mant.getSlice(offset0, inc, size);
            inScore = new EtensorDescriptor(slice);

            slice = outFilteredScore.mant.getSlice(offset0, inc, size);
            outFilteredScore = new EtensorDescriptor(slice);
        }

        //cmd0 - Set argument 0 from the class index
        Command command0Comnd = ExecSetArgumentRoutine.exec(argId0, numOfBoxesVectors, addrManager.getAddr(inClassIndex.getMant(), new int[]{0, 0}), this, isInit);
        addNewCommand(command0Comnd);

        //cmd1 - Set argument 1 from the class index
        Command command1Comnd = ExecSetArgumentRoutine.exec(argId1, outMaxVecIndexInc, addrManager.getAddr(inClassIndex.getMant(), new int[]{0, 0}), this, isInit);
        addNewCommand(command1Comnd);

        // Engine positions are fixed and must match the DFM copy configs built below with the same
        // engines.
        IEngines dfmSrcEngInScore = getEng(0);
        IEngines dfmSnkEng = getEng(1);
        IEngines dfmSrcEngIouCond = getEng(2);
        final FindMaxVector16BitIdx routine = new FindMaxVector16BitIdx();
        Command command = new Command();

        // Read after the slicing, so outside init it comes from the sliced score tensor.
        int numOfClasses        = inScore.getMant().shape.getDimSizes(1);
        int outIndexIncParam     = outMaxClassIndex.getMant().shape.getDimSizes(0);

        int loopSize = numOfClasses * numOfBoxesVectors;
        // Same split as in FindMaxVector2ndEtd: bits 15-30 go to the high field and bits 0-14 to
        // the low field.
        routine.set("LOOP_SIZE_HIGH",                    (loopSize & 0x7FFF8000) >> 15);
        routine.set("LOOP_SIZE_LOW",                     (loopSize & 0x00007FFF));
        // These three pointers are the engines' DFM source or sink addresses, not tensor
        // addresses; the copy configs appended to this command tie those engines to the tensors.
        routine.set("IN_VEC_SCORES_VALUES_PTR",          getDfmAddr(dfmSrcEngInScore, EngCapabilities.CopyType.DFM_SRC));
        routine.set("IN_VEC_IOU_CONDITION_PTR",          getDfmAddr(dfmSrcEngIouCond, EngCapabilities.CopyType.DFM_SRC));
        routine.set("FILTERED_SCORES_OUT_VEC_PTR",       getDfmAddr(dfmSnkEng, EngCapabilities.CopyType.DFM_SNK));
        routine.set("OUT_VEC_MAX_PTR",                   addrManager.getAddr(outMaxVector.getMant(), new int[]{0, 0}));
        routine.set("OUT_VEC_MAX_INDX0_PTR",             addrManager.getAddr(outMaxClassIndex.getMant(), new int[]{0, 0}));
        routine.set("OUT_VEC_MAX_INDX1_PTR",             addrManager.getAddr(outMaxClassIndex.getMant(), new int[]{1, 0}));
        routine.set("ACTUAL_NUM_OF_RES",                 numOfClasses);
        routine.set("FIND_MAX_VEC_1ST_OR_2SD",           65535);
        // With 4 box vectors: 3 disable cycles, 1 enable cycle, SCMU_DIS_FIRST 1. With 1 box
        // vector: 32767 disable cycles, enable cycles equal to loopSize in init (6 classes give 6)
        // and 1 otherwise, SCMU_DIS_FIRST 0.
        if (numOfBoxesVectors > 1) {
            routine.set("NUM_OF_DIS_CYC_PTR", numOfBoxesVectors - 1);
            routine.set("NUM_OF_EN_CYC_PTR", 1);
            routine.set("SCMU_DIS_FIRST",   1);
        }
        else {
            routine.set("NUM_OF_DIS_CYC_PTR", 32767);
            if (isInit) {
                routine.set("NUM_OF_EN_CYC_PTR", loopSize);
            }
            else {
                routine.set("NUM_OF_EN_CYC_PTR", 1);
            }
            routine.set("SCMU_DIS_FIRST", 0);
        }
        routine.set("VARU_SIL_BLOCK_MODE",              numOfBoxesVectors);
        routine.set("IN_VEC_SCORES_INC",                0);
        routine.set("OUT_INDEX_INC",                    outIndexIncParam);
        routine.set("VARU_MODE_TYPE",                   3);
        routine.set("IN_IOU_VEC_INC", 0);
        List<Tuple2<String, Integer>> argMapList = new ArrayList<>();

        // For init, argMapList stays empty and the class-index argument is a fixed 0. Otherwise,
        // enables equal loopSize and IN_CLASS_INDEX_ARGUMENT is mapped to read argument 1, with
        // the static 0 still set alongside the mapping.
        if (isInit) {
            routine.set("IN_IOU_CONDITION_VEC_NUM_OF_ENABLES", 1);
            routine.set("IN_CLASS_INDEX_ARGUMENT",          0);
            command.splitValue = 1;
        }else {
            routine.set("IN_IOU_CONDITION_VEC_NUM_OF_ENABLES", loopSize);
            argMapList.add(new Tuple2("IN_CLASS_INDEX_ARGUMENT", CSMAddresses.READING_ARGUMENT_FROM_ASIP + argId1));
            routine.set("IN_CLASS_INDEX_ARGUMENT",          0);
        }

        command.add(RoutineAdapter.getConfigList(routine, argMapList));

        //Dfm in copy command
        Map<String, AguCopy> cpIn0 = EtdEnginesConfig.GetDfmIn(this, dfmSrcEngInScore, inScore.getMant());
        AguCopy inDfmCp0 = cpIn0.get("AGU_SRC_2_DFM_SRC");
        AguCopy inDfmCp1 = cpIn0.get("DFM_SRC_2_AGU_SNK");

        ConfigList cfgList = inDfmCp0.setGetConfigListParamsAndDefaults(dfmSrcEngInScore);
        // Outside init, the source AGU offset 1 is mapped to argument 0, which the first
        // set-argument command writes.
        if (! isInit) {
            List<Tuple2<String, Integer>> argMapList0 = new ArrayList<>();
            argMapList0.add(new Tuple2("SRC_ND_AGU_OFST_1",CSMAddresses.READING_ARGUMENT_FROM_ASIP + argId0));
            cfgList = RoutineAdapter.getConfigList( cfgList, argMapList0);
        }
        command.add(cfgList);
        command.add(inDfmCp1.setGetConfigListParamsDfm(dfmSrcEngInScore));

        //Dfm in copy command - IOU condition
        command.add(EtdEnginesConfig.GetDfmInCommand    (this, dfmSrcEngIouCond, inIouCond.getMant()));


        //Dfm out copy command
        Map<String, AguCopy> cpOut = EtdEnginesConfig.GetDfmOut(this, dfmSnkEng, outFilteredScore.getMant());
        AguCopy outDfmCp0 = cpOut.get("AGU_SNK_2_DFM_SNK");
        AguCopy outDfmCp1 = cpOut.get("DFM_SNK_2_AGU_SRC");

        cfgList = outDfmCp0.setGetConfigListParamsAndDefaults(dfmSnkEng);
        if (! isInit) {
            List<Tuple2<String, Integer>> argMapList0 = new ArrayList<>();
            argMapList0.add(new Tuple2("SNK_ND_AGU_OFST_1",CSMAddresses.READING_ARGUMENT_FROM_ASIP + argId0));
            cfgList = RoutineAdapter.getConfigList( cfgList, argMapList0);
        }

        command.add(cfgList);
        command.add(outDfmCp1.setGetConfigListParamsDfm(dfmSnkEng));

        setEtdName("FindMaxVectorTdb");
        addNewCommand(command);
    }

}
