package dsp.common.enums;

/** Processor kind a box runs on. */
public enum ProcTypes {
    CONTROL
}
