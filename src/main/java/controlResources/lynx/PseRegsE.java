package controlResources.lynx;

/**
 * PSUM engine (PSE) registers, LYNX. The hardware description maps each constant to its word
 * offset; no engine base is added.
 */
public enum PseRegsE {
    MODE, LENGTH, L1RD0, L1RD1, L1WR0, L1WR1, L1RDWR0, L1RDWR1, BIAS, SCALE, QUANT, MAX,
    BIAS_H, SCALE_H, QUANT_H
}
