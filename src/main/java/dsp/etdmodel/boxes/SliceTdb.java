package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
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
     * Slices every dim d &lt; length's rank from offset d (0 past offset's rank) with step 1, as
     * {@link EtensorDescriptor#getSlice} does: a broadcast (size 1) or null exponent is kept.
     */
    public SliceTdb(String name, Shape length, Shape offset, EtensorDescriptor input) {
        super(name);
        setInPort(inPort, input);
        EtensorDescriptor out = new EtensorDescriptor(input);
        int rank = Math.min(length.getNumOfDim(), input.getMant().getNofDim());
        for (int d = 0; d < rank; d++) {
            int start = d < offset.getNumOfDim() ? offset.getDimSizes(d) : 0;
            out = out.getSlice(d, start, 1, length.getDimSizes(d));
        }
        setOutPortData(outPort, out);
    }
}
