package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The inputs of one getConfig call (operands, params, memory addresses) and the routine's argument
 * table built from them. An argument's id is its 0-based position in the table, so every driver
 * adds its arguments in one fixed order. The input maps are only read.
 */
final class Args {

    private final Map<String, EtensorDescriptor> operands;
    private final Map<String, Integer> params;
    private final Map<String, Integer> mem;
    private final Map<String, Tuple2<Integer, Integer>> table = new LinkedHashMap<>();

    Args(Map<String, EtensorDescriptor> operands, Map<String, Integer> params, Map<String, Integer> mem) {
        this.operands = operands;
        this.params = params;
        this.mem = mem;
    }

    /** Appends one argument; its id is the current table size. */
    Args put(String name, int value) {
        table.put(name, new Tuple2<>(table.size(), value));
        return this;
    }

    /** Appends the memory address under key, 0 when the caller left it out. */
    Args putMem(String name, String key) {
        return put(name, mem(key));
    }

    /** Appends the param under key, 0 when the caller left it out. */
    Args putParam(String name, String key) {
        return put(name, param(key));
    }

    /**
     * The common head of a one-input, one-output stream routine: addresses under "input0" and
     * "output0", the input element count as loop size and both mode types.
     */
    int inOut(TensorDescriptor in, TensorDescriptor out) {
        putMem("INPUT_BASE", "input0");
        putMem("OUTPUT_BASE", "output0");
        put("LOOP_SIZE", total(in));
        put("IFMAP_MODE_TYPE", mode(in));
        put("OFMAP_MODE_TYPE", mode(out));
        return total(in);
    }

    Map<String, Tuple2<Integer, Integer>> table() {
        return table;
    }

    int mem(String key) {
        return value(mem, key, 0);
    }

    int param(String key) {
        return value(params, key, 0);
    }

    int param(String key, int defaultValue) {
        return value(params, key, defaultValue);
    }

    boolean has(String key) {
        return params != null && params.get(key) != null;
    }

    boolean flag(String key) {
        return param(key) != 0;
    }

    /** Mantissa of the first port present among the names, or null. */
    TensorDescriptor mant(String... ports) {
        EtensorDescriptor e = port(ports);
        return e == null ? null : e.getMant();
    }

    /** Exponent of the first port present among the names, or null. */
    TensorDescriptor exp(String... ports) {
        EtensorDescriptor e = port(ports);
        return e == null ? null : e.getExp();
    }

    private EtensorDescriptor port(String... ports) {
        if (operands == null)
            return null;
        for (String p : ports) {
            EtensorDescriptor e = operands.get(p);
            if (e != null)
                return e;
        }
        return null;
    }

    private static int value(Map<String, Integer> m, String key, int defaultValue) {
        Integer v = m == null ? null : m.get(key);
        return v == null ? defaultValue : v;
    }

    // ---- helpers on descriptors; an absent tensor counts as empty ----

    static int total(TensorDescriptor t) {
        return t == null ? 0 : t.getShape().getTotalSize();
    }

    static int mode(TensorDescriptor t) {
        return t == null ? 0 : t.getModeType();
    }

    static boolean unsigned(TensorDescriptor t) {
        return t != null && t.getUnsigned();
    }

    static int bits(TensorDescriptor t) {
        return t == null ? 0 : t.getBits();
    }

    static int dim(TensorDescriptor t, int d) {
        return t == null || d < 0 || d >= t.getNofDim() ? 0 : t.getDimSize(d);
    }

    /** Memory increment of dimension d, 0 when the tensor has no such dimension. */
    static int inc(TensorDescriptor t, int d) {
        return t == null || d < 0 || d >= t.getMeminc().size() ? 0 : t.getMeminc().get(d);
    }

    /** Positive part of a signed shift. */
    static int pos(int s) {
        return Math.max(s, 0);
    }

    /** Negated negative part of a signed shift. */
    static int neg(int s) {
        return Math.max(-s, 0);
    }

    /** Bits 15..30 of a count, the high half of a 15-bit split (40000 gives 1). */
    static int high15(int n) {
        return (n & 0x7fff8000) >> 15;
    }

    /** Low 15 bits of a count (40000 gives 7232). */
    static int low15(int n) {
        return n & 0x7fff;
    }

    /** Signed-input shift of the DSPA input stage: 16 for signed data, 15 for unsigned. */
    static int inShift(TensorDescriptor t) {
        return unsigned(t) ? 15 : 16;
    }

    /** A zero ReLU bound means "none": the full 16-bit range for unsigned outputs, 0 for signed. */
    static int reluThr(int thr, boolean unsigned) {
        return thr != 0 ? thr : unsigned ? 0x7fff : 0;
    }

    /**
     * Rounds value/ml scaled to nofBits fixed point (2^(n-1) signed, 2^n unsigned) and clamps it
     * to the type range.
     */
    static int fxp(double value, double ml, int nofBits, boolean unsigned) {
        long twoPowerN = unsigned ? 1L << nofBits : 1L << (nofBits - 1);
        long minVal = unsigned ? 0 : -twoPowerN;
        long fraction = Math.round(value / ml * twoPowerN);
        return (int) Math.max(Math.min(fraction, twoPowerN - 1), minVal);
    }
}
