package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Element-wise division of two 8-bit vectors through the reciprocal LUT (three LUT addresses
 * along LUT axis 0).
 */
public class DivTwoVecs8bitsDriver extends RoutineDriver {

    public DivTwoVecs8bitsDriver() {
        super("DivTwoVecs8bits", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        int loop = TwoVecs.div(this, args, false);
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
