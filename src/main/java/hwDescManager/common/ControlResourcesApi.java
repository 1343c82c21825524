package hwDescManager.common;

import controlResources.common.EnginesTigerCaracal;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

/** Which modules each engine has. */
public class ControlResourcesApi {

    ControlResourcesApi() {
    }

    /** Every allocated engine has all modules; an unallocated (UNDEFINED) engine has none. */
    public boolean isModulExist(SdmaModuls modul, IEngines engine) {
        return engine instanceof EnginesTigerCaracal;
    }
}
