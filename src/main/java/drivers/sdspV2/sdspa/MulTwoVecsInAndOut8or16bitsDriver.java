/*
 * Fills the argument table for the equal-width element-wise multiply by handing the operands,
 * params and memory map to TwoVecs.mul, then sets the expected cycles from the loop size it
 * returns.
 */
package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Element-wise product of two vectors whose inputs and output share one width (8 or 16 bits).
 */
public class MulTwoVecsInAndOut8or16bitsDriver extends RoutineDriver {

    public MulTwoVecsInAndOut8or16bitsDriver() {
        super("MulTwoVecsInAndOut8or16bits", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        // false leaves out the vector-exponent base and mode entries; mul moves an unsigned A onto
        // the B slot when B is signed.
        int loop = TwoVecs.mul(this, args, false);
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
