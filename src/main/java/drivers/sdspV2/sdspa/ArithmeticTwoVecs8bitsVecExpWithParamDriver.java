package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Add, Sub, Min or Max (param arithmeticType) of two 8-bit inputs, one of them with a vector
 * exponent, with the ReLU bound reluThr computed by BinaryOpEtd.
 */
public class ArithmeticTwoVecs8bitsVecExpWithParamDriver extends RoutineDriver {

    public ArithmeticTwoVecs8bitsVecExpWithParamDriver() {
        this("ArithmeticTwoVecs8bitsVecExpWithParam");
    }

    /** A routine with the same arguments under another name. */
    protected ArithmeticTwoVecs8bitsVecExpWithParamDriver(String routineName) {
        super(routineName, sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        int loop = TwoVecs.arithmetic(this, args, true);
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
