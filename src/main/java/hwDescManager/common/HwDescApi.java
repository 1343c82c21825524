/*
 * Keeps one process-wide hardware description: a chip selection that callers may change, plus one
 * CrSysApi, ControlResourcesApi and AddrManagerApi built with the instance. Code reaches them
 * through getInstance, so every caller shares the same selection and views.
 */
package hwDescManager.common;

/**
 * Singleton hardware description: the selected chip and the register, resource and address
 * views of it.
 */
public class HwDescApi {
    /**
     * Built on the first getInstance call and reused after that.
     */
    private static HwDescApi instance = null;

    private HwDescSystems crSystem = HwDescSystems.UNDEFINED;
    /**
     * Final and set here, so getProtiumMode always reports NON_PROTIUM_MODE.
     */
    private final ProtiumMode protiumMode = ProtiumMode.NON_PROTIUM_MODE;
    private final CrSysApi crSysApi = new CrSysApi();
    private final ControlResourcesApi controlResourcesApi = new ControlResourcesApi();
    private final AddrManagerApi addrManagerApi = new AddrManagerApi();

    private HwDescApi() {
    }

    public static HwDescApi getInstance() {
        if (instance == null) {
            instance = new HwDescApi();
        }
        return instance;
    }

    /** The selected chip, UNDEFINED until setCrSystem is called. */
    public HwDescSystems getCrSystem() {
        return crSystem;
    }

    public void setCrSystem(HwDescSystems crSystem) {
        // Changes the selection on the shared instance, so later getCrSystem calls from anywhere
        // see the new chip.
        this.crSystem = crSystem;
    }

    public ProtiumMode getProtiumMode() {
        return protiumMode;
    }

    public CrSysApi getCrSysApi() {
        return crSysApi;
    }

    public ControlResourcesApi getControlResourcesApi() {
        return controlResourcesApi;
    }

    public AddrManagerApi getAddrManagerApi() {
        return addrManagerApi;
    }
}
