package dsp.common;

import dsp.common.enums.MemBankNames;

import java.util.ArrayList;
import java.util.List;

/**
 * A strided view of one tensor in one memory bank: element (i0..in) lives at
 * base + sum(i_d * meminc[d]). Dim 0 is the innermost dimension. Identity equality is kept on
 * purpose: descriptors serve as map keys where equal-looking tensors must stay apart.
 */
public class TensorDescriptor {
    public Shape shape;
    public List<Integer> meminc;
    public int bits;
    public int simdIdx;
    public MemBankNames memBankName;
    public Integer base;
    public boolean unsigned;
    private int simd;
    private List<Integer> dataPathDims;

    /** Deep copy: new lists, same immutable shape. */
    public TensorDescriptor(TensorDescriptor other) {
        this(other.shape, other.meminc, other.bits, other.simd, other.simdIdx, other.memBankName,
                other.dataPathDims, other.base, other.unsigned);
    }

    public TensorDescriptor(Shape shape, List<Integer> meminc, int bits, int simd, int simdIdx, MemBankNames bank,
                            List<Integer> dataPathDims, Integer base, boolean unsigned) {
        this.shape = shape;
        this.meminc = new ArrayList<>(meminc);
        this.bits = bits;
        this.simd = simd;
        this.simdIdx = simdIdx;
        this.memBankName = bank;
        this.dataPathDims = dataPathDims == null ? new ArrayList<>() : new ArrayList<>(dataPathDims);
        this.base = base;
        this.unsigned = unsigned;
    }

    public TensorDescriptor(Shape shape, List<Integer> meminc, int base, int bits, int simd, int simdIdx,
                            MemBankNames bank) {
        this(shape, meminc, bits, simd, simdIdx, bank, null, base, false);
    }

    public Shape getShape() {
        return shape;
    }

    public void setShape(Shape s) {
        shape = s;
    }

    /** The live increment list. */
    public List<Integer> getMeminc() {
        return meminc;
    }

    public void setMeminc(List<Integer> m) {
        meminc = new ArrayList<>(m);
    }

    public int getBits() {
        return bits;
    }

    public void setBits(int b) {
        bits = b;
    }

    public int getSimd() {
        return simd;
    }

    public int getSimdIdx() {
        return simdIdx;
    }

    public MemBankNames getMemBankName() {
        return memBankName;
    }

    public List<Integer> getDataPathDims() {
        return dataPathDims;
    }

    public Integer getBase() {
        return base;
    }

    public void setBase(int b) {
        base = b;
    }

    public boolean getUnsigned() {
        return unsigned;
    }

    public int getNofDim() {
        return shape.getNumOfDim();
    }

    public int getDimSize(int dim) {
        return shape.getDimSizes(dim);
    }

    public int getDimInc(int dim) {
        return meminc.get(dim);
    }

    /** Data type code: 8-bit signed 0, unsigned 3; 16-bit 1; 32-bit 2; other widths 0. */
    public int getModeType() {
        switch (bits) {
            case 8:
                return unsigned ? 3 : 0;
            case 16:
                return 1;
            case 32:
                return 2;
            default:
                return 0;
        }
    }

    /** New descriptor restricted to {@code length} elements of {@code dim}, from {@code start} with step {@code inc}. */
    public TensorDescriptor getSlice(int dim, int start, int inc, int length) {
        TensorDescriptor t = new TensorDescriptor(this);
        int[] dims = shape.getDimSizesArray();
        dims[dim] = length;
        t.shape = new Shape(dims);
        t.base = (base == null ? 0 : base) + start * meminc.get(dim);
        t.meminc.set(dim, meminc.get(dim) * inc);
        return t;
    }

    /** Slices every dim {@code d < offset.getNumOfDim()} as getSlice(d, offset[d], inc[d], length[d]). */
    public TensorDescriptor getSlice(Shape offset, Shape inc, Shape length) {
        TensorDescriptor t = this;
        for (int d = 0; d < offset.getNumOfDim(); d++) {
            t = t.getSlice(d, offset.getDimSizes(d), inc.getDimSizes(d), length.getDimSizes(d));
        }
        return t == this ? new TensorDescriptor(this) : t;
    }

    /** New descriptor whose dim i is dim order[i] of this one. */
    public TensorDescriptor permute(List<Integer> order) {
        TensorDescriptor t = new TensorDescriptor(this);
        int[] dims = new int[order.size()];
        for (int i = 0; i < order.size(); i++) {
            dims[i] = shape.getDimSizes(order.get(i));
            t.meminc.set(i, meminc.get(order.get(i)));
        }
        t.shape = new Shape(dims);
        t.simdIdx = order.indexOf(simdIdx);
        return t;
    }

    /** {@code n} contiguous parts along {@code dim}; the last part takes any remainder. */
    public List<TensorDescriptor> split(int dim, int n) {
        int size = getDimSize(dim);
        int len = size / n;
        List<TensorDescriptor> parts = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            parts.add(getSlice(dim, i * len, 1, i == n - 1 ? size - i * len : len));
        }
        return parts;
    }

    /** New descriptor in which dims {@code dim..rank-1} are merged into one dim with increment meminc[dim]. */
    public TensorDescriptor uniteDim(int dim) {
        TensorDescriptor t = new TensorDescriptor(this);
        int rank = getNofDim();
        if (dim >= rank - 1) {
            return t;
        }
        List<Integer> dims = shape.getDimSizes();
        int size = 1;
        for (int d = dim; d < rank; d++) {
            size *= dims.get(d);
        }
        List<Integer> newDims = new ArrayList<>(dims.subList(0, dim));
        newDims.add(size);
        t.shape = new Shape(newDims);
        t.meminc = new ArrayList<>(meminc.subList(0, dim + 1));
        if (simdIdx > dim) {
            t.simdIdx = dim;
        }
        return t;
    }

    /** New descriptor with size-1 dims removed, highest index first, while the rank exceeds {@code n}. */
    public TensorDescriptor squeeze(int n) {
        TensorDescriptor t = new TensorDescriptor(this);
        List<Integer> dims = shape.getDimSizes();
        for (int d = dims.size() - 1; d >= 0 && dims.size() > n; d--) {
            if (dims.get(d) == 1) {
                dims.remove(d);
                t.meminc.remove(d);
                if (t.simdIdx == d) {
                    t.simdIdx = -1;
                } else if (t.simdIdx > d) {
                    t.simdIdx--;
                }
            }
        }
        t.shape = new Shape(dims);
        return t;
    }
}
