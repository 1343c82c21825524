/*
 * Wraps a UniteDimTdb, adding nothing to the inherited EtdBox behaviour.
 */
package engineTask.sdspV1;

import cfgModel.EtdBox;

import dsp.etdmodel.boxes.UniteDimTdb;

public class UniteDimEtd extends EtdBox {

    public UniteDimEtd(UniteDimTdb tdb) {
        super(tdb);
    }
}
