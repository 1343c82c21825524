package dsp.etdmodel.boxes;

/** Vector and scalar shift (float to fix). Ports "in", "shift", "out". */
public class FloatToFixTdb extends SizeConstrainsTdb {
    public FloatToFixTdb(String name) {
        super(name);
    }
}
