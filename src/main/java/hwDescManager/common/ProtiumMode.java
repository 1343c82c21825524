package hwDescManager.common;

/** Whether the design runs in Protium mode. */
public enum ProtiumMode {
    NON_PROTIUM_MODE, PROTIUM_MODE
}
