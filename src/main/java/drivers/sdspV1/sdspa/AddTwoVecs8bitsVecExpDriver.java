package drivers.sdspV1.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * BinaryOp Add of two 8-bit vectors with a streamed exponent vector on the B slot.
 */
public class AddTwoVecs8bitsVecExpDriver extends RoutineDriver {

    public AddTwoVecs8bitsVecExpDriver() {
        super("AddTwoVecs8bitsVecExp", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands, Map<String, Integer> opParams, Map<String, Integer> mem) {
        BinaryOperands binary = new BinaryOperands(this, operands, opParams, mem).expOnB();
        setExpectedCycles(DriverArgs.cycles(binary.loop));
        return binary.add8VecExp(getRoutine().getName());
    }
}
