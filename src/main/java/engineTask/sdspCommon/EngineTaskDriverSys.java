/*
 * Holds the single chip-system choice for engine-task driving and supplies the
 * IEngineTaskDriverSysApi that matches it. The lazily created singleton starts as UNDEFINED with
 * the EngineTaskDriverSysApiUndefined placeholder. setCrSystem records the system, passes it on to
 * HwDescApi and swaps in that chip's API, which callers then fetch with getEngineTaskDriverSysApi.
 */
package engineTask.sdspCommon;

import dsp.common.TestOptions;

import engineTask.sdspV1.EngineTaskDriverSysApiCaracal;
import engineTask.sdspV1.EngineTaskDriverSysApiTiger;
import engineTask.sdspV2.EngineTaskDriverSysApiLynx;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import lynxWorkInProcess.WorkInProcess;

public class EngineTaskDriverSys {

    private HwDescSystems hwDescSystem = HwDescSystems.UNDEFINED;
    private IEngineTaskDriverSysApi EngineTaskDriverSysApi;
    private static EngineTaskDriverSys instance = null;

    public static EngineTaskDriverSys getInstance() {
        if (instance == null) {
            instance = new EngineTaskDriverSys();
        }
        return instance;
    }

    /**
     * Replaces any existing instance with a new one, so the system returns to UNDEFINED and the
     * API returns to the placeholder.
     */
    public static void init() {
        instance = new EngineTaskDriverSys();
    }

    private EngineTaskDriverSys() {
        setEngineTaskDriverSysApi(new EngineTaskDriverSysApiUndefined());
    }

    public HwDescSystems getCrSystem() {
        return hwDescSystem;
    }

    public void setCrSystem(HwDescSystems hwDescSystem) {
        // When Java assertions are enabled, a second change of system fails unless debug mode is
        // on.
        assert TestOptions.getInstance().isDebugMode() ||
                this.hwDescSystem == HwDescSystems.UNDEFINED;
        this.hwDescSystem = hwDescSystem;
        HwDescApi.getInstance().setCrSystem(hwDescSystem);
        switch (hwDescSystem) {
            case CARACAL:
                setEngineTaskDriverSysApi(new EngineTaskDriverSysApiCaracal());
                break;
            case TIGER:
                setEngineTaskDriverSysApi(new EngineTaskDriverSysApiTiger());
                break;
            case LYNX:
                // When the lynxHybridEngines flag is set, LYNX uses the TIGER API.
                if (WorkInProcess.lynxHybridEngines) {
                    setEngineTaskDriverSysApi(new EngineTaskDriverSysApiTiger());
                } else {
                    setEngineTaskDriverSysApi(new EngineTaskDriverSysApiLynx());
                }
                break;
            // Any other value, including UNDEFINED, keeps the API that was set before.
            default:
                break;
        }
    }

    public IEngineTaskDriverSysApi getEngineTaskDriverSysApi() {
        return EngineTaskDriverSysApi;
    }

    private void setEngineTaskDriverSysApi(IEngineTaskDriverSysApi hldSysApi) {
        EngineTaskDriverSysApi = hldSysApi;
    }
}
