package controlResources.common;

/** Control registers; the word offset is given by the hardware description's control map. */
public enum ControlRegsE {
    RMA_CFG,
    BREAKPOINT
}
