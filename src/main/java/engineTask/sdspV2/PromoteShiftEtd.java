/*
 * Configures PromoteShiftDriver, which reads one input tensor and writes the output through two
 * ports one element apart along a chosen dimension, with that dimension's stride doubled. When the
 * input mantissa lives in the L2 bank, the input is read from a DFM address fed by SDMA engine 1.
 * Two AguCopy configs are then added after the driver config: a source copy from the input's
 * global base and a sink into the DFM address. Shift flag and exponent delta come from task
 * parameters, and one Command is emitted.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.EnginesCommon;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import drivers.sdspV2.sdspa.PromoteShiftDriver;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.PromoteShiftTdb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV2.sdma.AguCopy;

public class PromoteShiftEtd extends EtdBox {

    /**
     * Fixed once in the constructor from the tdb input port's bank; getConfiguration does not
     * re-check the bank.
     */
    private final boolean dfmInMode;

    // Ctor
    public PromoteShiftEtd(PromoteShiftTdb tdb) {
        super(tdb);
        this.dfmInMode = ((EtensorDescriptor)tdb.getPortData(PromoteShiftTdb.inPort)).getMant().getMemBankName().equals(MemBankNames.L2);
    }

    public EtdConfigSet getConfiguration() {
        EtensorDescriptor ifmapPort = (EtensorDescriptor) getPortData(PromoteShiftTdb.inPort);
        EtensorDescriptor ofmapPort = (EtensorDescriptor) getPortData(PromoteShiftTdb.outPort);

        TensorDescriptor ifmapMant = ifmapPort.getMant();
        TensorDescriptor ofmapMant = ofmapPort.getMant();

        // 1-based: it is always used as doubleDimIdx-1, so a value of 1 selects index 0, and it
        // must lie between 1 and the number of dimensions.
        int doubleDimIdx = getParamData(PromoteShiftTdb.doubleDimIdx).getInt();

        AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

        boolean shiftFlag = getParamData(PromoteShiftTdb.shiftFlag).getBoolean();
        Integer deltaExp = getParamData(PromoteShiftTdb.deltaExp).getInt();
        setEtdName("PromoteShift");

        Command command = new Command();
        PromoteShiftDriver driver = new PromoteShiftDriver();
        Map<String, Integer> memParams = new LinkedHashMap<>();

        // Stays UNDEFINED unless the input is in L2, and it is only read inside the dfmInMode
        // branches.
        IEngines sdmaEngInput = EnginesCommon.UNDEFINED;
        int ifmapbase;
        if (dfmInMode) {
            sdmaEngInput = getEng(1);
            ifmapbase = getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC);
        } else {
            ifmapbase = addrManager.getAddr(ifmapMant);
        }

        int ifmapNofDim = ifmapMant.getNofDim();
        // ofmapPort1 starts one element after ofmapPort0 along the doubled dimension, so the two
        // ports fill alternate positions.
        List<Integer> ofmap1Offset = Calc.getConstList(ifmapNofDim, 0);
        ofmap1Offset.set(doubleDimIdx-1,1);

        memParams.put("in", ifmapbase);

        memParams.put("ofmapPort0",addrManager.getAddr(ofmapMant));
        memParams.put("ofmapPort1",addrManager.getAddr(ofmapMant,ofmap1Offset));

        setParamData("dfmInMode"   ,    Calc.boolToInt(dfmInMode));
        setParamData("deltaExp"    ,    deltaExp);
        setParamData("shiftFlag"   ,    Calc.boolToInt(shiftFlag));

        // For example, meminc [1,16,256] with doubleDimIdx 1 becomes [2,16,256].
        List<Integer> memInc =  new ArrayList<>(ofmapMant.getMeminc());
        memInc.set(doubleDimIdx-1,memInc.get(doubleDimIdx-1) * 2);

        int ofmapNofDim = ofmapMant.getNofDim();
        // At most three increments are passed; dimensions the output lacks are sent as 0, for
        // example a 2-dim output gets ofmapIncD3 = 0.
        setParamData("ofmapIncD1", memInc.get(0));
        setParamData("ofmapIncD2",   ofmapNofDim > 1 ? memInc.get(1) : 0);
        setParamData("ofmapIncD3",   ofmapNofDim > 2 ? memInc.get(2) : 0);

        command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));

        // Set dfm in sdma
        if (dfmInMode) {
            // The source copy uses the pattern-fixed input descriptor and its global memory base
            // to feed the DFM on engine 1. Its config is added after the driver config in the same
            // Command.
            TensorDescriptor ifmapMantPort = AguCopy.fixDriverPattern(ifmapMant);
            AguCopy dfmCpIfmap = new AguCopy(ifmapMantPort, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
            Integer resGlBase0 = getFlnMemOptInfoBase(ifmapMantPort);
            dfmCpIfmap.setBaseGlobalRef(resGlBase0);
            dfmCpIfmap.SetAgu(ifmapMantPort, false);
            command.add(dfmCpIfmap.setGetConfigListParamsAndDefaults(sdmaEngInput));

            // Create the ifmap snk
            Tuple2<Integer, Integer> resDfmBase0 = getDfmAddrHigLow(ifmapbase);
            AguCopy ifmapSnk = new AguCopy(resDfmBase0.first, resDfmBase0.second, ifmapMantPort.getShape().getTotalSize(), SdmaModuls.AGU_SNK);
            command.add(ifmapSnk.setGetConfigListParamsDfm(sdmaEngInput));
        }

        addNewCommand(command);
        return getFinalEtdConfigList();
    }
}
