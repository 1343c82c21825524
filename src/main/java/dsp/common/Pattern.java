package dsp.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One AGU loop level: start index, increment and repeat count. */
public class Pattern {
    /** Selects one field of a pattern. */
    public enum fields { OFFSET, INC, RPT }

    public int startIdx;
    public int inc;
    public int length;

    public Pattern(int startIdx, int inc, int length) {
        this.startIdx = startIdx;
        this.inc = inc;
        this.length = length;
    }

    /** The selected field of every pattern, as a new list. */
    public static List<Integer> getField(List<Pattern> list, fields f) {
        List<Integer> out = new ArrayList<>(list.size());
        for (Pattern p : list) {
            out.add(f == fields.OFFSET ? p.startIdx : f == fields.INC ? p.inc : p.length);
        }
        return out;
    }

    /** New mutable list of patterns built index-wise from the three lists. */
    public static List<Pattern> getPatternList(List<Integer> startIdx, List<Integer> inc, List<Integer> length) {
        List<Pattern> out = new ArrayList<>(length.size());
        for (int i = 0; i < length.size(); i++) {
            out.add(new Pattern(startIdx.get(i), inc.get(i), length.get(i)));
        }
        return out;
    }

    /** New list with out[i] = list[order[i]]. */
    public static List<Pattern> permute(List<Pattern> list, List<Integer> order) {
        List<Pattern> out = new ArrayList<>(order.size());
        for (int idx : order) {
            out.add(list.get(idx));
        }
        return out;
    }

    /** Inverse of {@link #permute}: out[order[i]] = list[i]. */
    public static List<Pattern> ipermute(List<Pattern> list, List<Integer> order) {
        List<Pattern> out = new ArrayList<>(Arrays.asList(new Pattern[order.size()]));
        for (int i = 0; i < order.size(); i++) {
            out.set(order.get(i), list.get(i));
        }
        return out;
    }

    @Override
    public String toString() {
        return "(" + startIdx + "," + inc + "," + length + ")";
    }
}
