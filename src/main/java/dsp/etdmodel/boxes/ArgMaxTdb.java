package dsp.etdmodel.boxes;

/**
 * Arg-max along SIMD. Ports "input0", "output0"; Integer params "simdInIdx", "simdOutPhySize",
 * "simdInLogicSize".
 */
public class ArgMaxTdb extends SizeConstrainsTdb {
    public ArgMaxTdb(String name) {
        super(name);
    }
}
