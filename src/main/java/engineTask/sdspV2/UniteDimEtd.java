/*
 * Declares a box for UniteDimTdb that takes all its behaviour from EtdBox and overrides nothing.
 */
package engineTask.sdspV2;

import cfgModel.EtdBox;

import dsp.etdmodel.boxes.UniteDimTdb;

public class UniteDimEtd extends EtdBox {
    
    public UniteDimEtd(UniteDimTdb UniteDimTdb) {
        super(UniteDimTdb);
    }
}
