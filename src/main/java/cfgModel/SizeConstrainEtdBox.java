package cfgModel;

import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.List;

/** A box with N inputs and one output, reached through named ports. */
public class SizeConstrainEtdBox<T extends TdBox> extends EtdBox<T> {
    protected List<String> inPortNames = new ArrayList<>();
    protected List<String> outPortNames = new ArrayList<>();

    /** Port names stay empty; the subclass sets them. */
    public SizeConstrainEtdBox(T tdb) {
        super(tdb);
    }

    public SizeConstrainEtdBox(T tdb, int nofInputs) {
        super(tdb);
        setInputsAndOutpusNames(nofInputs);
    }

    /** input0 .. input(n-1), and output0. */
    protected void setInputsAndOutpusNames(int nofInputs) {
        List<String> in = new ArrayList<>();
        for (int i = 0; i < nofInputs; i++) {
            in.add("input" + i);
        }
        inPortNames = in;
        outPortNames = List.of("output0");
    }

    public String getInPortName(int i) {
        return inPortNames.get(i);
    }

    public String getOutPortName() {
        return outPortNames.get(0);
    }
}
