/*
 * Package-level default register values and index limits shared by the SDMA modules.
 */
package routine.sdspV1.sdma;

public class SdmaConst {
    //interleaver
    static final int defaultInterleaverMaskIn = (int) 0xFFFFFFFF;
    static final int defaultInterleaverMaskOut = (int) 0xFFFFFFFF;
    
    //zpad
    static final int defaultZpThrLowAxis = 0;
    static final int defaultZpThrHghAxis = 0;
    static final int defaultZpMultAxis = 1;
    
    //datamanip
    static final int defaultDatamanipByteMaskLow = 0;
    static final int defaultDatamanipByteMaskHgh = 0;
    static final int defaultDatamanipDataShift = 0;
    static final int defaultDatamanipCycShift = 0;
    /**
     * 0xFFFFFFFF cast to int is -1, all bits set, which DataManip inverts to 0 for both byte-mask
     * registers.
     */
    static final int defaultDatamanipMask = (int) 0xFFFFFFFF;

    //internal Mem
    static final int defaultWemMask = (int) 0xFFFFFFFFFFFFFFFFL;
    static final int defaultWemMaskLow = 0xFFFF;
    static final int defaultWemMaskHgh = 0xFFFF;

    
    /**
     * Dim and base indices are zero-based, while AGU register names add 1.
     */
    static final int firstDim = 0;
    static final int secondDim = 1;
    static final int thirdDim = 2;
    static final int fourthDim = 3;
    /**
     * Number of AGU dims; getActiveDim checks this many bits of each ZPAD_CFG field.
     */
    static final int MAX_NOF_ND_AGU = 4;
    
    static final int firstBase = 0;
    static final int secondBase = 1;
    static final int thirdBase = 2;
    static final int MAX_ND_AGU_BASE = 3;
    
    
}
