package drivers.sdspV1.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * BinaryOp Mul of two 16-bit vectors into a 32-bit output written as two halves (output0, output1).
 */
public class MulTwoVecs16In32BitOutVecExpDriver extends RoutineDriver {

    public MulTwoVecs16In32BitOutVecExpDriver() {
        super("MulTwoVecs16In32BitOutVecExp", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands, Map<String, Integer> opParams, Map<String, Integer> mem) {
        BinaryOperands binary = new BinaryOperands(this, operands, opParams, mem);
        setExpectedCycles(DriverArgs.cycles(binary.loop / 2));
        return binary.mul16In32(getRoutine().getName());
    }
}
