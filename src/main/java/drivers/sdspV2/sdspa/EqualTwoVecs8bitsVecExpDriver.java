/*
 * Fills the EqualTwoVecs8bitsVecExp argument table: TwoVecs.equal, with its flag set, writes the
 * entries into Args, and expected cycles are defaultOverhead plus the loop count it returns.
 */
package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Element-wise equality of two 8-bit vectors, one with a vector exponent.
 */
public class EqualTwoVecs8bitsVecExpDriver extends RoutineDriver {

    public EqualTwoVecs8bitsVecExpDriver() {
        super("EqualTwoVecs8bitsVecExp", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        // Besides the routine name, passing true is the only change from EqualTwoVecs8bitsDriver.
        int loop = TwoVecs.equal(this, args, true);
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
