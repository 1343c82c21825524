package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/**
 * Attaches "first" and "second" into "output" along a dim. Also reads
 * GeneralParams.unsigned2Signed (Boolean).
 */
public class AttachTdb extends TdBox {
    // params
    public static final String dimIdx = "dimIdx";  // Integer
    public static final String overlap = "overlap";  // Integer
    public static final String secondMantShift = "secondMantShift";  // Integer
    public static final String afterPad1st = "afterPad1st";  // List<Integer>
    public static final String afterPad2nd = "afterPad2nd";  // List<Integer>

    public AttachTdb(String name) {
        super(name);
    }
}
