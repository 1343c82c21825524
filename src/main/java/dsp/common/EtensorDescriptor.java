package dsp.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A mantissa descriptor plus an optional exponent descriptor (often broadcast, size 1 in some
 * dims). Identity equality is kept on purpose: descriptors serve as map keys.
 */
public class EtensorDescriptor {
    public TensorDescriptor mant;
    private TensorDescriptor exp;

    public EtensorDescriptor(TensorDescriptor mant, TensorDescriptor exp) {
        this.mant = mant;
        this.exp = exp;
    }

    public EtensorDescriptor(TensorDescriptor mant) {
        this(mant, null);
    }

    /** Deep copy of both descriptors. */
    public EtensorDescriptor(EtensorDescriptor other) {
        this(new TensorDescriptor(other.mant), other.exp == null ? null : new TensorDescriptor(other.exp));
    }

    public TensorDescriptor getMant() {
        return mant;
    }

    public TensorDescriptor getExp() {
        return exp;
    }

    /** Slices the mantissa; the exponent is sliced alike unless it is null or broadcast in {@code dim}. */
    public EtensorDescriptor getSlice(int dim, int start, int inc, int length) {
        TensorDescriptor e = exp;
        if (exp != null && dim < exp.getNofDim() && exp.getDimSize(dim) > 1) {
            e = exp.getSlice(dim, start, inc, length);
        }
        return new EtensorDescriptor(mant.getSlice(dim, start, inc, length), e);
    }

    /** Permutes in place: the mantissa, and the exponent when it has the same rank. */
    public void permute(List<Integer> order) {
        mant = mant.permute(order);
        if (exp != null && exp.getNofDim() == order.size()) {
            exp = exp.permute(order);
        }
    }

    /**
     * Stacks two equally shaped tensors into one with a new innermost dim of size 2 whose
     * increment is the distance from the first base to the second (0 when both are the same).
     * The exponents are stacked alike when both exist. Only the memory-format form (flag true)
     * is used.
     */
    public static EtensorDescriptor stack(EtensorDescriptor first, EtensorDescriptor second, boolean flag) {
        TensorDescriptor e = null;
        if (first.exp != null && second.exp != null) {
            e = stack(first.exp, second.exp);
        }
        return new EtensorDescriptor(stack(first.mant, second.mant), e);
    }

    private static TensorDescriptor stack(TensorDescriptor a, TensorDescriptor b) {
        List<Integer> dims = a.getShape().getDimSizes();
        dims.add(0, 2);
        List<Integer> inc = new ArrayList<>(a.getMeminc());
        int aBase = a.getBase() == null ? 0 : a.getBase();
        int bBase = b.getBase() == null ? 0 : b.getBase();
        inc.add(0, bBase - aBase);
        return new TensorDescriptor(new Shape(dims), inc, a.getBits(), a.getSimd(),
                a.getSimdIdx() < 0 ? -1 : a.getSimdIdx() + 1, a.getMemBankName(), a.getDataPathDims(),
                a.getBase(), a.getUnsigned());
    }
}
