/*
 * Configures the SDSPA routine SumOfSqr. The loop size and the expected cycles both equal the
 * element count of the first input's mantissa. The table carries the input address and the
 * addresses of the first two output ports.
 */
package drivers.sdspV1.sdspa;

import static drivers.sdspV1.sdspa.DriverArgs.*;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Sum of squares of a streamed input ("input0"), written as two words at "output0" and
 * "output1".
 */
public class SumOfSqrDriver extends RoutineDriver {

    /**
     * The six values passed to args in getConfig line up with these six names one by one, in this
     * order.
     */
    private static final String[] ARGS = {"IFMAP_BASE", "OFMAP0_BASE", "OFMAP1_BASE", "LOOP_SIZE", "IFMAP_MODE_TYPE",
            "OFMAP_MODE_TYPE"};

    public SumOfSqrDriver() {
        super("SumOfSqr", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands, Map<String, Integer> opParams, Map<String, Integer> mem) {
        TensorDescriptor in = mant(operands, getInPortName(0));
        setExpectedCycles(cycles(size(in)));
        // Only the first output's mode is passed; the descriptor of the second output port is
        // never read.
        return args(getRoutine().getName(), ARGS, mem(mem, getInPortName(0)), mem(mem, getOutPortName(0)),
                mem(mem, getOutPortName(1)), size(in), mode(in), mode(mant(operands, getOutPortName(0))));
    }
}
