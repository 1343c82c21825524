/*
 * Configures the SDSPA routine SubTwoVecs16bits. getConfig wraps its inputs in a BinaryOperands
 * and takes the expected cycles from that object's loop count. It then lets vecs16 fill the
 * argument table laid out by a new SubTwoVecs16bits api instance.
 */
package drivers.sdspV1.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import routine.sdspV1.api.sdspa.SubTwoVecs16bits;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * BinaryOp Sub of two 16-bit vectors with scalar exponents; the api class's table.
 */
public class SubTwoVecs16bitsDriver extends RoutineDriver {

    public SubTwoVecs16bitsDriver() {
        super("SubTwoVecs16bits", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands, Map<String, Integer> opParams, Map<String, Integer> mem) {
        BinaryOperands binary = new BinaryOperands(this, operands, opParams, mem);
        setExpectedCycles(DriverArgs.cycles(binary.loop));
        return binary.vecs16(new SubTwoVecs16bits(), true, false);
    }
}
