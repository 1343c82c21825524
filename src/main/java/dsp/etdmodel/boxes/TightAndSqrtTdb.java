package dsp.etdmodel.boxes;

/**
 * Tight and square root. Ports "input0", "input1", "lut", "outMant", "outExp"; Integer params
 * "expNF", "expS".
 */
public class TightAndSqrtTdb extends SizeConstrainsTdb {
    public TightAndSqrtTdb(String name) {
        super(name);
    }
}
