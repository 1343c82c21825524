package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Box whose Etd is size constrained; its ports are named "input0".."input{n-1}" and "output0". */
public abstract class SizeConstrainsTdb extends TdBox {

    protected SizeConstrainsTdb(String name) {
        super(name);
    }
}
