package hwDescManager.common;

/** The chips the hardware description knows; UNDEFINED until one is selected. */
public enum HwDescSystems {
    UNDEFINED, CARACAL, TIGER, LYNX
}
