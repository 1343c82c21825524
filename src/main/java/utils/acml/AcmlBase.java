package utils.acml;

import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One routine's identity (name and engine) and its fixed argument table. An argument's id is its
 * 0-based position in the table; {@link #set} records a value for it.
 */
public class AcmlBase {
    private final String name;
    private final sdspType engineType;
    private final Map<String, Integer> argIds = new LinkedHashMap<>();
    private final Map<String, Tuple2<Integer, Integer>> args = new LinkedHashMap<>();

    public AcmlBase(String name, sdspType engineType, String... argNames) {
        this.name = name;
        this.engineType = engineType;
        for (String arg : argNames) {
            argIds.putIfAbsent(arg, argIds.size());
        }
    }

    /** The registered routine name. */
    public String getName() {
        return name;
    }

    public sdspType getEngineType() {
        return engineType;
    }

    /** Name to (argument id, value) for every argument set so far, in first-set order. */
    public Map<String, Tuple2<Integer, Integer>> getArgsMap() {
        return new LinkedHashMap<>(args);
    }

    /** Records the value of a declared argument; a later value replaces an earlier one in place. */
    public void set(String name, int value) {
        Integer id = argIds.get(name);
        if (id == null) {
            TestOptions.getInstance().assertion(false,
                    "ERROR AcmlFunc 3:" + getClass().getSimpleName() + "." + name + ": Not found!!!");
            return;
        }
        args.put(name, new Tuple2<>(id, value));
    }
}
