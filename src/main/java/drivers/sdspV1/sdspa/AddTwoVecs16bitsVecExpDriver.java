/*
 * Configures the AddTwoVecs16bitsVecExp routine like the plain 16-bit Add, but with an exponent
 * vector whose base and mode are written after the Add fields.
 */
package drivers.sdspV1.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * BinaryOp Add of two 16-bit vectors: the 16-bit Add table plus the B exponent vector.
 */
public class AddTwoVecs16bitsVecExpDriver extends RoutineDriver {

    public AddTwoVecs16bitsVecExpDriver() {
        super("AddTwoVecs16bitsVecExp", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands, Map<String, Integer> opParams, Map<String, Integer> mem) {
        // For indicator 1, expOnB swaps every A and B slot value so the exponent input sits on the
        // B slot.
        BinaryOperands binary = new BinaryOperands(this, operands, opParams, mem).expOnB();
        setExpectedCycles(DriverArgs.cycles(binary.loop));
        return binary.vecs16(DriverArgs.table(getRoutine().getName(), DriverArgs.concat(BinaryOperands.ADD_SUB_16, BinaryOperands.EXP_B)), true, true);
    }
}
