package drivers.sdspV1.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.CropResizeTdb;
import dsp.etdmodel.boxes.ReluTdb;

import java.util.Arrays;
import java.util.Map;

import utils.RoutineDriver;
import utils.acml.AcmlBase;
import utils.acml.sdspType;

/**
 * Shared helpers of the SDSPA drivers: operand lookups, increments, shift splitting and the
 * filling of an argument table. An argument's id is its position in the routine's table.
 */
final class DriverArgs {

    private DriverArgs() {
    }

    /** A fresh SDSPA argument table of the routine. */
    static AcmlBase table(String routine, String... names) {
        return new AcmlBase(routine, sdspType.SDSPA, names);
    }

    static String[] concat(String[] first, String... more) {
        String[] all = Arrays.copyOf(first, first.length + more.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }

    /** Fills a fresh SDSPA table of the routine with names[i] = values[i]. */
    static Map<String, Tuple2<Integer, Integer>> args(String routine, String[] names, int... values) {
        return args(table(routine, names), names, values);
    }

    /** Sets names[i] = values[i] on the given table (an api class or a fresh table). */
    static Map<String, Tuple2<Integer, Integer>> args(AcmlBase table, String[] names, int... values) {
        if (names.length != values.length)
            throw new IllegalArgumentException(table.getName() + ": " + names.length + " arguments but " + values.length + " values");
        for (int i = 0; i < names.length; i++)
            table.set(names[i], values[i]);
        return table.getArgsMap();
    }

    /**
     * Streamed single-input activation (Relu, Prelu): DFM input0 to DFM output0, so no
     * increments; the upper bound is ReluTdb.reluThHigh, by default the output's full range.
     */
    static Map<String, Tuple2<Integer, Integer>> activation(RoutineDriver driver, Map<String, EtensorDescriptor> operands,
            Map<String, Integer> params, Map<String, Integer> mem) {
        TensorDescriptor in = mant(operands, driver.getInPortName(0));
        TensorDescriptor out = mant(operands, driver.getOutPortName(0));
        return args(driver.getRoutine().getName(), new String[]{"INPUT_BASE", "LOOP_SIZE", "OUTPUT_BASE", "IFMAP_MODE_TYPE", "OFMAP_MODE_TYPE", "RELU_THR"},
                mem(mem, driver.getInPortName(0)), size(in), mem(mem, driver.getOutPortName(0)), mode(in), mode(out),
                param(params, ReluTdb.reluThHigh, defaultRelu(out)));
    }

    /** Base arguments, then the item counts, loop size (output size) and mode types of a resize routine. */
    static Map<String, Tuple2<Integer, Integer>> resize(String routine, String[] bases, int[] baseValues, TensorDescriptor in,
            TensorDescriptor out, Map<String, Integer> params) {
        String[] names = concat(bases, "NITEMS_IN_X", "NITEMS_IN_Y", "NITEMS_OUT_X", "NITEMS_OUT_Y", "LOOP_SIZE",
                "IFMAP_MODE_TYPE", "OFMAP_MODE_TYPE");
        int[] values = Arrays.copyOf(baseValues, names.length);
        int[] rest = {param(params, CropResizeTdb.nItemsInX), param(params, CropResizeTdb.nItemsInY),
                param(params, CropResizeTdb.nItemsOutX), param(params, CropResizeTdb.nItemsOutY), size(out), mode(in), mode(out)};
        System.arraycopy(rest, 0, values, baseValues.length, rest.length);
        return args(routine, names, values);
    }

    /** Address of a port, 0 when the caller did not pass it (port unused). */
    static int mem(Map<String, Integer> mem, String port) {
        Integer v = mem.get(port);
        return v == null ? 0 : v;
    }

    static int param(Map<String, Integer> params, String name, int dflt) {
        Integer v = params.get(name);
        return v == null ? dflt : v;
    }

    static int param(Map<String, Integer> params, String name) {
        return param(params, name, 0);
    }

    static boolean flag(Map<String, Integer> params, String name) {
        return param(params, name) != 0;
    }

    static TensorDescriptor mant(Map<String, EtensorDescriptor> operands, String port) {
        EtensorDescriptor e = operands.get(port);
        return e == null ? null : e.getMant();
    }

    static TensorDescriptor exp(Map<String, EtensorDescriptor> operands, String port) {
        EtensorDescriptor e = operands.get(port);
        return e == null ? null : e.getExp();
    }

    static int size(TensorDescriptor t) {
        return t == null ? 0 : t.getShape().getTotalSize();
    }

    /** Size of dim, 1 when the tensor or the dim is missing. */
    static int dim(TensorDescriptor t, int dim) {
        return t == null || dim < 0 || dim >= t.getNofDim() ? 1 : t.getDimSize(dim);
    }

    static int mode(TensorDescriptor t) {
        return t == null ? 0 : t.getModeType();
    }

    static boolean unsigned(TensorDescriptor t) {
        return t != null && t.getUnsigned();
    }

    /**
     * Routine increment of an operand: 0 when it is streamed (the DFM window is fixed) or a single
     * broadcast element, else its innermost memory increment.
     */
    static int inc(TensorDescriptor t, boolean dfm) {
        return dfm || t == null || size(t) == 1 ? 0 : t.getDimInc(0);
    }

    /** Memory increment of dim, 0 when the tensor has fewer dims. */
    static int dimInc(TensorDescriptor t, int dim) {
        return t == null || dim >= t.getNofDim() ? 0 : t.getDimInc(dim);
    }

    /** Input shift: 15 for unsigned, 16 for signed data, plus the per-input shift. */
    static int inShift(TensorDescriptor t, int shift) {
        return (unsigned(t) ? 15 : 16) + shift;
    }

    /** Default upper ReLU bound: 0x7fff for an unsigned output, 0 (none) for a signed one. */
    static int defaultRelu(TensorDescriptor out) {
        return unsigned(out) ? 0x7fff : 0;
    }

    static int pos(int shift) {
        return Math.max(shift, 0);
    }

    static int neg(int shift) {
        return Math.max(-shift, 0);
    }

    /** High part of a loop count split into two 15-bit fields (bit 31 dropped). */
    static int high(int loop) {
        return (loop & 0x7fff8000) >> 15;
    }

    static int low(int loop) {
        return loop & 0x7fff;
    }

    static int ceilDiv(int a, int b) {
        return b == 0 ? 0 : (a + b - 1) / b;
    }

    static int cycles(int loopSize) {
        return RoutineDriver.defaultOverhead + loopSize;
    }
}
