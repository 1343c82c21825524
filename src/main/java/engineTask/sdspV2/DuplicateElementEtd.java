/*
 * Configures commands that load an input tensor through the SDMA DFM path and run the
 * DuplicateFirstElement routine on it into the output. getConfiguration handles the mantissa and,
 * when the exponent is a vector and neither exponent is in the VIRTUAL bank, repeats the same
 * steps for the exponent, adding one command per tensor.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.DuplicateElementTdb;

import routine.acml.RoutineAdapter;
import routine.sdspV2.api.sdspa.DuplicateFirstElement;
import routine.sdspV2.sdma.AguCopy;

public class DuplicateElementEtd extends EtdBox {

    /**
     * Whether the exponent is broadcast as a vector and needs its own duplication
     */
    private final boolean vectorExp;

    /**
     * Constructor
     */
    public DuplicateElementEtd(DuplicateElementTdb tdb) {
        super(tdb);

        int vectorExponentIndicator = getParamData(DuplicateElementTdb.vectorExponentIndicator).getInt();
        int simdBroadcastIndicator = getParamData(DuplicateElementTdb.simdBroadcastIndicator).getInt();
        // Fixed at construction: the exponent counts as a vector when the two indicator parameters
        // are equal.
        this.vectorExp = simdBroadcastIndicator == vectorExponentIndicator;
    }

    @Override
    public EtdConfigSet getConfiguration() {

        TensorDescriptor inMant = ((EtensorDescriptor) getPortData(DuplicateElementTdb.inPort)).getMant();
        TensorDescriptor outMant = ((EtensorDescriptor) getPortData(DuplicateElementTdb.outPort)).getMant();
        DuplicateElementConfiguration(inMant, outMant);

        if (vectorExp) {
            TensorDescriptor inExp = ((EtensorDescriptor) getPortData(DuplicateElementTdb.inPort)).getExp();
            TensorDescriptor outExp = ((EtensorDescriptor) getPortData(DuplicateElementTdb.outPort)).getExp();
            // An exponent in the VIRTUAL bank on either side means no exponent command is added.
            if (!inExp.getMemBankName().equals(MemBankNames.VIRTUAL)
                    && !outExp.getMemBankName().equals(MemBankNames.VIRTUAL))
                DuplicateElementConfiguration(inExp, outExp);
        }

        return this.getFinalEtdConfigList();
    }

    private void DuplicateElementConfiguration(TensorDescriptor input, TensorDescriptor output) {

        AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

        IEngines sdmaIfmap = getEng(0);

        //Load routine
        Command command = new Command();
        setEtdName("DuplicateFirstElement");
        DuplicateFirstElement routine = new DuplicateFirstElement();
        // IN_BASE is the engine's DFM source address, the same address the sink copy below
        // targets.
        routine.set("IN_BASE", getDfmAddr(sdmaIfmap, EngCapabilities.CopyType.DFM_SRC));
        routine.set("INOUT_MODE_TYPE", input.getModeType());
        routine.set("OUT_BASE", addrManager.getAddr(output));
        // The loop count is the input element total, e.g. a 4 by 8 input gives 32, the same count
        // the sink copy uses.
        routine.set("LOOP_SIZE", input.getShape().getTotalSize());

        command.add(RoutineAdapter.getConfigList(routine));

        // Copy_1
        Integer inBase = getFlnMemOptInfoBase(input);
        input = AguCopy.fixDriverPattern(input);
        AguCopy dfmCpIfmap = new AguCopy(input, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
        dfmCpIfmap.SetAgu(input);
        dfmCpIfmap.setBaseGlobalRef(inBase);

        command.add(dfmCpIfmap.setGetConfigListParamsAndDefaults(sdmaIfmap));

        // fix dfm addr; divided to high and low addresses
        Tuple2<Integer, Integer> inDfmBase = getDfmAddrHigLow(getDfmAddr(sdmaIfmap, EngCapabilities.CopyType.DFM_SRC));
        AguCopy inSnk = new AguCopy(inDfmBase.first, inDfmBase.second,
                input.getShape().getTotalSize(), SdmaModuls.AGU_SNK);
        command.add(inSnk.setGetConfigListParamsDfm(sdmaIfmap));

        // Routine parameters, DFM source copy and DFM sink are registered together as one command.
        this.addNewCommand(command);
    }
}
