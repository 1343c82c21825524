package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.general.TdBox;

/** Slice of a tensor: port "out" is port "in" restricted to [offset, offset + length) per dim. */
public class SliceTdb extends TdBox {
    // ports (EtensorDescriptor)
    private static final String inPort = "in";
    public static final String outPort = "out";

    public SliceTdb(String name) {
        super(name);
    }

    /**
     * Slices the mantissa in every dim d &lt; length's rank, from offset d (0 past offset's rank)
     * with step 1. The exponent is sliced alike where it has more than one element in d; a
     * broadcast (size 1) dim or a null exponent is kept as it is.
     */
    public SliceTdb(String name, Shape length, Shape offset, EtensorDescriptor input) {
        super(name);
        setInPort(inPort, input);
        TensorDescriptor mant = new TensorDescriptor(input.getMant());
        TensorDescriptor exp = input.getExp() == null ? null : new TensorDescriptor(input.getExp());
        int rank = Math.min(length.getNumOfDim(), mant.getNofDim());
        for (int d = 0; d < rank; d++) {
            int start = d < offset.getNumOfDim() ? offset.getDimSizes(d) : 0;
            int len = length.getDimSizes(d);
            mant = mant.getSlice(d, start, 1, len);
            if (exp != null && d < exp.getNofDim() && exp.getDimSize(d) > 1) {
                exp = exp.getSlice(d, start, 1, len);
            }
        }
        setOutPortData(outPort, new EtensorDescriptor(mant, exp));
    }
}
