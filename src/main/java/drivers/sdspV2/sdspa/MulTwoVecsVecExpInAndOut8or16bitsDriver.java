/*
 * Fills the argument table for the element-wise multiply with a vector exponent by delegating to
 * TwoVecs.mul, then charges the returned loop size plus the default overhead as expected cycles.
 */
package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Element-wise product of two equal-width vectors where one input carries a vector exponent
 * (memory key input2).
 */
public class MulTwoVecsVecExpInAndOut8or16bitsDriver extends RoutineDriver {

    public MulTwoVecsVecExpInAndOut8or16bitsDriver() {
        super("MulTwoVecsVecExpInAndOut8or16bits", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        // true adds VEC_EXP_BASE from input port 2's memory address and VEC_EXP_MODE_TYPE from the
        // exponent of the input the vector-exponent indicator picks.
        int loop = TwoVecs.mul(this, args, true);
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
