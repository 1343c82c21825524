package drivers.sdspV1.sdspa;

import static drivers.sdspV1.sdspa.DriverArgs.*;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Float to fix: shifts "in" (DSPA) by the vector "shift" (DSPA) plus the scalar "extraShift"
 * (0 when the box has none) into the streamed "out". A single-element operand is broadcast.
 */
public class VecAndScalarShiftDriver extends RoutineDriver {

    private static final String[] ARGS = {"IFMAP_BASE", "VECTOR_SHIFT_BASE", "OFMAP_BASE", "IFMAP_NODE_TYPE", "IFMAP_SIZE",
            "SCALAR_SHIFT_VALUE", "INC_IFMAP", "INC_VECTOR_SHIFT", "INC_OUT", "VECTOR_SHIFT_SIZE"};

    public VecAndScalarShiftDriver() {
        super("VecAndScalarShift", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands, Map<String, Integer> opParams, Map<String, Integer> mem) {
        TensorDescriptor in = mant(operands, "in");
        TensorDescriptor shift = mant(operands, "shift");
        setExpectedCycles(cycles(Math.max(size(in), size(shift))));
        return args(getRoutine().getName(), ARGS, mem(mem, "in"), mem(mem, "shift"), mem(mem, "out"), mode(in), size(in),
                param(opParams, "extraShift"), inc(in, false), inc(shift, false), 0, size(shift));
    }
}
