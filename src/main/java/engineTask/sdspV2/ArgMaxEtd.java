/*
 * Builds the command for an arg-max over the single input tensor. Multi-dimensional inputs use a
 * two-output routine whose counts are split into 16-bit halves, and 1-D inputs use a single-output
 * routine. Each path sets routine registers from the tensor shapes and simd parameters and takes
 * DFM addresses from SDMA engines 0, 1 and, for the multi-dim path, 2. It then places the routine
 * config, the DFM input copy and the DFM output copies in one command, in that order. The 1-D path
 * can surround that command with two VectorGeneratorExe commands when the last SIMD block is
 * partial.
 */
package engineTask.sdspV2;

import cfgModel.Command;
import cfgModel.EtdConfigSet;
import cfgModel.SizeConstrainEtdBox;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.ArgMaxTdb;

import engineTask.sdspV2.services.EtdEnginesConfig;

import routine.acml.RoutineAdapter;
import routine.sdspV2.api.sdspa.ArgMax16BitIdx;
import routine.sdspV2.api.sdspa.ArgMax1D;

public class ArgMaxEtd extends SizeConstrainEtdBox {
    public ArgMaxEtd(ArgMaxTdb tdb) {
        super(tdb, 1);
    }


    @Override
    public EtdConfigSet getConfiguration() {
        EtensorDescriptor ifmap = (EtensorDescriptor) getPortData(getInPortName(0));
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData(getOutPortName());

        // More than one mantissa dim selects the two-output routine; a 0- or 1-dim ifmap takes the
        // 1-D routine.
        if (ifmap.getMant().getNofDim()>1){
            calcArgMax16BitsConfigurations(ifmap, ofmap);
        }
        else{
            calcArgMax1DConfigurations(ifmap, ofmap);
        }

        return getFinalEtdConfigList();
    }


    /**
     * Engine 0 feeds the input from DFM, and engines 1 and 2 each sink part of the results. The
     * results are split by position along simdIndex.
     */
    public void calcArgMax16BitsConfigurations(EtensorDescriptor ifmap, EtensorDescriptor ofmap) {
        int loopSize = ifmap.getMant().getShape().getTotalSize();

        int simdIndex = getParamData("simdInIdx").getInt();
        int simdOutSize = getParamData("simdOutPhySize").getInt();
        getParamData("simdInLogicSize").getInt();

        int ifmapModeType = ifmap.getMant().getModeType();

        setEtdName("ArgMax");

        Command command = new Command();
        IEngines sdmaEngInput = getEng(0);
        IEngines sdmaEngOutput0 = getEng(1);
        IEngines sdmaEngOutput1 = getEng(2);

        int inBase = getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC);
        int outBase0 = getDfmAddr(sdmaEngOutput0, EngCapabilities.CopyType.DFM_SNK);
        int outBase1 = getDfmAddr(sdmaEngOutput1, EngCapabilities.CopyType.DFM_SNK);


        ArgMax16BitIdx argMaxRoutine = new ArgMax16BitIdx();

        // The 32-bit loop count goes into two 16-bit registers: 70000 (0x11170) gives HIGH 1 and
        // LOW 4464.
        argMaxRoutine.set("LOOP_SIZE_HIGH", (loopSize & 0xFFFF0000) >> 16);
        argMaxRoutine.set("LOOP_SIZE_LOW", loopSize & 0x0000FFFF);


        argMaxRoutine.set("IN_VEC_PTR", inBase);
        argMaxRoutine.set("INC_IN", 0);
        argMaxRoutine.set("OUT_VEC_MAX_INDX0_PTR", outBase0);
        argMaxRoutine.set("OUT_VEC_MAX_INDX1_PTR", outBase1);
        argMaxRoutine.set("INC_OUT", 0);

        argMaxRoutine.set("VARU_MODE_TYPE", ifmapModeType);

        int varruSIlBlock = ifmap.getMant().getShape().getDimSizes(0);


        // When dim 0 has size 1, SCMU0 enables one with none disabled. Otherwise it starts
        // disabled with dim0 - 1 disabled and one enabled, so dim 0 = 4 gives counts 3 and 1. The
        // same size is written to VARU_SIL_BLOCK_MODE.
        if (ifmap.getMant().getDimSize(0) == 1) {
            argMaxRoutine.set( "SCMU0_DIS_FIRST", 0);
            argMaxRoutine.set( "SCMU0_NUM_OF_EN", 1);
            argMaxRoutine.set( "SCMU0_NUM_OF_DIS", 0);
        }
        else{
            argMaxRoutine.set( "SCMU0_DIS_FIRST", 1);
            argMaxRoutine.set( "SCMU0_NUM_OF_DIS", varruSIlBlock - 1);
            argMaxRoutine.set( "SCMU0_NUM_OF_EN", 1);
        }

        // SCMU1 counts are set only for an odd physical output size. Above 1 it enables dim0 *
        // dim1 - 1 and disables 1, so dims 4 and 3 give 11 and 1. Exactly 1 sets only DIS_FIRST,
        // and even sizes leave all three at 0.
        if (simdOutSize % 2 == 1){
            if (simdOutSize > 1) {
                argMaxRoutine.set( "SCMU1_DIS_FIRST", 0);
                argMaxRoutine.set( "SCMU1_NUM_OF_EN",
                        ifmap.getMant().getDimSize(0) * ifmap.getMant().getDimSize(1) -1);
                argMaxRoutine.set( "SCMU1_NUM_OF_DIS", 1);
            }
            else {
                argMaxRoutine.set( "SCMU1_DIS_FIRST", 1);
                argMaxRoutine.set( "SCMU1_NUM_OF_EN", 0);
                argMaxRoutine.set( "SCMU1_NUM_OF_DIS", 0);
            }
        }
        else {
            argMaxRoutine.set( "SCMU1_DIS_FIRST", 0);
            argMaxRoutine.set( "SCMU1_NUM_OF_EN", 0);
            argMaxRoutine.set( "SCMU1_NUM_OF_DIS", 0);
        }

        int ofmapTotalSize = ofmap.getMant().getShape().getTotalSize();
        // For an even simd dim, each output gets half the total. For an odd one, output 1 takes
        // the extra element of every row: total 12 with simd dim 3 gives 4 rows, 8 results on
        // output 1 and 4 on output 0.
        int numOfEnOut1 = ofmapTotalSize / 2; int numOfEnOut0 = ofmapTotalSize / 2;
        if(ofmap.getMant().getShape().getDimSizes(simdIndex) % 2 == 1){
            numOfEnOut1 = (ofmapTotalSize / ofmap.getMant().getShape().getDimSizes(simdIndex)) * (ofmap.getMant().getShape().getDimSizes(simdIndex)/2 + 1);
            numOfEnOut0 = (ofmapTotalSize / ofmap.getMant().getShape().getDimSizes(simdIndex)) * (ofmap.getMant().getShape().getDimSizes(simdIndex)/2);
        }

        // Each count is split into 16-bit halves the same way as LOOP_SIZE.
        argMaxRoutine.set( "ACTUAL_NUM_OF_RES_OUT1_HIGH", (numOfEnOut1 & 0xFFFF0000) >> 16);
        argMaxRoutine.set( "ACTUAL_NUM_OF_RES_OUT1_LOW", numOfEnOut1 & 0x0000FFFF);
        argMaxRoutine.set( "ACTUAL_NUM_OF_RES_OUT0_HIGH", (numOfEnOut0 & 0xFFFF0000) >> 16);
        argMaxRoutine.set( "ACTUAL_NUM_OF_RES_OUT0_LOW", numOfEnOut0 & 0x0000FFFF);

        argMaxRoutine.set( "VARU_SIL_BLOCK_MODE", varruSIlBlock);
        command.add(RoutineAdapter.getConfigList(argMaxRoutine));

        // Dfm-In
        command.add(EtdEnginesConfig.GetDfmInCommand(this, sdmaEngInput, ifmap.getMant()));

        // Dfm-Out
        if (ofmap.getMant().getShape().getDimSizes(simdIndex) > 1) {
            // Engine 1 gets the slice built with start 1, stride argument 2 and simdOutSize / 2
            // elements. Engine 2 gets start 0 with the rounded-up half, so simdOutSize 5 gives 2
            // and 3, matching numOfEnOut0 and numOfEnOut1. A single simd position goes only to
            // engine 2.
            TensorDescriptor ofmap0 = ofmap.getMant().getSlice(simdIndex, 1,2, simdOutSize/2);
            TensorDescriptor ofmap1 = ofmap.getMant().getSlice(simdIndex, 0,2, (simdOutSize/2) + (simdOutSize % 2));

            command.add(EtdEnginesConfig.GetDfmOutCommand(this, sdmaEngOutput0, ofmap0));
            command.add(EtdEnginesConfig.GetDfmOutCommand(this, sdmaEngOutput1, ofmap1));

        }
        else {
            TensorDescriptor ofmap1 = ofmap.getMant().getSlice(simdIndex, 0,1, 1);
            command.add(EtdEnginesConfig.GetDfmOutCommand(this, sdmaEngOutput1, ofmap1));
        }

        addNewCommand(command);
    }


    /**
     * Single-output routine for a 1-D ifmap, using engine 0 for DFM in and engine 1 for DFM out,
     * and working in SIMD blocks of 32.
     */
    public void calcArgMax1DConfigurations(EtensorDescriptor ifmap, EtensorDescriptor ofmap) {
        int loopSize = ifmap.getMant().getShape().getTotalSize();

        int simdIndex = getParamData("simdInIdx").getInt();
        getParamData("simdOutPhySize").getInt();
        int simdInSize = getParamData("simdInLogicSize").getInt();

        int ifmapModeType = ifmap.getMant().getModeType();

        setEtdName("ArgMax");

        // Applies when the logical simd size leaves a partial 32-wide block and the mode type is
        // not 3. A VectorGeneratorExe command with 128 is added for the last element's slice
        // before the routine, and a matching one with 0 after it. Both get the tail length, so 40
        // gives 8.
        if (simdInSize % 32 != 0 && ifmapModeType != 3){
            TensorDescriptor sliceLastSimd = ifmap.getMant().getSlice(simdIndex, ifmap.getMant().getDimSize(0) - 1,
                    1,1);
            addNewCommand(VectorGeneratorExe.exec(128, this, sliceLastSimd, simdInSize % 32));
        }


        Command command = new Command();
        IEngines sdmaEngInput = getEng(0);
        IEngines sdmaEngOutput0 = getEng(1);

        int inBase = getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC);
        int outBase0 = getDfmAddr(sdmaEngOutput0, EngCapabilities.CopyType.DFM_SNK);

        int ifmapMT = ifmap.getMant().getModeType();

        ArgMax1D argMaxRoutine = new ArgMax1D();

        argMaxRoutine.set("IFMAP_BASE", inBase);
        argMaxRoutine.set("INC_IN",0);
        argMaxRoutine.set("LOOP_SIZE", loopSize);
        argMaxRoutine.set("VARU_SIL_BLOCK", 0);
        argMaxRoutine.set("VARU_MODE_TYPE", ifmapMT);
        argMaxRoutine.set("VQUANT_SHIFT", 16);
        argMaxRoutine.set("IFMAP_MT", ifmapMT);
        // Mode type 3 sets the accumulator mode type to 0; any other ifmap mode type passes
        // through.
        argMaxRoutine.set("VACCU_MT", ifmapMT == 3 ? 0 : ifmapMT);
        argMaxRoutine.set("VACCU_SHIF", -8);
        argMaxRoutine.set("VACCU_BYPASS", 0);
        argMaxRoutine.set("OFMAP_MT", ofmap.getMant().getModeType());
        argMaxRoutine.set("OFMAP_BASE", outBase0);
        argMaxRoutine.set("ADD_FACTOR", 16);
        argMaxRoutine.set("SMUL_ML", 31);
        // 32 matches the block size used by the % 32 tail checks and by SHIFT_VALUE.
        argMaxRoutine.set("SIMD_SIZE", 32);
        argMaxRoutine.set("RUNOVER_MAX_PREDICATE", 0);
        argMaxRoutine.set("RUN_OVER_VALUE", 0);
        argMaxRoutine.set("SHIFT_VALUE", 5); // For 2^5 = 32

        command.add(RoutineAdapter.getConfigList(argMaxRoutine));

        // Dfm-In
        command.add(EtdEnginesConfig.GetDfmInCommand(this, sdmaEngInput, ifmap.getMant()));

        // Dfm-Out
        TensorDescriptor ofmap0 = ofmap.getMant().getSlice(simdIndex, 0,1, 1);
        command.add(EtdEnginesConfig.GetDfmOutCommand(this, sdmaEngOutput0, ofmap0));

        // Must be added before the closing VectorGeneratorExe command, so the two generator
        // commands surround the routine.
        addNewCommand(command);

        if (simdInSize % 32 != 0 && ifmap.getMant().getModeType() != 3) {
            TensorDescriptor sliceLastSimd = ifmap.getMant().getSlice(simdIndex, ifmap.getMant().getDimSize(0) - 1,
                    1,1);
            addNewCommand(VectorGeneratorExe.exec(0, this, sliceLastSimd, simdInSize % 32));
        }
    }

    /**
     * Product of dim sizes 0 through dimIdx inclusive: dims [4,3,2] with dimIdx 1 give 12, and a
     * negative dimIdx gives 1.
     */
    protected Integer getTotalSize(EtensorDescriptor in, int dimIdx) {
        int numOfEn = 1;

        for (int i = 0; i <= dimIdx; i++) {
            numOfEn *= in.getMant().getDimSize(i);
        }
        return numOfEn;
    }

}
