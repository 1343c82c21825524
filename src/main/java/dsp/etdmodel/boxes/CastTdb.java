package dsp.etdmodel.boxes;

/**
 * Type cast of "input0" into "output0". Integer params "simdOutIdx", "simdOutPhySize",
 * ReluTdb.reluThHigh.
 */
public class CastTdb extends SizeConstrainsTdb {
    public CastTdb(String name) {
        super(name);
    }
}
