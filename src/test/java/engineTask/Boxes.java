package engineTask;

import cfgModel.Config;
import cfgModel.ConfigList;
import cfgModel.EtdConfigSet;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.enums.MemBankNames;

import java.util.ArrayList;
import java.util.List;

/** Test helper: dense tensors as a caller builds them, and look-ups in a box's configuration. */
public final class Boxes {

    private Boxes() {
    }

    /** A dense tensor (dim 0 innermost) of the given bits at base in bank; SIMD on dim 0. */
    public static TensorDescriptor tensor(MemBankNames bank, int base, int bits, boolean unsigned, int... dims) {
        Shape shape = new Shape(dims);
        return new TensorDescriptor(shape, shape.getDimDistances(), bits, 256 / bits, 0, bank, null, base,
                unsigned);
    }

    public static EtensorDescriptor port(MemBankNames bank, int base, int bits, int... dims) {
        return new EtensorDescriptor(tensor(bank, base, bits, false, dims));
    }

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

    /** The value of the first config named addrStr in the list; fails when there is none. */
    public static int value(ConfigList list, String addrStr) {
        return list.getCfgList().stream().filter(c -> addrStr.equals(c.addrStr)).findFirst()
                .orElseThrow(() -> new AssertionError("no config " + addrStr)).value;
    }

    /** The values of all configs named addrStr over the whole configuration, in order. */
    public static List<Integer> values(EtdConfigSet set, String addrStr) {
        List<Integer> found = new ArrayList<>();
        configs(set).stream().filter(c -> addrStr.equals(c.addrStr)).forEach(c -> found.add(c.value));
        return found;
    }
}
