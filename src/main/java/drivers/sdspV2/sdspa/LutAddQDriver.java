package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * LUT activation followed by the residual add and requantization; also the parallel ReLU mode of
 * ActivationQEtd, which has no residual (its residual addresses are 0).
 */
public class LutAddQDriver extends RoutineDriver {

    public LutAddQDriver() {
        super("LutAddQ", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args a = new Args(operands, opParams, mem);
        int loop = LutQ.fill(a, true, false);
        setExpectedCycles(defaultOverhead + loop);
        return a.table();
    }
}
