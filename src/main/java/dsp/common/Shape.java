package dsp.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Immutable list of dimension sizes; dim 0 is the innermost dimension. */
public class Shape {
    private final int[] dims;

    public Shape(int... dims) {
        this.dims = dims.clone();
    }

    public Shape(List<Integer> dims) {
        this.dims = new int[dims.size()];
        for (int i = 0; i < this.dims.length; i++) {
            this.dims[i] = dims.get(i);
        }
    }

    public Shape(Shape other) {
        this.dims = other.dims.clone();
    }

    public static Shape of(int... dims) {
        return new Shape(dims);
    }

    public List<Integer> getDimSizes() {
        List<Integer> list = new ArrayList<>(dims.length);
        for (int d : dims) {
            list.add(d);
        }
        return list;
    }

    public int getDimSizes(int dim) {
        return dims[dim];
    }

    /** Dense distances: with shape [4,8] the distances are [1,4]. */
    public List<Integer> getDimDistances() {
        List<Integer> list = new ArrayList<>(dims.length);
        for (int d = 0; d < dims.length; d++) {
            list.add(getDimDistances(d));
        }
        return list;
    }

    /** Product of the sizes of the dims below {@code dim}. */
    public int getDimDistances(int dim) {
        int dist = 1;
        for (int d = 0; d < dim; d++) {
            dist *= dims[d];
        }
        return dist;
    }

    public int[] getDimSizesArray() {
        return dims.clone();
    }

    public int getNumOfDim() {
        return dims.length;
    }

    /** Product of all sizes; 1 for an empty shape. */
    public int getTotalSize() {
        return getDimDistances(dims.length);
    }

    public boolean isEqual(Shape other) {
        return other != null && Arrays.equals(dims, other.dims);
    }
}
