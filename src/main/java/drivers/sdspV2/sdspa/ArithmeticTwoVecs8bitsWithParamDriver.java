package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Add, Sub, Min or Max (param arithmeticType) of two 8-bit inputs, with the ReLU bound reluThr
 * computed by BinaryOpEtd.
 */
public class ArithmeticTwoVecs8bitsWithParamDriver extends RoutineDriver {

    public ArithmeticTwoVecs8bitsWithParamDriver() {
        super("ArithmeticTwoVecs8bitsWithParam", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args a = new Args(operands, opParams, mem);
        int loop = TwoVecs.arithmetic(this, a, false);
        setExpectedCycles(defaultOverhead + loop);
        return a.table();
    }
}
