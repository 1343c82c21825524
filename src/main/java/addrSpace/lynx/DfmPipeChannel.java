package addrSpace.lynx;

/** DFM pipe channels of LYNX; channel k carries PSUM output k to input port k of the next box. */
public enum DfmPipeChannel {
    CH0, CH1, CH2, CH3, CH4, CH5, CH6, CH7
}
