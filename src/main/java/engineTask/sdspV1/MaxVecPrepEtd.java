/*
 * Configures a two-phase routine over max-index vectors and adds one command per phase, phase 0
 * first. Phase 0 gives MaxVecPrep16BitP0 the DSPA addresses of the element, class and vector index
 * inputs and of the class-index and score-index outputs. Phase 1 gives MaxVecPrep16BitP1 the same
 * three index inputs as pointers, plus the coordinate and SQR outputs. It also passes the DFM
 * source addresses of two SDMA engines, then configures engine 0 to stream coordinates and engine
 * 1 to stream SQR values. Each phase reads its tensors from the box ports on its own.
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
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.MaxVecPrepTdb;

import java.util.ArrayList;
import java.util.List;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.MaxVecPrep16BitP0;
import routine.sdspV1.api.sdspa.MaxVecPrep16BitP1;
import routine.sdspV1.sdma.AguCopy;

public class MaxVecPrepEtd extends EtdBox {

    // ==========================================
    // Constructor
    // ==========================================
    public MaxVecPrepEtd(MaxVecPrepTdb maxVecPrepTdb) {
        super(maxVecPrepTdb);
    }

    private final int argId0 = 0;

    // ==========================================
    // Methods
    // ==========================================

    /**
     * Triggers the calculation of the configuration and returns the resulting config set.
     */

    public EtdConfigSet getConfiguration() {

        // Commands enter the config set in call order, so the phase 0 command comes before the
        // phase 1 command.
        calcMaxVecPrepConfiguration0();
        calcMaxVecPrepConfiguration1();

        return getFinalEtdConfigList();

    }

    /**
     * Calculate MaxVecPrep configuration using the ConfigList class method.
     */

    private void calcMaxVecPrepConfiguration0() {
        EtensorDescriptor inMaxElementIndex   = (EtensorDescriptor) getPortData(MaxVecPrepTdb.inMaxElementIndexPort);
        EtensorDescriptor inMaxClassIndex     = (EtensorDescriptor) getPortData(MaxVecPrepTdb.inMaxClassIndexPort);
        EtensorDescriptor inMaxVectorIndex    = (EtensorDescriptor) getPortData(MaxVecPrepTdb.inMaxVectorIndexPort);
        EtensorDescriptor outMaxClassIndex    = (EtensorDescriptor) getPortData(MaxVecPrepTdb.outMaxClassIndexPort);
        EtensorDescriptor outScoresIndex      = (EtensorDescriptor) getPortData(MaxVecPrepTdb.outScoresIndicesPort);

        // Every port address below is the tensor's first element, {0, 0}, looked up in the DSPA
        // address space.
        AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

        setEtdName("calcMaxVecPrepConfigurationTdb");
        MaxVecPrep16BitP0 maxVecPrepP0 = new MaxVecPrep16BitP0();
        Command command     = new Command();

        maxVecPrepP0.set("IN_MAX_INDX0_VEC_BASE",    addrManager.getAddr(inMaxVectorIndex.getMant(),    new int[]{0, 0}));
        maxVecPrepP0.set("IN_ELEMENT_INDX_BASE",     addrManager.getAddr(inMaxElementIndex.getMant(),   new int[]{0, 0}));
        maxVecPrepP0.set("IN_CLASS_INDX0_BASE",      addrManager.getAddr(inMaxClassIndex.getMant(),     new int[]{0, 0}));
        maxVecPrepP0.set("OUT_MAX_CLASS_INDX_BASE",  addrManager.getAddr(outMaxClassIndex.getMant(),    new int[]{0, 0}));
        // This base is a fixed constant rather than an address taken from a port tensor.
        maxVecPrepP0.set("WRITE_TO_ARGUMENT_BASE",   0xff00);
        maxVecPrepP0.set("OUT_LOGIC_INDX_BASE",      addrManager.getAddr(outScoresIndex.getMant(),      new int[]{0, 0}));

        // This phase holds only the routine's config list and configures no SDMA engine.
        command.add(RoutineAdapter.getConfigList(maxVecPrepP0));

        addNewCommand(command);
    }

    private void calcMaxVecPrepConfiguration1() {
        EtensorDescriptor inMaxElementIndex   = (EtensorDescriptor) getPortData(MaxVecPrepTdb.inMaxElementIndexPort);
        EtensorDescriptor inMaxClassIndex     = (EtensorDescriptor) getPortData(MaxVecPrepTdb.inMaxClassIndexPort);
        EtensorDescriptor inSQR               = (EtensorDescriptor) getPortData(MaxVecPrepTdb.inSQRPort);
        EtensorDescriptor inMaxVectorIndex    = (EtensorDescriptor) getPortData(MaxVecPrepTdb.inMaxVectorIndexPort);
        EtensorDescriptor inCordinate         = (EtensorDescriptor) getPortData(MaxVecPrepTdb.inCordinatePort);
        EtensorDescriptor outMaxCordinate     = (EtensorDescriptor) getPortData(MaxVecPrepTdb.outMaxCordinatePort);
        EtensorDescriptor outMaxSQR           = (EtensorDescriptor) getPortData(MaxVecPrepTdb.outMaxSQRPort);

        AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

        setEtdName("calcMaxVecPrepConfigurationTdb");
        MaxVecPrep16BitP1 maxVecPrepP1 = new MaxVecPrep16BitP1();
        // Engine 0 streams coordinates and engine 1 streams SQR values. Their DFM source addresses
        // become the routine's two offset bases below.
        IEngines dfmSrcEngInCord = this.getEng(0);
        IEngines dfmSrcEngSqr = this.getEng(1);
        Command command     = new Command();

        maxVecPrepP1.set("IN_MAX_INDX0_VEC_PTR",             addrManager.getAddr(inMaxVectorIndex.getMant(), new int[]{0, 0}));
        maxVecPrepP1.set("IN_ELEMENT_INDX_PTR",              addrManager.getAddr(inMaxElementIndex.getMant(), new int[]{0, 0}));
        maxVecPrepP1.set("IN_CLASS_INDX0_PTR",               addrManager.getAddr(inMaxClassIndex.getMant(), new int[]{0, 0}));
        maxVecPrepP1.set("MAX_ELEMENT_OFFSET_BASE",  this.getDfmAddr(dfmSrcEngInCord, EngCapabilities.CopyType.DFM_SRC));
        maxVecPrepP1.set("MAX_SQR_OFFSET_BASE",      this.getDfmAddr(dfmSrcEngSqr, EngCapabilities.CopyType.DFM_SRC));
        maxVecPrepP1.set("OUT_MAX_CORDINATE_VEC_PTR",        addrManager.getAddr(outMaxCordinate.getMant(), new int[]{0, 0}));
        maxVecPrepP1.set("OUT_SQR_PTR",              addrManager.getAddr(outMaxSQR.getMant(), new int[]{0, 0}));
        // The output coordinate step is the memory increment of dimension 1 of the output
        // mantissa, and the cast needs that entry to be an Integer.
        int outCordInc = (Integer) outMaxCordinate.mant.meminc.get(1);
        maxVecPrepP1.set("OUT_CODINATE_INC",                 outCordInc);

        AguCopy dfmCpSrcInScore = new AguCopy(inCordinate.getMant(), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
        // SetAgu first fills the AGU from the tensor. The calls after it give dimension 0 the
        // tensor's dimension-1 increment and set lengths 4, 0 and 0 for dimensions 0 to 2.
        dfmCpSrcInScore.SetAgu(inCordinate.getMant());
        dfmCpSrcInScore.setAguIncDimIdx((Integer) inCordinate.getMant().getMeminc().get(1), 0);
        dfmCpSrcInScore.setAguLengthDimIdx(4, 0);
        dfmCpSrcInScore.setAguLengthDimIdx(0, 1);
        dfmCpSrcInScore.setAguLengthDimIdx(0, 2);
        // The engine's list is passed back through RoutineAdapter together with a single
        // name/value pair setting SRC_ND_AGU_OFST_1 to 0, and the returned list replaces it.
        ConfigList cfgList = dfmCpSrcInScore.setGetConfigListParamsAndDefaults(dfmSrcEngInCord);
        List<Tuple2<String, Integer>> argMap = new ArrayList<>();
        argMap.add(new Tuple2<>("SRC_ND_AGU_OFST_1", 0));
        cfgList = RoutineAdapter.getConfigList(cfgList, argMap);
        command.add(cfgList);

        AguCopy dfmCpSrcSqr = new AguCopy(inSQR.getMant(), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
        dfmCpSrcSqr.SetAgu(inSQR.getMant());
        // Unlike the coordinate copy, dimension 0 keeps the increment set by SetAgu and has length
        // 1 rather than 4.
        dfmCpSrcSqr.setAguLengthDimIdx(1, 0);
        dfmCpSrcSqr.setAguLengthDimIdx(0, 1);
        dfmCpSrcSqr.setAguLengthDimIdx(0, 2);
        ConfigList cfgListSqr = dfmCpSrcSqr.setGetConfigListParamsAndDefaults(dfmSrcEngSqr);
        List<Tuple2<String, Integer>> argMapSqr = new ArrayList<>();
        // This is the same single pair used for the coordinate engine, applied to the SQR engine's
        // list.
        argMapSqr.add( new Tuple2<>("SRC_ND_AGU_OFST_1", 0));
        cfgListSqr = RoutineAdapter.getConfigList(cfgListSqr, argMapSqr);
        command.add(cfgListSqr);

        // The routine list is added after both SDMA lists, so this command holds coordinate, SQR,
        // then routine configuration.
        command.add(RoutineAdapter.getConfigList(maxVecPrepP1));

        addNewCommand(command);
    }
}
