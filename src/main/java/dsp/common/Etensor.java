package dsp.common;

import dsp.common.enums.MemBankNames;

/** A tensor with concrete data: mantissa values plus exponent values. */
public class Etensor {
    private final Shape mantShape;
    private final int[] mantData;
    private final int mantBits;
    private final Shape expShape;
    private final int[] expData;
    private final int expBits;

    public Etensor(Shape mantShape, int[] mantData, int mantBits, Shape expShape, int[] expData, int expBits) {
        this.mantShape = mantShape;
        this.mantData = mantData;
        this.mantBits = mantBits;
        this.expShape = expShape;
        this.expData = expData;
        this.expBits = expBits;
    }

    /** Dense descriptors at base 0 (bank NONE) for the mantissa and the exponent; the caller places them. */
    public static EtensorDescriptor getDescriptor(Etensor e) {
        TensorDescriptor exp = e.expShape == null ? null : dense(e.expShape, e.expBits);
        return new EtensorDescriptor(dense(e.mantShape, e.mantBits), exp);
    }

    private static TensorDescriptor dense(Shape shape, int bits) {
        return new TensorDescriptor(shape, shape.getDimDistances(), 0, bits, 256 / bits, 0, MemBankNames.NONE);
    }
}
