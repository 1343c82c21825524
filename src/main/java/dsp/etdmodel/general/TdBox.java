package dsp.etdmodel.general;

import services.graph.basic.Node;

/**
 * Task-description box: a passive carrier of named ports and params (both held by Node) that
 * Tdb2Etd turns into an engine task (Etd).
 */
public abstract class TdBox extends Node {

    // for DynamicShape: the box belongs to a dynamic-shape graph
    private boolean dynamicFlag = false;

    public TdBox(String name) {
        super(name);
    }

    public boolean getDynamicFlag() {
        return dynamicFlag;
    }

    public void setDynamicFlag(boolean dynamicFlag) {
        this.dynamicFlag = dynamicFlag;
    }
}
