package drivers.sdspV1.sdspa;

import static drivers.sdspV1.sdspa.DriverArgs.*;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.CropResizeTdb;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Nearest-neighbour resize of one input buffer (DSPA "input0") into "outPort".
 */
public class ResizeNNDriver extends RoutineDriver {

    public ResizeNNDriver() {
        super("ResizeNearestN", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands, Map<String, Integer> opParams, Map<String, Integer> mem) {
        TensorDescriptor in = mant(operands, CropResizeTdb.input0Port);
        TensorDescriptor out = mant(operands, CropResizeTdb.outputPort);
        setExpectedCycles(cycles(size(out)));
        return resize(getRoutine().getName(), new String[]{"IFMAP_BASE", "OFMAP_BASE"}, new int[]{mem(mem, "input0"), mem(mem, "outPort")},
                in, out, opParams);
    }

    /** Base arguments, then the item counts, loop size (output size) and mode types of a resize routine. */
    static Map<String, Tuple2<Integer, Integer>> resize(String routine, String[] bases, int[] baseValues, TensorDescriptor in,
            TensorDescriptor out, Map<String, Integer> params) {
        String[] names = concat(bases, "NITEMS_IN_X", "NITEMS_IN_Y", "NITEMS_OUT_X", "NITEMS_OUT_Y", "LOOP_SIZE",
                "IFMAP_MODE_TYPE", "OFMAP_MODE_TYPE");
        int[] values = java.util.Arrays.copyOf(baseValues, names.length);
        int[] rest = {param(params, CropResizeTdb.nItemsInX), param(params, CropResizeTdb.nItemsInY),
                param(params, CropResizeTdb.nItemsOutX), param(params, CropResizeTdb.nItemsOutY), size(out), mode(in), mode(out)};
        System.arraycopy(rest, 0, values, baseValues.length, rest.length);
        return args(routine, names, values);
    }
}
