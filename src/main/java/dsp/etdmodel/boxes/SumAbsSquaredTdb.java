package dsp.etdmodel.boxes;

/** Sum of absolute squares. Ports "input0", "output0", "output1". */
public class SumAbsSquaredTdb extends SizeConstrainsTdb {
    public SumAbsSquaredTdb(String name) {
        super(name);
    }
}
