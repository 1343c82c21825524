package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Element-wise division of two 8-bit vectors through the reciprocal LUT, with a vector exponent
 * on the dividend.
 */
public class DivTwoVecs8bitsVecExpDriver extends RoutineDriver {

    public DivTwoVecs8bitsVecExpDriver() {
        super("DivTwoVecs8bitsVecExp", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        int loop = TwoVecs.div(this, args, true);
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
