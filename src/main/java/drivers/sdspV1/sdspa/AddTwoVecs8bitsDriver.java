package drivers.sdspV1.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * BinaryOp Add of two 8-bit vectors with scalar exponents (the 8-bit Sub table with vadd).
 */
public class AddTwoVecs8bitsDriver extends RoutineDriver {

    public AddTwoVecs8bitsDriver() {
        super("AddTwoVecs8bits", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands, Map<String, Integer> opParams, Map<String, Integer> mem) {
        BinaryOperands binary = new BinaryOperands(this, operands, opParams, mem);
        setExpectedCycles(DriverArgs.cycles(binary.loop));
        return binary.add8(getRoutine().getName());
    }
}
