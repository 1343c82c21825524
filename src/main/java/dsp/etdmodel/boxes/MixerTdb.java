package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Mixes tensors (structural box: no engine task of its own). */
public class MixerTdb extends TdBox {
    public MixerTdb(String name) {
        super(name);
    }
}
