/*
 * Configures 16-bit elementwise multiply with a 16-bit result: a BinaryOperands over this driver's
 * ports, parameters and addresses fills a fresh MulTwoVecs16bits table through mul16.
 */
package drivers.sdspV1.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import routine.sdspV1.api.sdspa.MulTwoVecs16bits;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * BinaryOp Mul of two 16-bit vectors into 16 bits; the api class's table.
 */
public class MulTwoVecs16bitsDriver extends RoutineDriver {

    public MulTwoVecs16bitsDriver() {
        super("MulTwoVecs16bits", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands, Map<String, Integer> opParams, Map<String, Integer> mem) {
        BinaryOperands binary = new BinaryOperands(this, operands, opParams, mem);
        // Unlike the 32-bit-output variant, which halves the loop, the estimate uses the full
        // operand loop count.
        setExpectedCycles(DriverArgs.cycles(binary.loop));
        return binary.mul16(new MulTwoVecs16bits(), false);
    }
}
