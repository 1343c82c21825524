/*
 * Configures a subtract-then-multiply step on a float tensor by filling one LNNorm routine and two
 * SDMA copies into a single Command. The routine reads the input and writes the output through the
 * stream addresses of two SDMA engines. It reads the subtract operand and the multiply factor,
 * with its exponent, directly from DSPA addresses. The copies are then set up on the same two
 * engines to feed and drain those streams. The command is registered before the final
 * configuration list is returned.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.SubAndMulFloatTdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.LNNorm;
import routine.sdspV1.sdma.AguCopy;

public class SubAndMulFloatEtd extends EtdBox {

    public SubAndMulFloatEtd(SubAndMulFloatTdb tdb) {
        super(tdb);
    }

    @Override
    public EtdConfigSet getConfiguration() {
        final var ifmap = (EtensorDescriptor) getPortData(SubAndMulFloatTdb.inputPort);
        final var mu = (EtensorDescriptor) getPortData(SubAndMulFloatTdb.subArgumentPort);
        final var normFactor = (EtensorDescriptor) getPortData(SubAndMulFloatTdb.mulArgumentPort);
        final var ofmap = (EtensorDescriptor) getPortData(SubAndMulFloatTdb.outputPort);
        final var addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        var sign = ifmap.getMant().getUnsigned(); // true if the input is unsigned
        int mul0NodeType = 12;
        int mul1NodeType = 11;
        int quantModeType = 1;
        int expOut = getParamData(SubAndMulFloatTdb.outputExpParam).getInt(); // exp_out
        int expIn = getParamData(SubAndMulFloatTdb.inputExpParam).getInt(); // exp_x
        int promoteShiftValue = sign ? 15 : 16; // u16 : i16
        setEtdName("SubAndMulFloatTdb");
        // Layer Norm (Sub + Mul)
        final var routine1 = new LNNorm();
        // Engine 1 carries the input and engine 0 the output; the same objects are reused for the
        // copies below, so both stream ends meet.
        final IEngines sdmaEngInput = getEng(1);
        final IEngines sdmaEngOutput = getEng(0);
        final Command command = new Command();
        // The loop runs twice the element count while the predicate keeps the real count, e.g. 64
        // elements give LOOP_SIZE 128 and IFMAP_PREDICATE 64.
        routine1.set("LOOP_SIZE", ifmap.getMant().getShape().getTotalSize() * 2);
        routine1.set("IFMAP_PREDICATE", ifmap.getMant().getShape().getTotalSize());
        // Input and output addresses are SDMA stream ends, not buffers, so the routine depends on
        // dfmCpIfmap and dfmCpOfmap being configured on these engines.
        routine1.set("IFMAP_BASE", getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
        routine1.set("OFMAP_BASE", getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK));
        // mu and normFactor are not streamed; their mantissas, and the factor's exponent, are read
        // from the DSPA address space.
        routine1.set("MU_BASE", addrManagerSdspa.getAddr(mu.getMant()));
        routine1.set("NORM_FACTOR_BASE", addrManagerSdspa.getAddr(normFactor.getMant()));
        routine1.set("NORM_FACTOR_EXP_BASE", addrManagerSdspa.getAddr(normFactor.getExp()));
        routine1.set("MUL0_MODE_TYPE", mul0NodeType);
        routine1.set("MUL1_MODE_TYPE", mul1NodeType);
        routine1.set("QUANT_MODE_TYPE", quantModeType);
        routine1.set("OUT_EXP", expOut);
        // The input exponent is passed raised by two, e.g. expIn 3 is sent as 5.
        routine1.set("IFMAP_EXP", expIn+2);
        // The X dimension is taken from the whole size of mu, not from the input shape.
        routine1.set("X_DIM_SIZE", mu.getMant().getShape().getTotalSize());
        routine1.set("IFMAP_MODE_TYPE", ifmap.getMant().getModeType());
        routine1.set("PROMOTE_SHIFT", promoteShiftValue);
        command.add(RoutineAdapter.getConfigList(routine1));
        // ifmap Copy
        // batch,z,xy -> batch,xy,z
        final var ifmapMant = ifmap.getMant().permute(Arrays.asList(0, 2, 1));
        final var dfmCpIfmap = new AguCopy(ifmapMant, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
        // The permuted view is used both to build the copy and to set its AGU, and its memory base
        // is resolved from the same view.
        dfmCpIfmap.SetAgu(ifmapMant, false);
        dfmCpIfmap.setBaseGlobalRef(getFlnMemOptInfoBase(ifmapMant));
        command.add(dfmCpIfmap.setGetConfigListParamsAndDefaults(sdmaEngInput));
        // ofmap Copy
        List<Integer> dimSizesOfmap = new ArrayList<>();
        final var ofmapMant = ofmap.getMant().permute(Arrays.asList(0, 2, 1));
        dimSizesOfmap.addAll(ofmapMant.getShape().getDimSizes());
        final var dfmCpOfmap = new AguCopy(ofmapMant, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
        dfmCpOfmap.SetAgu(ofmapMant, false);
        dfmCpOfmap.setBaseGlobalRef(getFlnMemOptInfoBase(ofmapMant));
        command.add(dfmCpOfmap.setGetConfigListParamsAndDefaults(sdmaEngOutput));
        // Add
        addNewCommand(command);
        return getFinalEtdConfigList();
    }
}
