/*
 * Configures 16-bit vector division: a BinaryOperands built from this driver's ports, parameters
 * and addresses fills a fresh DivTwoVecs16bits table through its div16 step.
 */
package drivers.sdspV1.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import routine.sdspV1.api.sdspa.DivTwoVecs16bits;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * BinaryOp Div of two 16-bit vectors through the LUT at getLutPortName(0); the api class's table.
 */
public class DivTwoVecs16bitsDriver extends RoutineDriver {

    public DivTwoVecs16bitsDriver() {
        super("DivTwoVecs16bits", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands, Map<String, Integer> opParams, Map<String, Integer> mem) {
        BinaryOperands binary = new BinaryOperands(this, operands, opParams, mem);
        // The estimate is RoutineDriver.defaultOverhead plus the operand loop count.
        setExpectedCycles(DriverArgs.cycles(binary.loop));
        return binary.div16(new DivTwoVecs16bits());
    }
}
