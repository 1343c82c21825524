package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Strided slice. Params "sliceOffset", "sliceInc", "sliceLength" (List<Integer>). */
public class StrideSlice1dTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String inPort = "in";
    public static final String outPort = "out";

    public StrideSlice1dTdb(String name) {
        super(name);
    }
}
