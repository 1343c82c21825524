package engineTask;

import static dsp.common.enums.MemBankNames.L1_SDSPA;
import static dsp.common.enums.MemBankNames.L2;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.Config;
import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities.CopyType;
import controlResources.common.IEngines;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.ArgMaxTdb;
import dsp.etdmodel.boxes.BestElementTdb;
import dsp.etdmodel.boxes.FindMaxVectorTdb;
import dsp.etdmodel.boxes.NumOfScoresAboveThrTdb;
import dsp.etdmodel.boxes.ReduceSumTdb;
import dsp.etdmodel.boxes.ThrIOUValueTdb;
import dsp.etdmodel.general.TdBox;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import lynxWorkInProcess.WorkInProcess;

import routine.acml.AcmlSdsp;

import services.graph.basic.Node;

/** Test helper: the chip under test, tensors and boxes as a caller builds them, look-ups in a configuration. */
public final class Boxes {

    private Boxes() {
    }

    // ---------------------------------------------------------------- chip and runs

    /** Selects chip and starts with empty routine libraries. */
    public static void chip(HwDescSystems chip) {
        HwDescApi.getInstance().setCrSystem(chip);
        AcmlSdsp.init();
    }

    /** After a test: no hybrid engines, no optimised-memory tensors, chip back to UNDEFINED. */
    public static void reset() {
        WorkInProcess.lynxHybridEngines = false;
        EtdBox.getOptMemOptList().clear();
        chip(HwDescSystems.UNDEFINED);
    }

    /** The configuration of box converted by the sdspV1 (CARACAL, TIGER) drivers. */
    public static EtdConfigSet runV1(Node box) {
        return ((EtdBox<?>) engineTask.sdspV1.Tdb2Etd.calc(box)).getConfiguration();
    }

    /** The configuration of box converted by the sdspV2 (LYNX) drivers. */
    public static EtdConfigSet runV2(Node box) {
        return ((EtdBox<?>) engineTask.sdspV2.Tdb2Etd.calc(box)).getConfiguration();
    }

    /**
     * Converts box twice with run; fails unless both give the same configuration and the box's
     * ports (shapes and increments) stay as the caller built them. Gives the first configuration.
     */
    public static EtdConfigSet twice(Node box, Function<Node, EtdConfigSet> run) {
        Function<Node, String> ports = b -> b.getPortData().values().stream()
                .map(p -> p.getMant().getShape().getDimSizes() + " " + p.getMant().getMeminc())
                .collect(Collectors.joining(", "));
        String before = ports.apply(box);
        EtdConfigSet set = run.apply(box);
        assertEquals(before, ports.apply(box));
        assertEquals(configs(set).toString(), configs(run.apply(box)).toString());
        return set;
    }

    /** Fails unless every named routine is registered for SDSPA. */
    public static void registered(String... names) {
        for (String name : names) {
            assertTrue(AcmlSdsp.getSdspA().isExist(name), name + " not registered");
        }
    }

    // ---------------------------------------------------------------- tensors and boxes

    /** A dense tensor (dim 0 innermost) of the given bits at base in bank; SIMD on dim 0. */
    public static TensorDescriptor tensor(MemBankNames bank, int base, int bits, boolean unsigned, int... dims) {
        Shape shape = new Shape(dims);
        return new TensorDescriptor(shape, shape.getDimDistances(), bits, 256 / bits, 0, bank, null, base,
                unsigned);
    }

    public static EtensorDescriptor port(MemBankNames bank, int base, int bits, boolean unsigned, int... dims) {
        return new EtensorDescriptor(tensor(bank, base, bits, unsigned, dims));
    }

    public static EtensorDescriptor port(MemBankNames bank, int base, int bits, int... dims) {
        return port(bank, base, bits, false, dims);
    }

    public static <T extends TdBox> T dynamic(T box) {
        box.setDynamicFlag(true);
        return box;
    }

    /** Scores of n boxes in SDSPA, threshold 5. */
    public static NumOfScoresAboveThrTdb scores(int n) {
        NumOfScoresAboveThrTdb box = new NumOfScoresAboveThrTdb("scores" + n);
        box.setInPort(NumOfScoresAboveThrTdb.inScoresPort, port(L1_SDSPA, 100, 16, n));
        box.setOutPortData(NumOfScoresAboveThrTdb.outScoresPort, port(L1_SDSPA, 200, 16, n));
        box.setOutPortData(NumOfScoresAboveThrTdb.outNofScoresAboveThrPort, port(L1_SDSPA, 300, 16, 1));
        box.setParamData("inScoreThr", 5);
        return box;
    }

    /** Best of 10 max vectors (32 wide) in SDSPA. */
    public static BestElementTdb bestElement(String unitType) {
        BestElementTdb box = new BestElementTdb("be");
        box.setInPort(BestElementTdb.inMaxVectorPort, port(L1_SDSPA, 1000, 16, 32, 10));
        box.setInPort(FindMaxVectorTdb.inClassIndxPort, port(L1_SDSPA, 50, 16, 1));
        box.setOutPortData(BestElementTdb.outMaxScoresPort, port(L1_SDSPA, 800, 16, 10));
        box.setOutPortData(BestElementTdb.outMaxElementIndexPort, port(L1_SDSPA, 900, 16, 10));
        box.setParamData("unitType", unitType);
        return box;
    }

    /** IOU threshold 45 over the given number of boxes in L2. */
    public static ThrIOUValueTdb iou(int boxes) {
        ThrIOUValueTdb box = new ThrIOUValueTdb("iou");
        box.setInPort(ThrIOUValueTdb.inSqrPort, port(L2, 1000, 16, boxes));
        box.setInPort(ThrIOUValueTdb.heightIntersPort, port(L2, 2000, 16, boxes));
        box.setInPort(ThrIOUValueTdb.lengthIntersPort, port(L2, 3000, 16, boxes));
        box.setInPort(ThrIOUValueTdb.inMaxScoreSqrPort, port(L1_SDSPA, 70, 16, 1, 1));
        box.setOutPortData(ThrIOUValueTdb.outIOUCondPort, port(L1_SDSPA, 900, 8, (boxes + 1) / 2, 2));
        box.setParamData("ThrIOU", 45);
        return box;
    }

    /** ReduceSum (SIMD index 1 of logic size 96, exponent out 4, norm factor 7). */
    public static ReduceSumTdb reduceSum(String func, String dims, EtensorDescriptor in, EtensorDescriptor out) {
        ReduceSumTdb b = new ReduceSumTdb("rs");
        b.setInPort("input0", in);
        b.setOutPortData("output0", out);
        b.setParamData(ReduceSumTdb.funcName, func);
        b.setParamData(ReduceSumTdb.dimsList, dims);
        b.setParamData(ReduceSumTdb.expIn, 0);
        b.setParamData(ReduceSumTdb.expOut, 4);
        b.setParamData(ReduceSumTdb.expNF, 0);
        b.setParamData(ReduceSumTdb.normFactor, 7);
        b.setParamData(ReduceSumTdb.nofElementsSum, 128);
        b.setParamData(ReduceSumTdb.nofVectorsSum, 4);
        b.setParamData("simdInIdx", 1);
        b.setParamData("simdInLogicSize", 96);
        return b;
    }

    public static ArgMaxTdb argMax(EtensorDescriptor in, EtensorDescriptor out, int simdOut, int logic) {
        ArgMaxTdb box = new ArgMaxTdb("am");
        box.setInPort("input0", in);
        box.setOutPortData("output0", out);
        box.setParamData("simdInIdx", 0);
        box.setParamData("simdOutPhySize", simdOut);
        box.setParamData("simdInLogicSize", logic);
        return box;
    }

    // ---------------------------------------------------------------- addresses

    /** The DFM window of engine e. */
    public static int dfm(IEngines e, CopyType type) {
        return HwDescApi.getInstance().getAddrManagerApi().getDfmAddr(e, type);
    }

    /** The DFM window of allocation slot i. */
    public static int dfm(int slot, CopyType type) {
        return dfm(EtdBox.getEng(slot), type);
    }

    /** sdspV1 SDMA (COPY view) address of a word address in bank. */
    public static int copyAddrV1(MemBankNames bank, int base) {
        return AddrSpaceApi.getCopyMemBankStartAddr(bank) + base;
    }

    /** LYNX SDMA address of a word address in bank: the copy engines address bytes. */
    public static int copyAddrV2(MemBankNames bank, int base) {
        return AddrSpaceApi.getCopyMemBankStartAddr(bank) + (base << 2);
    }

    // ---------------------------------------------------------------- configuration look-ups

    /** Every config of every engine list of every command, in order. */
    public static List<Config> configs(EtdConfigSet set) {
        List<Config> all = new ArrayList<>();
        for (ConfigList list : lists(set)) {
            all.addAll(list.getCfgList());
        }
        return all;
    }

    public static List<ConfigList> lists(EtdConfigSet set) {
        List<ConfigList> all = new ArrayList<>();
        set.getCommands().forEach(c -> all.addAll(c.getEngCfgList()));
        return all;
    }

    /** The engine list that runs the named routine; fails when no list does. */
    public static ConfigList routine(EtdConfigSet set, String name) {
        return lists(set).stream().filter(l -> name.equals(l.getRoutineName())).findFirst()
                .orElseThrow(() -> new AssertionError("no routine " + name));
    }

    /** Every list that runs the named routine, in command order. */
    public static List<ConfigList> routines(EtdConfigSet set, String name) {
        return lists(set).stream().filter(l -> name.equals(l.getRoutineName())).collect(Collectors.toList());
    }

    /** The lists of the commands allocated to slot's engine, in order. */
    public static List<ConfigList> engLists(List<Command> commands, int slot) {
        return commands.stream().flatMap(c -> c.getEngCfgList().stream())
                .filter(l -> l.getEngAlloc() == EtdBox.getEng(slot)).collect(Collectors.toList());
    }

    public static List<ConfigList> engLists(EtdConfigSet set, int slot) {
        return engLists(set.getCommands(), slot);
    }

    /** The nth AGU pattern (a list with repeat registers) run by slot's engine; fails when there is none. */
    public static ConfigList copy(EtdConfigSet set, int slot, int nth) {
        return engLists(set, slot).stream()
                .filter(l -> l.getCfgList().stream().anyMatch(c -> c.addrStr.endsWith("_ND_AGU_RPT_1"))).skip(nth)
                .findFirst().orElseThrow(() -> new AssertionError("no copy " + nth + " on slot " + slot));
    }

    public static ConfigList copy(EtdConfigSet set, int slot) {
        return copy(set, slot, 0);
    }

    /** The only config of the command's list-th engine list; fails unless there is exactly one. */
    public static Config single(Command command, int list) {
        List<Config> cfgs = command.getEngCfgList().get(list).getCfgList();
        assertEquals(1, cfgs.size());
        return cfgs.get(0);
    }

    /** The value of the first config named addrStr in the list; fails when there is none. */
    public static int value(ConfigList list, String addrStr) {
        return list.getCfgList().stream().filter(c -> addrStr.equals(c.addrStr)).findFirst()
                .orElseThrow(() -> new AssertionError("no config " + addrStr)).value;
    }

    /** The value of the last config named addrStr in the list (a later write wins); fails when there is none. */
    public static int last(ConfigList list, String addrStr) {
        return list.getCfgList().stream().filter(c -> addrStr.equals(c.addrStr)).reduce((x, y) -> y)
                .orElseThrow(() -> new AssertionError("no config " + addrStr)).value;
    }

    public static int last(List<Integer> values) {
        return values.get(values.size() - 1);
    }

    /** The values of all configs named addrStr over the whole configuration, in order. */
    public static List<Integer> values(EtdConfigSet set, String addrStr) {
        List<Integer> found = new ArrayList<>();
        configs(set).stream().filter(c -> addrStr.equals(c.addrStr)).forEach(c -> found.add(c.value));
        return found;
    }

    /** Values of reg in the lists of the commands allocated to engine e, in order. */
    public static List<Integer> sdma(List<Command> commands, IEngines e, String reg) {
        return commands.stream().flatMap(c -> c.getEngCfgList().stream()).filter(l -> l.getEngAlloc() == e)
                .flatMap(l -> l.getCfgList().stream()).filter(c -> reg.equals(c.addrStr)).map(c -> c.value)
                .collect(Collectors.toList());
    }

    /** Values of reg in the lists allocated to slot's engine, in order. */
    public static List<Integer> sdma(List<Command> commands, int slot, String reg) {
        return sdma(commands, EtdBox.getEng(slot), reg);
    }

    public static List<Integer> sdma(EtdConfigSet set, int slot, String reg) {
        return sdma(set.getCommands(), slot, reg);
    }

    public static List<Integer> sdma(EtdConfigSet set, IEngines e, String reg) {
        return sdma(set.getCommands(), e, reg);
    }
}
