package dsp.etdmodel.boxes;

/**
 * Reduction with a LUT. Ports "input0", "output0", "lut"; Integer params "nofVectorsSum",
 * "expNF".
 */
public class ReduceTdb extends SizeConstrainsTdb {
    public ReduceTdb(String name) {
        super(name);
    }
}
