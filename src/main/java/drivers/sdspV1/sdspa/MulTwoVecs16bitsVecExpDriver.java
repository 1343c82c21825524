/*
 * Configures the SDSPA routine MulTwoVecs16bitsVecExp. getConfig wraps the call's operands, params
 * and addresses in a BinaryOperands and takes the expected cycles from its loop count. It then has
 * mul16 fill the argument table.
 */
package drivers.sdspV1.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * BinaryOp Mul of two 16-bit vectors: the 16-bit Mul table plus the exponent vector.
 */
public class MulTwoVecs16bitsVecExpDriver extends RoutineDriver {

    public MulTwoVecs16bitsVecExpDriver() {
        super("MulTwoVecs16bitsVecExp", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands, Map<String, Integer> opParams, Map<String, Integer> mem) {
        BinaryOperands binary = new BinaryOperands(this, operands, opParams, mem);
        setExpectedCycles(DriverArgs.cycles(binary.loop));
        // The argument names come from joining BinaryOperands.MUL_16 with VEC_EXP under this
        // routine's name.
        return binary.mul16(DriverArgs.table(getRoutine().getName(), DriverArgs.concat(BinaryOperands.MUL_16, BinaryOperands.VEC_EXP)), true);
    }
}
