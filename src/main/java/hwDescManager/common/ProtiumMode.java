package hwDescManager.common;

/** Whether the design runs on the Protium emulation platform (NON_PROTIUM_MODE otherwise). */
public enum ProtiumMode {
    NON_PROTIUM_MODE, PROTIUM_MODE
}
