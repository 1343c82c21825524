/*
 * Assembles the ordered command list for one ThrIOUValueObbTdb box. It reads about thirty port
 * descriptors, places ten scratch addresses in the iouTemp region and appends a long chain of
 * sdspa vector routines (add, sub, mul, min, max, vector shift, Norm1Vec, Norm2Vec,
 * CalcShiftForSqrt and LUT lookups). Intermediate vectors pass through those scratch buffers, and
 * a final IOUThrValueObb routine writes outIOUCond through a DFM sink copy. getConfiguration
 * drives the build: each Command is handed to addNewCommand in execution order, and the base class
 * returns the accumulated list. Later commands read buffers that earlier ones wrote, so reordering
 * steps or swapping a temp changes the result.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.ThrIOUValueObbTdb;

import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.AddTwoVecs16bits;
import routine.sdspV1.api.sdspa.CalcShiftForSqrt;
import routine.sdspV1.api.sdspa.CpDfm;
import routine.sdspV1.api.sdspa.DivTwoVecs16bits;
import routine.sdspV1.api.sdspa.IOUThrValueObb;
import routine.sdspV1.api.sdspa.MaxTwoVecs16bits;
import routine.sdspV1.api.sdspa.MinTwoVecs16bits;
import routine.sdspV1.api.sdspa.MulTwoVecs16bits;
import routine.sdspV1.api.sdspa.NonlinInOut16;
import routine.sdspV1.api.sdspa.Norm1Vec;
import routine.sdspV1.api.sdspa.Norm2Vec;
import routine.sdspV1.api.sdspa.SubTwoVecs16bits;
import routine.sdspV1.api.sdspa.VecAndScalarShiftNew;
import routine.sdspV1.sdma.AguCopy;
import routine.sdspV1.sdma.DataManip;

/**
 * EtdBox subclass with no fields of its own. Port data, parameters, engines, DFM addresses and the
 * growing command list all come from the base class through getPortData, getParams, getEng,
 * getDfmAddr and addNewCommand.
 */
public class IouThrValueObbEtd extends EtdBox
{
    /**
     * The tdb supplies the port keys and the "ThrIOU" and "mlBoxes" parameters that the build
     * reads later.
     */
    public IouThrValueObbEtd(ThrIOUValueObbTdb tdb)
    {
        super(tdb);
    }

    @Override
    public EtdConfigSet getConfiguration()
    {
        // The build must run first, because it fills the base-class list only as a side effect of
        // addNewCommand; getFinalEtdConfigList then returns that list.
        calcIouThrValueConfiguration();
        return getFinalEtdConfigList();
    }

    /**
     * Builds every command in a fixed sequence, with no loops or branches except two L2 checks and
     * one final parity check. Each Command bundles any SDMA copy configs with the routine that
     * consumes them. Scratch vectors are named by address: an int, not a buffer object. Reusing a
     * temp is legal only once every later reader of its old value has run.
     */
    private void calcIouThrValueConfiguration()
    {
        // Each port is cast to EtensorDescriptor. A port holding another descriptor type throws
        // ClassCastException here, before any command is added.
        EtensorDescriptor inParamA = (EtensorDescriptor) getPortData(ThrIOUValueObbTdb.inSqrPort_a);
        EtensorDescriptor inParamB = (EtensorDescriptor) getPortData(ThrIOUValueObbTdb.inSqrPort_b);
        EtensorDescriptor inParamC = (EtensorDescriptor) getPortData(ThrIOUValueObbTdb.inSqrPort_c);
        EtensorDescriptor inParamScov = (EtensorDescriptor) getPortData(ThrIOUValueObbTdb.inSqrPort_scov);
        EtensorDescriptor inMaxScoreSqr = (EtensorDescriptor) getPortData(ThrIOUValueObbTdb.inMaxScoreSqrPort);
        EtensorDescriptor outIOUCond = (EtensorDescriptor) getPortData(ThrIOUValueObbTdb.outIOUCondPort);
        EtensorDescriptor maxX = (EtensorDescriptor) getPortData(ThrIOUValueObbTdb.maxXPort);
        EtensorDescriptor maxY = (EtensorDescriptor) getPortData(ThrIOUValueObbTdb.maxYPort);
        EtensorDescriptor targetX = (EtensorDescriptor) getPortData(ThrIOUValueObbTdb.targetXPort);
        EtensorDescriptor targetY = (EtensorDescriptor) getPortData(ThrIOUValueObbTdb.targetYPort);
        EtensorDescriptor const0 = (EtensorDescriptor) getPortData(ThrIOUValueObbTdb.const0Port);
        EtensorDescriptor const1 = (EtensorDescriptor) getPortData(ThrIOUValueObbTdb.const1Port);
        EtensorDescriptor const4Swh1 = (EtensorDescriptor) getPortData(ThrIOUValueObbTdb.constswh4_1Port);
        EtensorDescriptor const4Swh2 = (EtensorDescriptor) getPortData(ThrIOUValueObbTdb.constswh4Port);
        EtensorDescriptor constSwh8 = (EtensorDescriptor) getPortData(ThrIOUValueObbTdb.constswh8Port);
        EtensorDescriptor const4Sxy2 = (EtensorDescriptor) getPortData(ThrIOUValueObbTdb.constsxy4Port);
        EtensorDescriptor constMin2 = (EtensorDescriptor) getPortData(ThrIOUValueObbTdb.constminus2Port);
        EtensorDescriptor constMin23 = (EtensorDescriptor) getPortData(ThrIOUValueObbTdb.constminus23Port);
        EtensorDescriptor const2 = (EtensorDescriptor) getPortData(ThrIOUValueObbTdb.const2Port);
        EtensorDescriptor const4 = (EtensorDescriptor) getPortData(ThrIOUValueObbTdb.const4Port);
        EtensorDescriptor const7 = (EtensorDescriptor) getPortData(ThrIOUValueObbTdb.const7Port);
        EtensorDescriptor const1_0x4000 = (EtensorDescriptor) getPortData(ThrIOUValueObbTdb.const0x4000Port);
        EtensorDescriptor constLog2 = (EtensorDescriptor) getPortData(ThrIOUValueObbTdb.constlog2Port);
        EtensorDescriptor const1e7 = (EtensorDescriptor) getPortData(ThrIOUValueObbTdb.const1e7Port);
        EtensorDescriptor lutSqrt1 = (EtensorDescriptor) getPortData(ThrIOUValueObbTdb.lutSqrt1Port);
        EtensorDescriptor lutExpMsb = (EtensorDescriptor) getPortData(ThrIOUValueObbTdb.lutExpMsbPort);
        EtensorDescriptor lutExpLsb = (EtensorDescriptor) getPortData(ThrIOUValueObbTdb.lutExpLsbPort);
        EtensorDescriptor lutDiv1 = (EtensorDescriptor) getPortData(ThrIOUValueObbTdb.lutDiv1Port);
        EtensorDescriptor lutLog = (EtensorDescriptor) getPortData(ThrIOUValueObbTdb.lutLogPort);
        EtensorDescriptor iouTemp = (EtensorDescriptor) getPortData(ThrIOUValueObbTdb.iouTempPort);

        // Two entries are read: "ThrIOU" for the final IOU routine and "mlBoxes" just below. If a
        // key is missing, the later getInt or getDouble call on the null value throws
        // NullPointerException.
        Map<String, Param> param = getParams();

        Param thrIOU = param.get("ThrIOU");

        // The DSPA-space manager resolves routine operand addresses. The COPY-space manager is
        // used only to compute the SDMA source address in the targetX and targetY branches.
        AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        AddrSpaceApi addrManagerCopy = new AddrSpaceApi(EngCapabilities.EngineType.COPY);

        setEtdName("IouThrValueObbTdb");

        // Engine 0 streams scov, A and targetX through its DFM source, and engine 1 streams
        // targetY. Engine 2 is the DFM sink for the output. getCfgZeroPad reuses engines 1 and 2.
        IEngines dfmSrcEng0 = getEng(0);
        IEngines dfmSrcEng1 = getEng(1);
        IEngines dfmSnkEng = getEng(2);

        // The element count comes from dimension 0 of A's mantissa shape. It is the LOOP_SIZE of
        // nearly every vector routine and the parity test at the end. Buffers are spaced 525
        // address units apart, so with unit increments a loopSize above 525 makes one buffer's
        // writes reach the start of the next.
        int loopSize = inParamA.getMant().getShape().getDimSizes(0);
        int tempMemStartAddr = 0x2000;
        int boxesSize = 525; // hardcoded box dimension size
        // This holds -1 until each LUT step overwrites it with that table's DSPA address just
        // before configuring the routine.
        int lutBase = -1;
        int inputMl = 16;
        // The double is fetched and discarded. A missing "mlBoxes" entry still throws
        // NullPointerException here, before any command is built.
        Param paramBoxes = param.get("mlBoxes");
        paramBoxes.getDouble().doubleValue();
        // scratch buffers temp1..temp9, each boxesSize long, inside the iouTemp region; temp10 is one word after temp9
        int temp1 = tempMemStartAddr + iouTemp.getMant().base.intValue();
        // Worked layout: if iouTemp's mantissa base is 0x1000, temp1 is 0x3000 (12288), temp2 is
        // 12813, temp3 is 13338, and so on in steps of 525, up to temp9 at 16488.
        int temp2 = tempMemStartAddr + iouTemp.getMant().base.intValue() + (boxesSize);
        int temp3 = tempMemStartAddr + iouTemp.getMant().base.intValue() + (2 * boxesSize);
        int temp4 = tempMemStartAddr + iouTemp.getMant().base.intValue() + (3 * boxesSize);
        int temp5 = tempMemStartAddr + iouTemp.getMant().base.intValue() + (4 * boxesSize);
        int temp6 = tempMemStartAddr + iouTemp.getMant().base.intValue() + (5 * boxesSize);
        int temp7 = tempMemStartAddr + iouTemp.getMant().base.intValue() + (6 * boxesSize);
        int temp8 = tempMemStartAddr + iouTemp.getMant().base.intValue() + (7 * boxesSize);
        int temp9 = tempMemStartAddr + iouTemp.getMant().base.intValue() + (8 * boxesSize);
        // With the example base this is 16489, the address of temp9's second element. Only the
        // single-element Norm1Vec step writes it and the scalar-times-vector multiply reads it.
        int temp10 = tempMemStartAddr + iouTemp.getMant().base.intValue() + (8 * boxesSize) + 1;

        Command command39 = new Command();
        // Streams inParamScov through engine 0's DFM source. The routine in the same Command reads
        // that stream at getDfmAddr(engine 0, DFM_SRC), so the copy config is added to the Command
        // ahead of the routine.
        AguCopy dfmCpParamScov39 = new AguCopy(inParamScov.getMant(), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
        dfmCpParamScov39.SetAgu(inParamScov.getMant());
        ConfigList cfgListParamScov39 = dfmCpParamScov39.setGetConfigListParamsAndDefaults(getEng(Integer.valueOf(0)));
        command39.add(cfgListParamScov39);
        int ifMap0Base = addrManager.getAddr(inMaxScoreSqr.getMant(), new int[]{0,3});
        int ifMap1Base = getDfmAddr(getEng(0), EngCapabilities.CopyType.DFM_SRC);
        MinTwoVecs16bits routineMin39=new MinTwoVecs16bits();
        // A is inMaxScoreSqr element [0,3] and B is the scov stream, both with increment 0, and
        // the output goes to temp1 with increment 1. minRoutineSet has no ML argument, so the
        // trailing 0,16,16,0,0 are relu, shiftA, shiftB, dShift and vaccu.
        minRoutineSet(routineMin39, 0, 0, 1, 0, 0, loopSize, ifMap0Base, ifMap1Base, temp1, 1, loopSize, 0, 16, 16, 0, 0);
        command39.add(RoutineAdapter.getConfigList(routineMin39));
        addNewCommand(command39);

        Command command40 = new Command();
        // This resolves to the same element [0,3] as ifMap0Base above. It is computed again so
        // that B names it explicitly.
        int ifMapBBase = addrManager.getAddr(inMaxScoreSqr.getMant(), new int[]{0,3});
        SubTwoVecs16bits routineSub40=new SubTwoVecs16bits();
        // Subtracts the scalar [0,3] (increment 0) from temp1 (increment 1) into temp2. The
        // predicate values loopSize for A and 1 for B follow which operand is a vector. The same
        // pattern appears wherever a scalar constant is paired with a vector.
        subRoutineSet(routineSub40, 1, 0, 1, 0, 0, loopSize, temp1, ifMapBBase, temp2, loopSize, 1, 0, 0, 16, 16, 0, 0);
        command40.add(RoutineAdapter.getConfigList(routineSub40));
        addNewCommand(command40);

        Command command41 = new Command();
        MulTwoVecs16bits routineMul41=new MulTwoVecs16bits();
        int ifMapABase = addrManager.getAddr(constMin2.getMant());
        // constMin2 (increment 0) times temp1 goes to temp3 with VQUANT_SHIFT 16. temp3 is left
        // untouched until the adds near the end read it, then it becomes the exponent accumulator.
        mulRoutineSet(routineMul41, 0, 1, 1, 0, 0, 0, loopSize, ifMapABase, temp1, temp3, 0, 16);
        command41.add(RoutineAdapter.getConfigList(routineMul41));
        addNewCommand(command41);

        Command command42 = new Command();
        // The scov copy is configured again because each Command carries its own copy setup.
        // Without it, the subtract below would read whatever engine 0's DFM source last held.
        AguCopy dfmCpParamS_42 = new AguCopy(inParamScov.getMant(), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
        dfmCpParamS_42.SetAgu(inParamScov.getMant());
        ConfigList cfgListParamS_42 = dfmCpParamS_42.setGetConfigListParamsAndDefaults(getEng(Integer.valueOf(0)));
        command42.add(cfgListParamS_42);

        SubTwoVecs16bits routineSub42=new SubTwoVecs16bits();
        ifMapBBase = getDfmAddr(getEng(0), EngCapabilities.CopyType.DFM_SRC);
        // Writes temp1 in place. Both the previous subtract and the multiply into temp3 have
        // already consumed temp1's old value, so the overwrite must stay after them.
        subRoutineSet(routineSub42, 1, 0, 1, 0, 0, loopSize, temp1, ifMapBBase, temp1, loopSize, loopSize, 0, 0, 16, 16, 0, 0);
        command42.add(RoutineAdapter.getConfigList(routineSub42));
        addNewCommand(command42);

        Command command43 = new Command();
        VecAndScalarShiftNew routineVec43= new VecAndScalarShiftNew();
        ifMap0Base = addrManager.getAddr(inMaxScoreSqr.getMant(), new int[]{0,0});
        // The scalar inMaxScoreSqr[0,0] (IFMAP_SIZE 1) is shifted by the per-element amounts in
        // temp2, giving a loopSize vector in temp4.
        vecAndScalerSet(routineVec43, ifMap0Base, temp2, temp4, 1, 1, 1, 1, 1, 0, loopSize);
        command43.add(RoutineAdapter.getConfigList(routineVec43));
        addNewCommand(command43);

        Command command44 = new Command();
        AguCopy dfmCpParamA_44 = new AguCopy(inParamA.getMant(), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
        dfmCpParamA_44.SetAgu(inParamA.getMant());
        ConfigList cfgListParamA_44 = dfmCpParamA_44.setGetConfigListParamsAndDefaults(getEng(Integer.valueOf(0)));
        command44.add(cfgListParamA_44);

        VecAndScalarShiftNew routineVec44= new VecAndScalarShiftNew();
        ifMap0Base = getDfmAddr(getEng(0), EngCapabilities.CopyType.DFM_SRC);
        // The A stream, with IFMAP_SIZE loopSize and input increment 0, is shifted by temp1 into
        // temp5. The next add combines the two shifted terms into temp4 with MODE_ML 1.
        vecAndScalerSet(routineVec44, ifMap0Base, temp1, temp5, loopSize, 0, 1, 1, 1, 0, loopSize);
        command44.add(RoutineAdapter.getConfigList(routineVec44));
        addNewCommand(command44);

        Command command3 = new Command();
        AddTwoVecs16bits routineAdd3 = new AddTwoVecs16bits();
        addRoutineSet(routineAdd3, 1, 1, 1, 0, 0, loopSize, temp4, temp5, temp4, loopSize, loopSize, 1, 0,16, 16, 0, 0);
        command3.add(RoutineAdapter.getConfigList(routineAdd3));
        addNewCommand(command3);

        Command command45 = new Command();
        VecAndScalarShiftNew routineVec45= new VecAndScalarShiftNew();
        ifMap0Base = addrManager.getAddr(inMaxScoreSqr.getMant(), new int[]{0,1});
        // The same two-shift-and-add pattern repeats for column [0,1] with inParamB into temp5,
        // and then for column [0,2] with inParamC into temp2.
        vecAndScalerSet(routineVec45, ifMap0Base, temp2, temp5, 1, 1, 1, 1, 1, 0, loopSize);
        command45.add(RoutineAdapter.getConfigList(routineVec45));
        addNewCommand(command45);

        Command command46 = new Command();
        VecAndScalarShiftNew routineVec46= new VecAndScalarShiftNew();
        ifMap0Base = addrManager.getAddr(inParamB.getMant());
        vecAndScalerSet(routineVec46, ifMap0Base, temp1, temp6, loopSize, 1, 1, 1, 1, 0, loopSize);
        command46.add(RoutineAdapter.getConfigList(routineVec46));
        addNewCommand(command46);

        Command command4 = new Command();
        AddTwoVecs16bits routineAdd4 = new AddTwoVecs16bits();
        addRoutineSet(routineAdd4, 1, 1, 1, 0, 0, loopSize, temp5, temp6, temp5, loopSize, loopSize, 1, 0,16, 16, 0, 0);
        command4.add(RoutineAdapter.getConfigList(routineAdd4));
        addNewCommand(command4);

        Command command47 = new Command();
        VecAndScalarShiftNew routineVec47= new VecAndScalarShiftNew();
        ifMap0Base = addrManager.getAddr(inMaxScoreSqr.getMant(), new int[]{0,2});
        // temp2 is both the shift source and the destination here. This is the last step that uses
        // temp2's shift amounts, so its old value can be destroyed.
        vecAndScalerSet(routineVec47, ifMap0Base, temp2, temp2, 1, 1, 1, 1, 1, 0, loopSize);
        command47.add(RoutineAdapter.getConfigList(routineVec47));
        addNewCommand(command47);

        Command command48 = new Command();
        VecAndScalarShiftNew routineVec48= new VecAndScalarShiftNew();
        ifMap0Base = addrManager.getAddr(inParamC.getMant());
        // The last use of temp1 as shift amounts, written in place. After the add below, temp1 is
        // free for the targetX difference.
        vecAndScalerSet(routineVec48, ifMap0Base, temp1, temp1, loopSize, 1, 1, 1, 1, 0, loopSize);
        command48.add(RoutineAdapter.getConfigList(routineVec48));
        addNewCommand(command48);

        Command command5 = new Command();
        AddTwoVecs16bits routineAdd5 = new AddTwoVecs16bits();
        // After this step, temp4, temp5 and temp2 hold the three combined sums, and temp3 holds
        // the constMin2 product. Everything that follows builds on these four buffers.
        addRoutineSet(routineAdd5, 1, 1, 1, 0, 0, loopSize, temp2, temp1, temp2, loopSize, loopSize, 1, 0,16, 16, 0, 0);
        command5.add(RoutineAdapter.getConfigList(routineAdd5));
        addNewCommand(command5);

        //targetX - maxX
        Command command1 = new Command();
        // An explicit AGU source config is built only when targetX lives in L2. Otherwise the
        // Command holds just the subtract, which still reads engine 0's DFM source address.
        if (targetX.getMant().getMemBankName() == MemBankNames.L2) {
            AguCopy dfmCpSrc = new AguCopy(SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
            dfmCpSrc.setAguIncDimIdx((int) targetX.getMant().getMeminc().get(0), 0);
            dfmCpSrc.setAguLengthDimIdx(targetX.getMant().getDimSize(0), 0);
            // The full COPY-space address of element {0,0,0} is split across three AGU dimensions.
            // Dimension 0 gets the remainder after removing the global and local base refs, and
            // dimensions 1 and 2 get those refs back. Example: address 0x5000, global ref 0x4000
            // and local ref 0x100 give 0xF00 for dimension 0.
            int addrSrc = addrManagerCopy.getAddr(targetX.getMant(), new int[]{0, 0, 0}) - dfmCpSrc.getBaseGlobalRef() - dfmCpSrc.getBaseLocalRef();
            dfmCpSrc.setAguAddrDimIdx(addrSrc, 0);
            dfmCpSrc.setAguAddrDimIdx(dfmCpSrc.getBaseLocalRef(), 1);
            dfmCpSrc.setAguAddrDimIdx(dfmCpSrc.getBaseGlobalRef(), 2);
            command1.add(dfmCpSrc.setGetConfigListParamsAndDefaults(dfmSrcEng0));
        }
        SubTwoVecs16bits routineSub1 = new SubTwoVecs16bits();
        // A is the targetX stream and B is maxX[0,0], both with increment 0 and MODE_ML 1. The
        // result goes to temp1.
        ifMapABase = getDfmAddr(dfmSrcEng0, EngCapabilities.CopyType.DFM_SRC);
        ifMapBBase = addrManager.getAddr(maxX.getMant(), new int[]{0,0});
        subRoutineSet(routineSub1, 0, 0, 1, 0, 0, loopSize, ifMapABase, ifMapBBase, temp1, loopSize, 1, 1, 0, 16, 16, 0, 0);
        command1.add(RoutineAdapter.getConfigList(routineSub1));
        addNewCommand(command1);

        //maxY - targetY
        Command command2 = new Command();
        // Mirrors the targetX branch but uses engine 1. The targetY stream therefore has its own
        // DFM source and does not collide with engine 0's targetX stream.
        if (targetY.getMant().getMemBankName() == MemBankNames.L2) {
            AguCopy dfmCpSrc = new AguCopy(SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
            dfmCpSrc.setAguIncDimIdx((int) targetY.getMant().getMeminc().get(0), 0);
            dfmCpSrc.setAguLengthDimIdx(targetY.getMant().getDimSize(0), 0);
            int addrSrc = addrManagerCopy.getAddr(targetY.getMant(), new int[]{0, 0, 0}) - dfmCpSrc.getBaseGlobalRef() - dfmCpSrc.getBaseLocalRef();
            dfmCpSrc.setAguAddrDimIdx(addrSrc, 0);
            dfmCpSrc.setAguAddrDimIdx(dfmCpSrc.getBaseLocalRef(), 1);
            dfmCpSrc.setAguAddrDimIdx(dfmCpSrc.getBaseGlobalRef(), 2);
            command2.add(dfmCpSrc.setGetConfigListParamsAndDefaults(dfmSrcEng1));
        }

        SubTwoVecs16bits routineSub2=new SubTwoVecs16bits();
        ifMapABase = addrManager.getAddr(maxY.getMant(), new int[]{0,0});
        ifMapBBase = getDfmAddr(dfmSrcEng1, EngCapabilities.CopyType.DFM_SRC);
        // The operand order is reversed from the targetX step: maxY[0,0] is A and the targetY
        // stream is B. The difference goes to temp6.
        subRoutineSet(routineSub2, 0, 0, 1, 0, 0, loopSize, ifMapABase, ifMapBBase, temp6, 1, loopSize, 1, 0, 16, 16, 0, 0);
        command2.add(RoutineAdapter.getConfigList(routineSub2));
        addNewCommand(command2);

        Command command38_N2 = new Command();
        Norm2Vec routineN2_38=new Norm2Vec();
        // Norm2Vec reads temp1 and temp6 and writes both of them back in place, plus a third
        // output into temp7. temp7 is read later by the add that uses the 16/15 shifts.
        norm2Set(routineN2_38, temp1, temp6, temp1, temp6, temp7, loopSize,1,1);
        command38_N2.add(RoutineAdapter.getConfigList(routineN2_38));
        addNewCommand(command38_N2);

        Command command6 = new Command();
        MulTwoVecs16bits routineMul10=new MulTwoVecs16bits();
        // temp1 squared goes to temp8. It must run before the next multiply overwrites temp1 with
        // the cross product.
        mulRoutineSet(routineMul10, 1, 1, 1, 0, 0, 0, loopSize, temp1, temp1, temp8, 0, 1);
        command6.add(RoutineAdapter.getConfigList(routineMul10));
        addNewCommand(command6);

        Command command7 = new Command();
        MulTwoVecs16bits routineMul11=new MulTwoVecs16bits();
        // temp1 times temp6 goes into temp1. It must precede the following multiply, which squares
        // temp6 in place and destroys its old value.
        mulRoutineSet(routineMul11, 1, 1, 1, 0, 0, 0, loopSize, temp1, temp6, temp1, 0, 1);
        command7.add(RoutineAdapter.getConfigList(routineMul11));
        addNewCommand(command7);

        Command command8 = new Command();
        MulTwoVecs16bits routineMul12=new MulTwoVecs16bits();
        mulRoutineSet(routineMul12, 1, 1, 1, 0, 0, 0, loopSize, temp6, temp6, temp6, 0, 1);
        command8.add(RoutineAdapter.getConfigList(routineMul12));
        addNewCommand(command8);

        Command command9 = new Command();
        MulTwoVecs16bits routineMul16=new MulTwoVecs16bits();
        // temp4 (the first sum) times temp6 goes to temp6. The next step multiplies temp5 by
        // temp8, so both squared terms are weighted before they are added.
        mulRoutineSet(routineMul16, 1, 1, 1, 0, 0, 0, loopSize, temp4, temp6, temp6, 0, 1);
        command9.add(RoutineAdapter.getConfigList(routineMul16));
        addNewCommand(command9);

        Command command10 = new Command();
        MulTwoVecs16bits routineMul17=new MulTwoVecs16bits();
        mulRoutineSet(routineMul17, 1, 1, 1, 0, 0, 0, loopSize, temp5, temp8, temp8, 0, 1);
        command10.add(RoutineAdapter.getConfigList(routineMul17));
        addNewCommand(command10);

        Command command11 = new Command();
        MulTwoVecs16bits routineMul18=new MulTwoVecs16bits();
        // temp1 times temp2 (the third sum) goes into temp1. This multiply uses VQUANT_SHIFT 0,
        // where the neighbouring multiplies use 1.
        mulRoutineSet(routineMul18, 1, 1, 1, 0, 0, 0, loopSize, temp1, temp2, temp1, 0, 0);
        command11.add(RoutineAdapter.getConfigList(routineMul18));
        addNewCommand(command11);

        Command command12 = new Command();
        AddTwoVecs16bits routineAdd22 = new AddTwoVecs16bits();
        // Adds the two weighted squares into temp6, then adds temp6 to temp1. The sum in temp1 is
        // what the following Norm1Vec normalises.
        addRoutineSet(routineAdd22, 1, 1, 1, 0, 0, loopSize, temp6, temp8, temp6, loopSize, loopSize, 1, 0,16, 16, 0, 0);
        command12.add(RoutineAdapter.getConfigList(routineAdd22));
        addNewCommand(command12);

        Command command13 = new Command();
        AddTwoVecs16bits routineAdd25 = new AddTwoVecs16bits();
        addRoutineSet(routineAdd25, 1, 1, 1, 0, 0, loopSize, temp1, temp6, temp1, loopSize, loopSize, 1, 0,16, 16, 0, 0);
        command13.add(RoutineAdapter.getConfigList(routineAdd25));
        addNewCommand(command13);

        //|NORM_1|
        Command command64 = new Command();
        Norm1Vec routineN2_64=new Norm1Vec();
        // Norm1Vec on temp1 in place with SHIFT_OFFSET 0. Its second output overwrites temp6.
        norm1Set(routineN2_64, temp1, temp1, temp6, loopSize,1,1,0);
        command64.add(RoutineAdapter.getConfigList(routineN2_64));
        addNewCommand(command64);

        Command command65 = new Command();
        AddTwoVecs16bits routineAdd65 = new AddTwoVecs16bits();
        // temp7 plus temp6 goes to temp6 with MODE_ML 0, shiftA 16, shiftB 15 and DELTA_SHIFT 1.
        // temp6 then stays untouched until the exponent accumulator subtracts it.
        addRoutineSet(routineAdd65, 1, 1, 1, 0, 0, loopSize, temp7, temp6, temp6, loopSize, loopSize, 0, 0,16, 15, 1, 0);
        command65.add(RoutineAdapter.getConfigList(routineAdd65));
        addNewCommand(command65);

        Command command14 = new Command();
        MulTwoVecs16bits routineMul19=new MulTwoVecs16bits();
        // temp4 times temp5 goes to temp4. This is the last read of the first two sums, so both
        // buffers become free.
        mulRoutineSet(routineMul19, 1, 1, 1, 0, 0, 0, loopSize, temp4, temp5, temp4, 0, 1);
        command14.add(RoutineAdapter.getConfigList(routineMul19));
        addNewCommand(command14);

        Command command15 = new Command();
        MulTwoVecs16bits routineMul20=new MulTwoVecs16bits();
        // temp2 squared with VQUANT_SHIFT -1. The subtract then forms temp4 minus temp2 into
        // temp2.
        mulRoutineSet(routineMul20, 1, 1, 1, 0, 0, 0, loopSize, temp2, temp2, temp2, 0,-1);
        command15.add(RoutineAdapter.getConfigList(routineMul20));
        addNewCommand(command15);

        Command command16 = new Command();
        SubTwoVecs16bits routineSub23=new SubTwoVecs16bits();
        subRoutineSet(routineSub23, 1, 1, 1, 0, 0, loopSize, temp4, temp2, temp2, loopSize, loopSize, 0, 0, 16, 16, 0, 0);
        command16.add(RoutineAdapter.getConfigList(routineSub23));
        addNewCommand(command16);

        Command command66 = new Command();
        AddTwoVecs16bits routineAdd66 = new AddTwoVecs16bits();
        ifMap1Base = addrManager.getAddr(const4Swh2.getMant());
        // temp3 plus the scalar const4Swh2 goes to temp4. temp3 itself is kept.
        addRoutineSet(routineAdd66, 1, 0, 1, 0, 0, loopSize, temp3, ifMap1Base, temp4, loopSize, 1, 0, 0, 16, 16, 0, 0);
        command66.add(RoutineAdapter.getConfigList(routineAdd66));
        addNewCommand(command66);

        Command command67 = new Command();
        MaxTwoVecs16bits routineMax67=new MaxTwoVecs16bits();
        ifMap1Base = addrManager.getAddr(constMin23.getMant());
        // The max with constMin23 puts a floor under temp4, written to temp5. The next three steps
        // split the value into temp4 minus the floor, constMin23 minus the floor, and const4 minus
        // the floor. The same clamp pattern returns twice later.
        maxRoutineSet(routineMax67, 1, 0, 1, 0, 0, loopSize, temp4, ifMap1Base, temp5, loopSize, 1, 0, 16, 16, 0, 0);
        command67.add(RoutineAdapter.getConfigList(routineMax67));
        addNewCommand(command67);

        Command command68 = new Command();
        SubTwoVecs16bits routineSub68=new SubTwoVecs16bits();
        // temp4 minus the clamped value, in place.
        subRoutineSet(routineSub68, 1, 1, 1, 0, 0, loopSize, temp4, temp5, temp4, loopSize, loopSize, 0, 0, 16, 16, 0, 0);
        command68.add(RoutineAdapter.getConfigList(routineSub68));
        addNewCommand(command68);

        Command command69 = new Command();
        SubTwoVecs16bits routineSub69=new SubTwoVecs16bits();
        ifMap0Base = addrManager.getAddr(constMin23.getMant());
        // constMin23 minus temp5 goes to temp7. It reads temp5 before the next step overwrites it
        // with const4 minus temp5.
        subRoutineSet(routineSub69, 0, 1, 1, 0, 0, loopSize, ifMap0Base, temp5, temp7, 1, loopSize, 0, 0, 16, 16, 0, 0);
        command69.add(RoutineAdapter.getConfigList(routineSub69));
        addNewCommand(command69);

        Command command70 = new Command();
        SubTwoVecs16bits routineSub70=new SubTwoVecs16bits();
        ifMap0Base = addrManager.getAddr(const4.getMant());
        subRoutineSet(routineSub70, 0, 1, 1, 0, 0, loopSize, ifMap0Base, temp5, temp5, 1, loopSize, 0, 0, 16, 16, 0, 0);
        command70.add(RoutineAdapter.getConfigList(routineSub70));
        addNewCommand(command70);

        Command command71 = new Command();
        VecAndScalarShiftNew routineVec71= new VecAndScalarShiftNew();
        // temp2 is shifted by temp4. The next step shifts the scalar const1e7 by temp7 into temp7,
        // and the add after it combines the two into temp4.
        vecAndScalerSet(routineVec71, temp2, temp4, temp4, loopSize, 1, 1, 1, 1, 0, loopSize);
        command71.add(RoutineAdapter.getConfigList(routineVec71));
        addNewCommand(command71);

        Command command72 = new Command();
        VecAndScalarShiftNew routineVec72= new VecAndScalarShiftNew();
        ifMapABase = addrManager.getAddr(const1e7.getMant());
        vecAndScalerSet(routineVec72, ifMapABase , temp7, temp7, 1, 1, 1, 1, 1, 0, loopSize);
        command72.add(RoutineAdapter.getConfigList(routineVec72));
        addNewCommand(command72);

        Command command17 = new Command();
        AddTwoVecs16bits routineAdd26 = new AddTwoVecs16bits();
        addRoutineSet(routineAdd26, 1, 1, 1, 0, 0, loopSize, temp4, temp7, temp4, loopSize, loopSize, 0, 0,16, 16, 0, 0);
        command17.add(RoutineAdapter.getConfigList(routineAdd26));
        addNewCommand(command17);

        // |NORM_1|
        Command command76 = new Command();
        Norm1Vec routineN2_76=new Norm1Vec();
        // Norm1Vec on temp4 in place with SHIFT_OFFSET -1. Its second output, temp7, is then added
        // into temp5, and temp5 keeps that value until the exponent accumulator reads it.
        norm1Set(routineN2_76, temp4, temp4, temp7, loopSize,1,1,-1);
        command76.add(RoutineAdapter.getConfigList(routineN2_76));
        addNewCommand(command76);

        Command command77 = new Command();
        AddTwoVecs16bits routineAdd77 = new AddTwoVecs16bits();
        addRoutineSet(routineAdd77, 1, 1, 1, 0, 0, loopSize, temp5, temp7, temp5, loopSize, loopSize, 0, 0,16, 16, 0, 0);
        command77.add(RoutineAdapter.getConfigList(routineAdd77));
        addNewCommand(command77);

        // 1/x via the division LUT
        Command command18 = new Command();
        NonlinInOut16 routineNL28 = new NonlinInOut16();
        lutBase = addrManager.getAddr(lutDiv1.getMant());
        // A lutDiv1 lookup in place on temp4, with all four delta shifts at 0.
        nonLinRoutineSet(routineNL28, 1, lutBase, loopSize, temp4, temp4, 1, 1, 0, 0, 0, 0);
        command18.add(RoutineAdapter.getConfigList(routineNL28));
        addNewCommand(command18);

        Command command78 = new Command();
        MulTwoVecs16bits routineMul78=new MulTwoVecs16bits();
        // temp1 times temp4 into temp1 with VQUANT_SHIFT 0. temp1 keeps this value until the
        // vector-shift step in the exponent stage.
        mulRoutineSet(routineMul78, 1, 1, 1, 0, 0, 0, loopSize, temp1, temp4, temp1, 0, 0);
        command78.add(RoutineAdapter.getConfigList(routineMul78));
        addNewCommand(command78);

        Command command19 = new Command();
        MulTwoVecs16bits routineMul6=new MulTwoVecs16bits();
        ifMapABase = addrManager.getAddr(inMaxScoreSqr.getMant(), new int[]{0,0});
        ifMapBBase = addrManager.getAddr(inMaxScoreSqr.getMant(), new int[]{0,1});
        // A single-element product of the scalars [0,0] and [0,1] with LOOP_SIZE 1 and both
        // increments 0, written to temp4[0].
        mulRoutineSet(routineMul6, 0, 0, 1, 0, 0, 0, 1, ifMapABase, ifMapBBase, temp4, 0, 1);
        command19.add(RoutineAdapter.getConfigList(routineMul6));
        addNewCommand(command19);

        Command command21 = new Command();
        MulTwoVecs16bits routineMul8=new MulTwoVecs16bits();
        ifMapABase = addrManager.getAddr(inMaxScoreSqr.getMant(), new int[]{0,2});
        ifMapBBase = addrManager.getAddr(inMaxScoreSqr.getMant(), new int[]{0,2});
        // Element [0,2] squared with VQUANT_SHIFT -1 into temp9[0]. The subtract below forms temp4
        // minus temp9 on that single element.
        mulRoutineSet(routineMul8, 0, 0, 1, 0, 0, 0, 1, ifMapABase, ifMapBBase, temp9, 0, -1);
        command21.add(RoutineAdapter.getConfigList(routineMul8));
        addNewCommand(command21);

        Command command23 = new Command();
        SubTwoVecs16bits routineSub13=new SubTwoVecs16bits();
        // LOOP_SIZE is 1. The 32767 lands in RELU_THR; the only other subtract that passes a
        // nonzero RELU_THR is the one on temp7 a few steps on.
        subRoutineSet(routineSub13, 1, 1, 1, 0, 0, 1, temp4, temp9, temp4, 1, 1, 0, 32767, 16, 16, 0, 0);
        command23.add(RoutineAdapter.getConfigList(routineSub13));
        addNewCommand(command23);

        Command command20 = new Command();
        // Engine 0 streams A again for this Command.
        AguCopy dfmCpParamA_20 = new AguCopy(inParamA.getMant(), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
        dfmCpParamA_20.SetAgu(inParamA.getMant());
        ConfigList cfgListParamA_20 = dfmCpParamA_20.setGetConfigListParamsAndDefaults(getEng(Integer.valueOf(0)));
        command20.add(cfgListParamA_20);
        MulTwoVecs16bits routineMul7=new MulTwoVecs16bits();
        ifMapABase = getDfmAddr(getEng(0), EngCapabilities.CopyType.DFM_SRC);
        ifMapBBase = addrManager.getAddr(inParamB.getMant());
        // The A stream (increment 0) times inParamB goes to temp7.
        mulRoutineSet(routineMul7, 0, 1, 1, 0, 0, 0, loopSize, ifMapABase, ifMapBBase, temp7, 0, 1);
        command20.add(RoutineAdapter.getConfigList(routineMul7));
        addNewCommand(command20);

        Command command22 = new Command();
        MulTwoVecs16bits routineMul9=new MulTwoVecs16bits();
        ifMapABase = addrManager.getAddr(inParamC.getMant());
        ifMapBBase = addrManager.getAddr(inParamC.getMant());
        // inParamC times itself, both operands with increment 1 and VQUANT_SHIFT -1, into temp8.
        mulRoutineSet(routineMul9, 1, 1, 1, 0, 0, 0, loopSize, ifMapABase, ifMapBBase, temp8, 0, -1);
        command22.add(RoutineAdapter.getConfigList(routineMul9));
        addNewCommand(command22);

        Command command24 = new Command();
        SubTwoVecs16bits routineSub14=new SubTwoVecs16bits();
        // temp7 minus temp8 into temp7 with RELU_THR 32767, matching the single-element subtract
        // above.
        subRoutineSet(routineSub14, 1, 1, 1, 0, 0, loopSize, temp7, temp8, temp7, loopSize, loopSize, 0, 32767, 16, 16, 0, 0);
        command24.add(RoutineAdapter.getConfigList(routineSub14));
        addNewCommand(command24);

        // |NORM_1|
        Command command49 = new Command();
        Norm1Vec routineN2_49=new Norm1Vec();
        // A single-element Norm1Vec that reads temp4 and writes its first output to temp10 and its
        // second to temp9. The next steps use both as scalars.
        norm1Set(routineN2_49, temp4, temp10, temp9, 1,1,1,0);
        command49.add(RoutineAdapter.getConfigList(routineN2_49));
        addNewCommand(command49);

        // |NORM_1|
        Command command50 = new Command();
        Norm1Vec routineN2_50=new Norm1Vec();
        norm1Set(routineN2_50, temp7, temp7, temp8, loopSize,1,1,0);
        command50.add(RoutineAdapter.getConfigList(routineN2_50));
        addNewCommand(command50);

        Command command25 = new Command();
        MulTwoVecs16bits routineMul15=new MulTwoVecs16bits();
        // temp10 is read with increment 0 as a scalar and multiplied across the normalised temp7,
        // giving a vector in temp4.
        mulRoutineSet(routineMul15, 0, 1, 1, 0, 0, 0, loopSize, temp10, temp7, temp4, 0, 1);
        command25.add(RoutineAdapter.getConfigList(routineMul15));
        addNewCommand(command25);

        Command command51 = new Command();
        SubTwoVecs16bits routineSub51=new SubTwoVecs16bits();
        ifMapABase = addrManager.getAddr(constSwh8.getMant());
        // constSwh8 minus temp9 over a single element, in place.
        subRoutineSet(routineSub51, 0, 1, 1, 0, 0, 1, ifMapABase, temp9, temp9, 1, 1, 0, 0, 16, 16, 0, 0);
        command51.add(RoutineAdapter.getConfigList(routineSub51));
        addNewCommand(command51);

        Command command52 = new Command();
        SubTwoVecs16bits routineSub52=new SubTwoVecs16bits();
        ifMapBBase = addrManager.getAddr(inMaxScoreSqr.getMant(), new int[]{0, 3});
        // Every increment is 0 and LOOP_SIZE is 1. temp9 minus [0,3] goes back into temp9 with
        // shiftA 15 and DELTA_SHIFT 1.
        subRoutineSet(routineSub52, 0, 0, 0, 0, 0, 1, temp9, ifMapBBase, temp9, 1, 1, 0, 0, 15, 16, 1, 0);
        command52.add(RoutineAdapter.getConfigList(routineSub52));
        addNewCommand(command52);

        Command command53 = new Command();
        SubTwoVecs16bits routineSub53=new SubTwoVecs16bits();
        // The scalar temp9 (increment 0) minus the vector temp8 gives temp8.
        subRoutineSet(routineSub53, 0, 1, 1, 0, 0, loopSize, temp9, temp8, temp8, 1, loopSize, 0, 0, 16, 16, 0, 0);
        command53.add(RoutineAdapter.getConfigList(routineSub53));
        addNewCommand(command53);

        Command command54 = new Command();
        SubTwoVecs16bits routineSub54=new SubTwoVecs16bits();
        ifMapABase = temp8;
        AguCopy dfmCpParamS_54 = new AguCopy(inParamScov.getMant(), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
        dfmCpParamS_54.SetAgu(inParamScov.getMant());
        ConfigList cfgListParamS_54 = dfmCpParamS_54.setGetConfigListParamsAndDefaults(getEng(Integer.valueOf(0)));
        command54.add(cfgListParamS_54);

        ifMapBBase = getDfmAddr(getEng(0), EngCapabilities.CopyType.DFM_SRC);

        int ofMapBase = temp8;
        // temp8 minus the scov stream (increment 0) into temp8, again with shiftA 15 and
        // DELTA_SHIFT 1. Engine 0 is reconfigured for scov in this same Command.
        subRoutineSet(routineSub54, 1, 0, 1, 0, 0, loopSize, ifMapABase, ifMapBBase, ofMapBase, loopSize, loopSize, 0, 0, 15, 16, 1, 0);
        command54.add(RoutineAdapter.getConfigList(routineSub54));
        addNewCommand(command54);

        //Scv1 = Scv<<S1
        Command command55 = new Command();
        CalcShiftForSqrt routineCalcShift55 = new CalcShiftForSqrt();
        ifMap0Base = temp4;
        ifMap1Base = temp8;

        // Reads temp4 and temp8 with IFMAP1_SIZE loopSize. It writes its first output to temp7 and
        // its second over temp8.
        CalcShiftForSqrtSet(routineCalcShift55, ifMap0Base, ifMap1Base, temp7, temp8, loopSize, 1, 1, loopSize);
        command55.add(RoutineAdapter.getConfigList(routineCalcShift55));
        addNewCommand(command55);

        Command command56 = new Command();
        VecAndScalarShiftNew routineVec56= new VecAndScalarShiftNew();
        ifMap0Base = temp4;
        // Shifts temp4 in place by the temp7 amounts so the square-root LUT below gets the
        // adjusted input.
        vecAndScalerSet(routineVec56, ifMap0Base, temp7, temp4, loopSize, 1, 1, 1, 1, 0, loopSize);
        command56.add(RoutineAdapter.getConfigList(routineVec56));
        addNewCommand(command56);

        //sqrt(Scv1)
        Command command21_Sqrt = new Command();
        NonlinInOut16 routineNonlin21 = new NonlinInOut16();
        lutBase = addrManager.getAddr(lutSqrt1.getMant());
        // A lutSqrt1 lookup in place on temp4.
        nonLinRoutineSet(routineNonlin21, 1, lutBase, loopSize, temp4, temp4, 1, 1, 0, 0, 0, 0);
        command21_Sqrt.add(RoutineAdapter.getConfigList(routineNonlin21));
        addNewCommand(command21_Sqrt);

        Command command57 = new Command();
        AddTwoVecs16bits routineAdd57 = new AddTwoVecs16bits();
        ifMapABase = temp8;
        ifMapBBase = addrManager.getAddr(const2.getMant());
        ofMapBase = temp8;
        // temp8 plus the scalar const2.
        addRoutineSet(routineAdd57, 1, 0, 1, 0, 0, loopSize, ifMapABase, ifMapBBase, ofMapBase, loopSize, 1, 0, 0, 16, 16, 0, 0);
        command57.add(RoutineAdapter.getConfigList(routineAdd57));
        addNewCommand(command57);

        Command command58 = new Command();
        MaxTwoVecs16bits routineMax58=new MaxTwoVecs16bits();
        ifMap1Base = addrManager.getAddr(constMin23.getMant());
        // The clamp pattern again: temp7 becomes the max of temp8 and constMin23, and temp8
        // becomes temp8 minus temp7.
        maxRoutineSet(routineMax58, 1, 0, 1, 0, 0, loopSize, temp8, ifMap1Base, temp7, loopSize, 1, 0, 16, 16, 0, 0);
        command58.add(RoutineAdapter.getConfigList(routineMax58));
        addNewCommand(command58);

        Command command59 = new Command();
        SubTwoVecs16bits routineSub59=new SubTwoVecs16bits();
        ifMapABase = temp8;
        ifMapBBase = temp7;
        ofMapBase = temp8;
        subRoutineSet(routineSub59, 1, 1, 1, 0, 0, loopSize, ifMapABase, ifMapBBase, ofMapBase, loopSize, loopSize, 0, 0, 16, 16, 0, 0);
        command59.add(RoutineAdapter.getConfigList(routineSub59));
        addNewCommand(command59);

        Command command62 = new Command();
        VecAndScalarShiftNew routineVec62= new VecAndScalarShiftNew();
        ifMap0Base = temp4;
        // temp4 is shifted by temp8. This must run before the next subtract replaces temp8 with
        // constMin23 minus temp7.
        vecAndScalerSet(routineVec62, ifMap0Base, temp8, temp4, loopSize, 1, 1, 1, 1, 0, loopSize);
        command62.add(RoutineAdapter.getConfigList(routineVec62));
        addNewCommand(command62);

        Command command60 = new Command();
        SubTwoVecs16bits routineSub60=new SubTwoVecs16bits();
        ifMapABase = addrManager.getAddr(constMin23.getMant());
        ifMapBBase = temp7;
        ofMapBase = temp8;
        subRoutineSet(routineSub60, 0, 1, 1, 0, 0, loopSize, ifMapABase, ifMapBBase, ofMapBase, 1, loopSize, 0, 0, 16, 16, 0, 0);
        command60.add(RoutineAdapter.getConfigList(routineSub60));
        addNewCommand(command60);

        Command command61 = new Command();
        SubTwoVecs16bits routineSub61=new SubTwoVecs16bits();
        ifMapABase = addrManager.getAddr(const4.getMant());
        ifMapBBase = temp7;
        ofMapBase = temp7;
        // const4 minus temp7 in place. The previous step already read temp7 for constMin23 minus
        // temp7.
        subRoutineSet(routineSub61, 0, 1, 1, 0, 0, loopSize, ifMapABase, ifMapBBase, ofMapBase, 1, loopSize, 0, 0, 16, 16, 0, 0);
        command61.add(RoutineAdapter.getConfigList(routineSub61));
        addNewCommand(command61);

        Command command63 = new Command();
        VecAndScalarShiftNew routineVec63= new VecAndScalarShiftNew();
        ifMap0Base = addrManager.getAddr(const1e7.getMant());
        // const1e7 with IFMAP_SIZE 1 and input increment 0 is shifted by temp8 into temp8. The
        // result is added into temp4.
        vecAndScalerSet(routineVec63, ifMap0Base, temp8, temp8, 1, 0, 1, 1, 1, 0, loopSize);
        command63.add(RoutineAdapter.getConfigList(routineVec63));
        addNewCommand(command63);

        Command command24_Add = new Command();
        AddTwoVecs16bits routineAdd24 = new AddTwoVecs16bits();
        ifMapABase = temp4;
        ifMapBBase = temp8;
        ofMapBase = temp4;
        addRoutineSet(routineAdd24, 1, 1, 1, 0, 0, loopSize, ifMapABase, ifMapBBase, ofMapBase, loopSize, loopSize, 0, 0, 16, 16, 0, 0);
        command24_Add.add(RoutineAdapter.getConfigList(routineAdd24));
        addNewCommand(command24_Add);

        //|NORM_1|
        Command command73 = new Command();
        Norm1Vec routineN2_73=new Norm1Vec();
        // Norm1Vec on temp4 with SHIFT_OFFSET -1. The second output, temp8, is added into temp7
        // next.
        norm1Set(routineN2_73, temp4, temp4, temp8, loopSize,1,1,-1);
        command73.add(RoutineAdapter.getConfigList(routineN2_73));
        addNewCommand(command73);

        Command command74 = new Command();
        AddTwoVecs16bits routineAdd74 = new AddTwoVecs16bits();
        ifMapABase = temp7;
        ifMapBBase = temp8;
        ofMapBase = temp7;
        addRoutineSet(routineAdd74, 1, 1, 1, 0, 0, loopSize, ifMapABase, ifMapBBase, ofMapBase, loopSize, loopSize, 0, 0, 16, 16, 0, 0);
        command74.add(RoutineAdapter.getConfigList(routineAdd74));
        addNewCommand(command74);

        // 1/x via the division LUT
        Command command27 = new Command();
        NonlinInOut16 routineNonlin27 = new NonlinInOut16();
        lutBase = addrManager.getAddr(lutDiv1.getMant());
        // A second lutDiv1 lookup in place on temp4.
        nonLinRoutineSet(routineNonlin27, 1, lutBase, loopSize, temp4, temp4, 1, 1, 0, 0, 0, 0);
        command27.add(RoutineAdapter.getConfigList(routineNonlin27));
        addNewCommand(command27);

        Command command75 = new Command();
        MulTwoVecs16bits routineMul75= new MulTwoVecs16bits();
        ifMapABase = temp2;
        ifMapBBase = temp4;
        ofMapBase = temp2;
        // temp2, still holding temp4 minus temp2 from the squared-term stage, times temp4 into
        // temp2 with VQUANT_SHIFT 0.
        mulRoutineSet(routineMul75, 1, 1, 1, 0, 0, 0, loopSize, ifMapABase, ifMapBBase, ofMapBase, 0, 0);
        command75.add(RoutineAdapter.getConfigList(routineMul75));
        addNewCommand(command75);

        //|NORM_1|
        Command command79 = new Command();
        Norm1Vec routineN2_79=new Norm1Vec();
        // Norm1Vec on temp2 with SHIFT_OFFSET -1, second output to temp4. temp7 then accumulates
        // temp3, the const4Swh1 scalar, and minus temp4.
        norm1Set(routineN2_79, temp2, temp2, temp4, loopSize,1,1,-1);
        command79.add(RoutineAdapter.getConfigList(routineN2_79));
        addNewCommand(command79);

        Command command80 = new Command();
        AddTwoVecs16bits routineAdd80 = new AddTwoVecs16bits();
        ifMapABase = temp7;
        ifMapBBase = temp3;
        ofMapBase = temp7;
        addRoutineSet(routineAdd80, 1, 1, 1, 0, 0, loopSize, ifMapABase, ifMapBBase, ofMapBase, loopSize, loopSize, 0, 0, 16, 16, 0, 0);
        command80.add(RoutineAdapter.getConfigList(routineAdd80));
        addNewCommand(command80);

        Command command81 = new Command();
        AddTwoVecs16bits routineAdd81 = new AddTwoVecs16bits();
        ifMapABase = temp7;
        ifMapBBase = addrManager.getAddr(const4Swh1.getMant());
        ofMapBase = temp7;
        addRoutineSet(routineAdd81, 1, 0, 1, 0, 0, loopSize, ifMapABase, ifMapBBase, ofMapBase, loopSize, 1, 0, 0, 16, 16, 0, 0);
        command81.add(RoutineAdapter.getConfigList(routineAdd81));
        addNewCommand(command81);

        Command command82 = new Command();
        SubTwoVecs16bits routineSub82=new SubTwoVecs16bits();
        ifMapABase = temp7;
        ifMapBBase = temp4;
        ofMapBase = temp7;
        subRoutineSet(routineSub82, 1, 1, 1, 0, 0, loopSize, ifMapABase, ifMapBBase, ofMapBase, loopSize, loopSize, 0, 0, 16, 16, 0, 0);
        command82.add(RoutineAdapter.getConfigList(routineSub82));
        addNewCommand(command82);

        // x * log(2)
        Command command83 = new Command();
        MulTwoVecs16bits routineMul83=new MulTwoVecs16bits();
        ifMapABase = temp7;
        ifMapBBase = addrManager.getAddr(constLog2.getMant());
        ofMapBase = temp7;
        // The scalar constLog2 scales temp7 with VQUANT_SHIFT 10.
        mulRoutineSet(routineMul83, 1, 0, 1, 0, 0, 0, loopSize, ifMapABase, ifMapBBase, ofMapBase, 0, 10);
        command83.add(RoutineAdapter.getConfigList(routineMul83));
        addNewCommand(command83);

        // log via the LUT
        Command command30 = new Command();
        NonlinInOut16 routineNonlin30 = new NonlinInOut16();
        lutBase = addrManager.getAddr(lutLog.getMant());
        // A lutLog lookup on temp2. DELTA_SHIFT_OUT_ML_NEG is 6 here, while every other LUT call
        // passes 0 for all four delta shifts.
        nonLinRoutineSet(routineNonlin30, 1, lutBase, loopSize, temp2, temp2, 1, 1, 0, 0, 0, 6);
        command30.add(RoutineAdapter.getConfigList(routineNonlin30));
        addNewCommand(command30);

        Command command84 = new Command();
        AddTwoVecs16bits routineAdd84 = new AddTwoVecs16bits();
        ifMapABase = temp2;
        ifMapBBase = temp7;
        ofMapBase = temp2;
        // temp2 plus temp7 into temp2. temp2 keeps this value until it is shifted by temp5 in the
        // exponent stage.
        addRoutineSet(routineAdd84, 1, 1, 1, 0, 0, loopSize, ifMapABase, ifMapBBase, ofMapBase, loopSize, loopSize, 0, 0, 16, 16, 0, 0);
        command84.add(RoutineAdapter.getConfigList(routineAdd84));
        addNewCommand(command84);

        Command command85 = new Command();
        AddTwoVecs16bits routineAdd85 = new AddTwoVecs16bits();
        ifMapABase = temp3;
        ifMapBBase = addrManager.getAddr(const4Sxy2.getMant());
        ofMapBase = temp3;
        // temp3, still holding the constMin2 product, plus the scalar const4Sxy2 with MODE_ML 1.
        // This starts the exponent accumulator in temp3.
        addRoutineSet(routineAdd85, 1, 0, 1, 0, 0, loopSize, ifMapABase, ifMapBBase, ofMapBase, loopSize, 1, 1, 0, 16, 16, 0, 0);
        command85.add(RoutineAdapter.getConfigList(routineAdd85));
        addNewCommand(command85);

        Command command86 = new Command();
        AddTwoVecs16bits routineAdd86 = new AddTwoVecs16bits();
        ifMapABase = temp3;
        ifMapBBase = temp5;
        ofMapBase = temp3;
        // Adds temp5, the sum left by the second Norm1Vec add.
        addRoutineSet(routineAdd86, 1, 1, 1, 0, 0, loopSize, ifMapABase, ifMapBBase, ofMapBase, loopSize, loopSize, 0, 0, 16, 16, 0, 0);
        command86.add(RoutineAdapter.getConfigList(routineAdd86));
        addNewCommand(command86);

        Command command87 = new Command();
        SubTwoVecs16bits routineSub87=new SubTwoVecs16bits();
        ifMapABase = temp3;
        ifMapBBase = temp6;
        ofMapBase = temp3;
        // Subtracts temp6, kept since the 16/15-shift add.
        subRoutineSet(routineSub87, 1, 1, 1, 0, 0, loopSize, ifMapABase, ifMapBBase, ofMapBase, loopSize, loopSize, 0, 0, 16, 16, 0, 0);
        command87.add(RoutineAdapter.getConfigList(routineSub87));
        addNewCommand(command87);

        Command command88 = new Command();
        MaxTwoVecs16bits routineMax88=new MaxTwoVecs16bits();
        ifMap1Base = addrManager.getAddr(const7.getMant());
        // The clamp pattern with const7: temp4 becomes the max of temp3 and const7, and temp3
        // becomes temp3 minus temp4.
        maxRoutineSet(routineMax88, 1, 0, 1, 0, 0, loopSize, temp3, ifMap1Base, temp4, loopSize, 1, 0, 16, 16, 0, 0);
        command88.add(RoutineAdapter.getConfigList(routineMax88));
        addNewCommand(command88);

        Command command89 = new Command();
        SubTwoVecs16bits routineSub89=new SubTwoVecs16bits();
        ifMapABase = temp3;
        ifMapBBase = temp4;
        ofMapBase = temp3;
        subRoutineSet(routineSub89, 1, 1, 1, 0, 0, loopSize, ifMapABase, ifMapBBase, ofMapBase, loopSize, loopSize, 0, 0, 16, 16, 0, 0);
        command89.add(RoutineAdapter.getConfigList(routineSub89));
        addNewCommand(command89);

        Command command90 = new Command();
        SubTwoVecs16bits routineSub90=new SubTwoVecs16bits();
        ifMapABase = addrManager.getAddr(const7.getMant());
        ifMapBBase = temp4;
        ofMapBase = temp5;
        // const7 minus temp4 goes to temp5. Both this step and the const7 clamp read temp4 before
        // the next step subtracts const4 from it in place.
        subRoutineSet(routineSub90, 0, 1, 1, 0, 0, loopSize, ifMapABase, ifMapBBase, ofMapBase, 1, loopSize, 0, 0, 16, 16, 0, 0);
        command90.add(RoutineAdapter.getConfigList(routineSub90));
        addNewCommand(command90);

        Command command91 = new Command();
        SubTwoVecs16bits routineSub91=new SubTwoVecs16bits();
        ifMapABase = temp4;
        ifMapBBase = addrManager.getAddr(const4.getMant());
        ofMapBase = temp4;
        subRoutineSet(routineSub91, 1, 0, 1, 0, 0, loopSize, ifMapABase, ifMapBBase, ofMapBase, loopSize, 1, 0, 0, 16, 16, 0, 0);
        command91.add(RoutineAdapter.getConfigList(routineSub91));
        addNewCommand(command91);

        Command command92 = new Command();
        VecAndScalarShiftNew routineVec92= new VecAndScalarShiftNew();
        ifMap0Base = temp1;
        // temp1, the product kept since the first lutDiv1 step, is shifted by temp3 into temp3.
        vecAndScalerSet(routineVec92, ifMap0Base, temp3, temp3, loopSize, 1, 1, 1, 1, 0, loopSize);
        command92.add(RoutineAdapter.getConfigList(routineVec92));
        addNewCommand(command92);

        Command command93 = new Command();
        VecAndScalarShiftNew routineVec93= new VecAndScalarShiftNew();
        ifMap0Base = temp2;
        // temp2 is shifted by temp5. The add then sums the two shifted results into temp3.
        vecAndScalerSet(routineVec93, ifMap0Base, temp5, temp2, loopSize, 1, 1, 1, 1, 0, loopSize);
        command93.add(RoutineAdapter.getConfigList(routineVec93));
        addNewCommand(command93);

        Command command31 = new Command();
        AddTwoVecs16bits routineAdd31 = new AddTwoVecs16bits();
        ifMapABase = temp3;
        ifMapBBase = temp2;
        ofMapBase = temp3;
        addRoutineSet(routineAdd31, 1, 1, 1, 0, 0, loopSize, ifMapABase, ifMapBBase, ofMapBase, loopSize, loopSize, 0, 0, 16, 16, 0, 0);
        command31.add(RoutineAdapter.getConfigList(routineAdd31));
        addNewCommand(command31);

        Command command94 = new Command();
        VecAndScalarShiftNew routineVec94= new VecAndScalarShiftNew();
        ifMap0Base = temp3;
        // temp3 is shifted by temp4 (the clamped value minus const4) in place.
        vecAndScalerSet(routineVec94, ifMap0Base, temp4, temp3, loopSize, 1, 1, 1, 1, 0, loopSize);
        command94.add(RoutineAdapter.getConfigList(routineVec94));
        addNewCommand(command94);

        // 0 - x
        Command command33 = new Command();
        SubTwoVecs16bits routineSub33=new SubTwoVecs16bits();
        ifMapABase = addrManager.getAddr(const0.getMant());
        ifMapBBase = temp3;
        ofMapBase = temp3;
        // const0 is read with increment 0, so the same scalar is paired with every element of
        // temp3.
        subRoutineSet(routineSub33, 0, 1, 1, 0, 0, loopSize, ifMapABase, ifMapBBase, ofMapBase, 1, loopSize, 0, 0, 16, 16, 0, 0);
        command33.add(RoutineAdapter.getConfigList(routineSub33));
        addNewCommand(command33);

        // exp (MSB part) via the LUT
        Command command34 = new Command();
        NonlinInOut16 routineNonlin34 = new NonlinInOut16();
        lutBase = addrManager.getAddr(lutExpMsb.getMant());
        // A lutExpMsb lookup in place on temp3. The squaring and the subtraction from the 0x4000
        // constant follow.
        nonLinRoutineSet(routineNonlin34, 1, lutBase, loopSize, temp3, temp3, 1, 1, 0, 0, 0, 0);
        command34.add(RoutineAdapter.getConfigList(routineNonlin34));
        addNewCommand(command34);

        // x * x
        Command command95 = new Command();
        MulTwoVecs16bits routineMul95=new MulTwoVecs16bits();
        ifMapABase = temp3;
        ifMapBBase = temp3;
        ofMapBase = temp3;
        mulRoutineSet(routineMul95, 1, 1, 1, 0, 0, 0, loopSize, ifMapABase, ifMapBBase, ofMapBase, 0, 0);
        command95.add(RoutineAdapter.getConfigList(routineMul95));
        addNewCommand(command95);

        // 0x4000 - x
        Command command35 = new Command();
        SubTwoVecs16bits routineSub35=new SubTwoVecs16bits();
        ifMapABase = addrManager.getAddr(const1_0x4000.getMant());
        ifMapBBase = temp3;
        ofMapBase = temp3;
        subRoutineSet(routineSub35, 0, 1, 1, 0, 0, loopSize, ifMapABase, ifMapBBase, ofMapBase, 1, loopSize, 0, 0, 16, 16, 0, 0);
        command35.add(RoutineAdapter.getConfigList(routineSub35));
        addNewCommand(command35);

        Command command96 = new Command();
        CalcShiftForSqrt routineCalcShift96 = new CalcShiftForSqrt();
        ifMap0Base = temp3;
        ifMap1Base = addrManager.getAddr(const1.getMant());

        // Reads temp3 and the scalar const1 with IFMAP1_SIZE 1. It writes shift amounts to temp2
        // and a second output to temp1. temp1's old product is no longer needed at this point.
        CalcShiftForSqrtSet(routineCalcShift96, ifMap0Base, ifMap1Base, temp2, temp1, loopSize, 1, 1, 1);
        command96.add(RoutineAdapter.getConfigList(routineCalcShift96));
        addNewCommand(command96);

        Command command97 = new Command();
        VecAndScalarShiftNew routineVec97= new VecAndScalarShiftNew();
        ifMap0Base = temp3;
        // Shifts temp3 by temp2 before the lutSqrt1 lookup in place.
        vecAndScalerSet(routineVec97, ifMap0Base, temp2, temp3, loopSize, 1, 1, 1, 1, 0, loopSize);
        command97.add(RoutineAdapter.getConfigList(routineVec97));
        addNewCommand(command97);

        Command command36 = new Command();
        NonlinInOut16 routineNonlin36 = new NonlinInOut16();
        lutBase = addrManager.getAddr(lutSqrt1.getMant());
        nonLinRoutineSet(routineNonlin36, 1, lutBase, loopSize, temp3, temp3, 1, 1, 0, 0, 0, 0);
        command36.add(RoutineAdapter.getConfigList(routineNonlin36));
        addNewCommand(command36);

        Command command98 = new Command();
        SubTwoVecs16bits routineSub98=new SubTwoVecs16bits();
        ifMapABase = temp1;
        ifMapBBase = addrManager.getAddr(const1.getMant());
        ofMapBase = temp1;
        // temp1 minus the scalar const1. temp3 is then shifted by the result.
        subRoutineSet(routineSub98, 1, 0, 1, 0, 0, loopSize, ifMapABase, ifMapBBase, ofMapBase, loopSize, 1, 0, 0, 16, 16, 0, 0);
        command98.add(RoutineAdapter.getConfigList(routineSub98));
        addNewCommand(command98);

        Command command99 = new Command();
        VecAndScalarShiftNew routineVec99= new VecAndScalarShiftNew();
        ifMap0Base = temp3;
        vecAndScalerSet(routineVec99, ifMap0Base, temp1, temp3, loopSize, 1, 1, 1, 1, 0, loopSize);
        command99.add(RoutineAdapter.getConfigList(routineVec99));
        addNewCommand(command99);

        Command command37 = new Command();
        SubTwoVecs16bits routineSub37=new SubTwoVecs16bits();
        ifMapABase = addrManager.getAddr(const1_0x4000.getMant());
        ifMapBBase = temp3;
        ofMapBase = temp2;
        // The const1_0x4000 scalar minus temp3 goes to temp2. This is the vector that the final
        // IOU routine consumes.
        subRoutineSet(routineSub37, 0, 1, 1, 0, 0, loopSize, ifMapABase, ifMapBBase, ofMapBase, 1, loopSize, 0, 0, 16, 16, 0, 0);
        command37.add(RoutineAdapter.getConfigList(routineSub37));
        addNewCommand(command37);

        //COPY out
        Command command38 = new Command();
        // The sink copy for outIOUCond is configured on engine 2 in the same Command as the
        // routine that writes to engine 2's DFM sink address.
        AguCopy dfmCpSnk = new AguCopy(outIOUCond.getMant(), SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
        dfmCpSnk.SetAgu(outIOUCond.getMant());
        ConfigList cfgListSnk = dfmCpSnk.setGetConfigListParamsAndDefaults(dfmSnkEng);
        command38.add(cfgListSnk);
        IOUThrValueObb routineIou38=new IOUThrValueObb();
        int ifMapBase = temp2;
        ofMapBase = getDfmAddr(dfmSnkEng, EngCapabilities.CopyType.DFM_SNK);
        // Reads temp2 with INC_IN 1 and writes with INC_OUT 0 to the sink address. THR_IOU is the
        // "ThrIOU" parameter's int value.
        iouRoutineSet(routineIou38, ifMapBase, ofMapBase, loopSize, thrIOU.getInt(), 1, 0);
        command38.add(RoutineAdapter.getConfigList(routineIou38));
        addNewCommand(command38);
        
        // Odd counts get one extra command appended after the output copy. Example: loopSize 7
        // gives 7 % 2 == 1, so it runs; loopSize 8 gives 0, so it does not.
        if (loopSize%2 == 1)
        {
            getCfgZeroPad(outIOUCond);
        }

    }

    /**
     * Copies 17 positional arguments into named AddTwoVecs16bits fields. Argument order is
     * increments, mods, loop size, three bases, two predicate values, ML mode, relu, shiftA,
     * shiftB, delta shift and vaccu. subRoutineSet takes the identical list, so add and subtract
     * calls line up position for position.
     */
    private void addRoutineSet(AddTwoVecs16bits routineAdd, int inAInc, int inBInc, int oInc, int iMod, int oMod, int loopSize, int in0Base, int in1Base, int oBase, int inAPred, int inBPred, int ml, int relu, int shiftA, int shiftB, int dShift, int vaccu)
    {
        routineAdd.set("SHIFT_IN_B", shiftB);
        routineAdd.set("DELTA_SHIFT", dShift);
        routineAdd.set("LOOP_SIZE", loopSize);
        routineAdd.set("IFMAPA_INC", inAInc);
        routineAdd.set("IFMAPB_INC", inBInc);
        routineAdd.set("IFMAP_MOD", iMod);
        routineAdd.set("OFMAP_INC", oInc);
        routineAdd.set("OFMAP_MOD", oMod);
        routineAdd.set("IFMAP0_BASE", in0Base);
        routineAdd.set("IFMAP1_BASE", in1Base);
        routineAdd.set("OFMAP_BASE", oBase);
        routineAdd.set("IFMAP_A_PREDICAT_VALUE", inAPred);
        routineAdd.set("IFMAP_B_PREDICAT_VALUE", inBPred);
        routineAdd.set("MODE_ML", ml);
        routineAdd.set("RELU_THR", relu);
        routineAdd.set("SHIFT_IN_A", shiftA);
        routineAdd.set("VACCU_SIZE_OUT", vaccu);
    }

    /**
     * Same argument order and field keys as addRoutineSet, applied to SubTwoVecs16bits.
     */
    private void subRoutineSet(SubTwoVecs16bits routineSub, int inAInc, int inBInc, int oInc, int iMod, int oMod, int loopSize, int in0Base, int in1Base, int oBase, int inAPred, int inBPred, int ml, int relu, int shiftA, int shiftB, int dShift, int vaccu)
    {
        routineSub.set("SHIFT_IN_B", shiftB);
        routineSub.set("DELTA_SHIFT", dShift);
        routineSub.set("LOOP_SIZE", loopSize);
        routineSub.set("IFMAPA_INC", inAInc);
        routineSub.set("IFMAPB_INC", inBInc);
        routineSub.set("IFMAP_MOD", iMod);
        routineSub.set("OFMAP_INC", oInc);
        routineSub.set("OFMAP_MOD", oMod);
        routineSub.set("IFMAP0_BASE", in0Base);
        routineSub.set("IFMAP1_BASE", in1Base);
        routineSub.set("OFMAP_BASE", oBase);
        routineSub.set("IFMAP_A_PREDICAT_VALUE", inAPred);
        routineSub.set("IFMAP_B_PREDICAT_VALUE", inBPred);
        routineSub.set("MODE_ML", ml);
        routineSub.set("RELU_THR", relu);
        routineSub.set("SHIFT_IN_A", shiftA);
        routineSub.set("VACCU_SIZE_OUT", vaccu);
    }

    /**
     * MulTwoVecs16bits takes separate A and B mod values and no predicate, ML or input-shift
     * fields. The last argument becomes VQUANT_SHIFT; calls here pass -1, 0, 1, 10 or 16.
     */
    private void mulRoutineSet(MulTwoVecs16bits routineMul, int inAInc, int inBInc, int oInc, int inAMod, int inBMod, int oMod, int loopSize, int inABase, int inBBase, int oBase, int relu, int vShift)
    {
        routineMul.set("IFMAPA_BASE", inABase);
        routineMul.set("IFMAPB_BASE", inBBase);
        routineMul.set("OFMAP_BASE", oBase);
        routineMul.set("IFMAPA_INC", inAInc);
        routineMul.set("IFMAPA_MOD", inAMod);
        routineMul.set("IFMAPB_INC", inBInc);
        routineMul.set("IFMAPB_MOD", inBMod);
        routineMul.set("OFMAP_INC", oInc);
        routineMul.set("OFMAP_MOD", oMod);
        routineMul.set("LOOP_SIZE", loopSize);
        routineMul.set("RELU_THR", relu);
        routineMul.set("VQUANT_SHIFT", vShift);
    }

    /**
     * Mirrors mulRoutineSet, adding LUT_BASE and a separate VACCU_SHIFT. The relu argument comes
     * before the two shifts in the parameter list, although RELU_THR is written last.
     */
    private void divRoutineSet(DivTwoVecs16bits routineDiv, int inAInc, int inBInc, int oInc, int inAMod, int inBMod, int oMod, int loopSize, int inABase, int inBBase, int oBase, int relu, int vqShift, int vaShift, int lutBase)
    {
        routineDiv.set("LUT_BASE", lutBase);
        routineDiv.set("IFMAPA_BASE", inABase);
        routineDiv.set("IFMAPB_BASE", inBBase);
        routineDiv.set("OFMAP_BASE", oBase);
        routineDiv.set("IFMAPA_INC", inAInc);
        routineDiv.set("IFMAPA_MOD", inAMod);
        routineDiv.set("IFMAPB_INC", inBInc);
        routineDiv.set("IFMAPB_MOD", inBMod);
        routineDiv.set("OFMAP_INC", oInc);
        routineDiv.set("OFMAP_MOD", oMod);
        routineDiv.set("LOOP_SIZE", loopSize);
        routineDiv.set("VQUANT_SHIFT", vqShift);
        routineDiv.set("VACCU_SHIFT", vaShift);
        routineDiv.set("RELU_THR", relu);
    }

    /**
     * Every call in this file passes mode 1, unit increments and zero delta shifts, except the log
     * lookup's output-negative shift of 6. The table is chosen only by lutBase.
     */
    private void nonLinRoutineSet(NonlinInOut16 routineNonLin, int mode, int lutBase, int loopSize, int inVec, int outVec, int inInc, int outInc,
            int inPos, int inNeg, int outPos, int outNeg)
    {
        routineNonLin.set("MODE_TYPE", mode);
        routineNonLin.set("LUT_BASE", lutBase);
        routineNonLin.set("LOOP_SIZE", loopSize);
        routineNonLin.set("IN_VEC_BASE", inVec);
        routineNonLin.set("OUT_VEC_BASE", outVec);
        routineNonLin.set("INPUT_INC", inInc);
        routineNonLin.set("OUTPUT_INC", outInc);
        routineNonLin.set("DELTA_SHIFT_IN_ML_POS", inPos);
        routineNonLin.set("DELTA_SHIFT_IN_ML_NEG", inNeg);
        routineNonLin.set("DELTA_SHIFT_OUT_ML_POS", outPos);
        routineNonLin.set("DELTA_SHIFT_OUT_ML_NEG", outNeg);
    }

    /**
     * Unlike add and sub, there is no ML parameter. The twelfth argument is therefore relu, and
     * callers pass one fewer value before the shifts.
     */
    private void maxRoutineSet(MaxTwoVecs16bits routineMax, int inAInc, int inBInc, int oInc, int iMod, int oMod, int loopSize, int in0Base, int in1Base, int oBase, int inAPred, int inBPred, int relu, int shiftA, int shiftB, int dShift, int vaccu)
    {
        routineMax.set("SHIFT_IN_B", shiftB);
        routineMax.set("DELTA_SHIFT", dShift);
        routineMax.set("LOOP_SIZE", loopSize);
        routineMax.set("IFMAPA_INC", inAInc);
        routineMax.set("IFMAPB_INC", inBInc);
        routineMax.set("IFMAP_MOD", iMod);
        routineMax.set("OFMAP_INC", oInc);
        routineMax.set("OFMAP_MOD", oMod);
        routineMax.set("IFMAP0_BASE", in0Base);
        routineMax.set("IFMAP1_BASE", in1Base);
        routineMax.set("OFMAP_BASE", oBase);
        routineMax.set("IFMAP_A_PREDICAT_VALUE", inAPred);
        routineMax.set("IFMAP_B_PREDICAT_VALUE", inBPred);
        routineMax.set("RELU_THR", relu);
        routineMax.set("SHIFT_IN_A", shiftA);
        routineMax.set("VACCU_SIZE_OUT", vaccu);
    }

    /**
     * Same parameter list as maxRoutineSet, so positions shift the same way relative to add and
     * sub. The fields are written in a different order but use the same keys.
     */
    private void minRoutineSet(MinTwoVecs16bits routineMin, int inAInc, int inBInc, int oInc, int iMod, int oMod, int loopSize, int in0Base, int in1Base, int oBase, int inAPred, int inBPred, int relu, int shiftA, int shiftB, int dShift, int vaccu)
    {
        routineMin.set("IFMAP0_BASE", in0Base);
        routineMin.set("IFMAP1_BASE", in1Base);
        routineMin.set("OFMAP_BASE", oBase);
        routineMin.set("IFMAPA_INC", inAInc);
        routineMin.set("IFMAPB_INC", inBInc);
        routineMin.set("OFMAP_INC", oInc);
        routineMin.set("IFMAP_MOD", iMod);
        routineMin.set("OFMAP_MOD", oMod);
        routineMin.set("LOOP_SIZE", loopSize);
        routineMin.set("IFMAP_A_PREDICAT_VALUE", inAPred);
        routineMin.set("IFMAP_B_PREDICAT_VALUE", inBPred);
        routineMin.set("SHIFT_IN_A", shiftA);
        routineMin.set("SHIFT_IN_B", shiftB);
        routineMin.set("DELTA_SHIFT", dShift);
        routineMin.set("RELU_THR", relu);
        routineMin.set("VACCU_SIZE_OUT", vaccu);
    }

    /**
     * Writes the input base, the output base, the loop size, the threshold and both increments
     * onto IOUThrValueObb.
     */
    private void iouRoutineSet(IOUThrValueObb routineIou, int inBase, int oBase, int loopsize, int iou, int inInc, int outInc)
    {
        routineIou.set("IN_VEC_IOU_BASE", inBase);
        routineIou.set("OUT_SCALAR_IOU_CONDITION_BASE", oBase);
        routineIou.set("LOOP_SIZE", loopsize);
        routineIou.set("THR_IOU", iou);
        routineIou.set("INC_IN", inInc);
        routineIou.set("INC_OUT", outInc);
    }

    /**
     * The parameter order differs from the key order: ifmapSize is fourth, nodeType ninth,
     * shiftVal tenth and vectorSize last. Every call here passes nodeType 1, shift value 0 and
     * vectorSize loopSize. IFMAP_SIZE 1 marks a scalar input shifted across the whole vector.
     */
    private void vecAndScalerSet(VecAndScalarShiftNew routineVec, int inBase, int shiftBase, int oBase, int ifmapSize, int inFmapInc, int inShiftInc, int oInc, int nodeType, int shiftVal, int vectorSize)
    {
        routineVec.set("IFMAP_BASE", inBase);
        routineVec.set("VECTOR_SHIFT_BASE", shiftBase);
        routineVec.set("OFMAP_BASE", oBase);
        routineVec.set("IFMAP_NODE_TYPE", nodeType);
        routineVec.set("IFMAP_SIZE", ifmapSize);
        routineVec.set("SCALAR_SHIFT_VALUE", shiftVal);
        routineVec.set("INC_IFMAP", inFmapInc);
        routineVec.set("INC_VECTOR_SHIFT", inShiftInc);
        routineVec.set("INC_OUT", oInc);
        routineVec.set("VECTOR_SHIFT_SIZE", vectorSize);
    }

    /**
     * One input and two outputs, with SHIFT_OFFSET as the last argument. Calls here pass 0 or -1.
     */
    private void norm1Set(Norm1Vec routineN1, int inBase0, int oBase0, int oBase1, int loopsize, int inInc, int oInc, int offset)
    {
        routineN1.set("IFMAP0_BASE", inBase0);
        routineN1.set("OFMAP0_BASE", oBase0);
        routineN1.set("OFMAP1_BASE", oBase1);
        routineN1.set("LOOP_SIZE", loopsize);
        routineN1.set("IFMAP_INC", inInc);
        routineN1.set("OFMAP_INC", oInc);
        routineN1.set("SHIFT_OFFSET", offset);
    }

    /**
     * Two inputs and three outputs. Callers here pass the inputs again as the first two outputs,
     * which makes those writes in place.
     */
    private void norm2Set(Norm2Vec routineN2, int inBase0, int inBase1, int oBase0, int oBase1, int oBase2, int loopsize, int inInc, int oInc)
    {
        routineN2.set("IFMAP0_BASE", inBase0);
        routineN2.set("IFMAP1_BASE", inBase1);
        routineN2.set("OFMAP0_BASE", oBase0);
        routineN2.set("OFMAP1_BASE", oBase1);
        routineN2.set("OFMAP2_BASE", oBase2);
        routineN2.set("LOOP_SIZE", loopsize);
        routineN2.set("IFMAP_INC", inInc);
        routineN2.set("OFMAP_INC", oInc);
    }

    /**
     * IFMAP1_SIZE gives the length of the second input. Callers pass loopSize when it is a vector
     * buffer and 1 when it is the const1 scalar.
     */
    private void CalcShiftForSqrtSet(CalcShiftForSqrt routineCalcShift, int in0Base, int in1Base, int o0Base, int o1Base, int loopsize, int inInc, int oInc, int in1size)
    {
        routineCalcShift.set("IFMAP0_BASE", in0Base);
        routineCalcShift.set("IFMAP1_BASE", in1Base);
        routineCalcShift.set("OFMAP0_BASE", o0Base);
        routineCalcShift.set("OFMAP1_BASE", o1Base);
        routineCalcShift.set("LOOP_SIZE", loopsize);
        routineCalcShift.set("IFMAP_INC", inInc);
        routineCalcShift.set("OFMAP_INC", oInc);
        routineCalcShift.set("IFMAP1_SIZE", in1size);
    }

    /**
     * Appends one command that copies an edge slice of ofmap from engine 1's DFM source to engine
     * 2's DFM sink. The copy is passed through a DataManip config whose mask depends on element
     * width. It is called only when loopSize is odd, after the output copy.
     */
    public void getCfgZeroPad(EtensorDescriptor ofmap) {
        int paddingInLastSimd = 16;
        int simdIdx = 0;
        // The padding is counted in bits: 16 times the element size in bytes. Example: 8-bit
        // elements give 16 and 16-bit elements give 32.
        paddingInLastSimd = paddingInLastSimd * (ofmap.getMant().getBits()>>3);

        IEngines sdmaEngInput;
        IEngines sdmaEngOutput;
        // These are the same engines used for the targetY source and the output sink. This command
        // is appended after both, so it reconfigures them only once those steps are queued.
        sdmaEngInput = getEng(1);
        sdmaEngOutput = getEng(2);

        Command commandPost = new Command();
        CpDfm routineCp = new CpDfm();
        Shape AguSrcOffset = new Shape(ofmap.getMant().getShape().getDimSizesArray());
        // The slice is taken on dimension 0 starting at its last index, with the remaining
        // arguments 1 and 1. For a dimension of size 7 the start index is 6.
        TensorDescriptor slice = ofmap.getMant().getSlice(simdIdx, AguSrcOffset.getDimSizes(simdIdx) - 1, 1, 1);
        // Both bases come from getDfmAddr, so the CpDfm routine moves data between the two
        // engines' DFM windows. LOOP_SIZE equals the slice's total element count.
        routineCp.set("INPUT_BASE", getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
        routineCp.set("OUTPUT_BASE", getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK));
        routineCp.set("LOOP_SIZE", slice.getShape().getTotalSize());

        commandPost.add(RoutineAdapter.getConfigList(routineCp));

        AguCopy cpEdgeSrc = new AguCopy(slice, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
        cpEdgeSrc.SetAgu(slice, false);
        commandPost.add(cpEdgeSrc.setGetConfigListParamsAndDefaults(sdmaEngInput));

        // This first config list is taken before any mask is set. The list added after the branch
        // carries dataManipSrc with the chosen mask.
        DataManip dataManipSrc = new DataManip(slice);
        commandPost.add(dataManipSrc.setGetConfigListParams(sdmaEngInput));

        // a shift by 32 or more would wrap around, so a full-word padding clears the mask explicitly
        if (paddingInLastSimd < 32){
            // Example: a padding of 16 gives 0xffffffff >>> 16 = 0x0000ffff. A padding of 32 takes
            // the else branch and sets 0.
            dataManipSrc.setDataManipMask(0xffffffff >>> paddingInLastSimd);
        } else {
            dataManipSrc.setDataManipMask(0x00000000);
        }
        commandPost.add(dataManipSrc.setGetConfigListParams(sdmaEngInput));

        // The sink AGU for the same slice, on engine 2, so the copied edge lands back in ofmap's
        // layout.
        AguCopy cpEdgeSnk = new AguCopy(slice, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
        cpEdgeSnk.SetAgu(slice, false);

        commandPost.add(cpEdgeSnk.setGetConfigListParamsAndDefaults(sdmaEngOutput));

        // Added after the output Command, so in the final list it follows the IOU routine and its
        // sink copy.
        addNewCommand(commandPost);
    }
}
