package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/**
 * Slices "input" into "output" with zero padding. Also reads "sliceOffset", "sliceInc",
 * "sliceLength" (List<Integer>).
 */
public class DeAttachTdb extends TdBox {
    // params
    public static final String addZpBefore = "addZpBefore";  // List<Integer>
    public static final String addZpAfter = "addZpAfter";  // List<Integer>
    public static final String overlap = "overlap";  // Integer

    public DeAttachTdb(String name) {
        super(name);
    }
}
