package dsp.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Small arithmetic helpers on ints and int lists. */
public final class Calc {
    private Calc() {
    }

    /** A new mutable list of {@code size} copies of {@code value}. */
    public static List<Integer> getConstList(int size, int value) {
        return new ArrayList<>(Collections.nCopies(size, value));
    }

    /** A new mutable list [start, start+step, ...] with {@code count} entries. */
    public static List<Integer> getSeries(int start, int step, int count) {
        List<Integer> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            list.add(start + i * step);
        }
        return list;
    }

    /** Base-2 logarithm, exact for powers of two. */
    public static double log2(double x) {
        if (x > 0 && !Double.isInfinite(x)) {
            int e = Math.getExponent(x);
            if (x == Math.scalb(1.0, e)) {
                return e;
            }
        }
        return Math.log(x) / Math.log(2);
    }

    public static int boolToInt(boolean b) {
        return b ? 1 : 0;
    }

    public static int sum(int[] a) {
        int s = 0;
        for (int v : a) {
            s += v;
        }
        return s;
    }

    public static int vecAcc(List<Integer> a) {
        int s = 0;
        for (int v : a) {
            s += v;
        }
        return s;
    }

    public static List<Integer> vecMul(List<Integer> a, List<Integer> b) {
        List<Integer> out = new ArrayList<>(a.size());
        for (int i = 0; i < a.size(); i++) {
            out.add(a.get(i) * b.get(i));
        }
        return out;
    }

    public static List<Integer> vecSubtract(List<Integer> a, List<Integer> b) {
        List<Integer> out = new ArrayList<>(a.size());
        for (int i = 0; i < a.size(); i++) {
            out.add(a.get(i) - b.get(i));
        }
        return out;
    }
}
