package drivers.sdspV1.sdspa;

import static drivers.sdspV1.sdspa.DriverArgs.*;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.YMultXTdb;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Y times a floating X (mantissa and exponent, DSPA) into the streamed output. X holds one value
 * per channel: it steps over the channels (dim chIdx of the unflipped output) and repeats for every
 * pixel. "channelsInSimd" tells whether the channels lie in the SIMD dim.
 */
public class YMultXDriver extends RoutineDriver {

    private static final String[] ARGS = {"IFMAP_Y_BASE", "IFMAP_X_BASE", "IFMAP_X_EXP_BASE", "OFMAP_BASE", "LOOP_SIZE",
            "NUM_OF_CHANNELS", "NUM_OF_PIXELS", "IFMAP_Y_INC", "IFMAP_X_INC", "CHANNELS_IN_SIMD", "OUTPUT_UNSIGNED", "RELU_THR",
            "IFMAP_Y_MODE_TYPE", "IFMAP_X_MODE_TYPE", "IFMAP_X_EXP_MODE_TYPE", "OFMAP_MODE_TYPE"};

    public YMultXDriver() {
        super("YMultX", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands, Map<String, Integer> opParams, Map<String, Integer> mem) {
        TensorDescriptor y = mant(operands, YMultXTdb.inputYPort);
        TensorDescriptor x = mant(operands, YMultXTdb.inputXPort);
        TensorDescriptor out = mant(operands, YMultXTdb.outputPort);
        int loop = size(out);
        int channels = dim(out, param(opParams, YMultXTdb.chIdxParam));
        setExpectedCycles(cycles(loop));
        return args(getRoutine().getName(), ARGS, mem(mem, "inputY"), mem(mem, "inputX"), mem(mem, "ifmapXExpPort"),
                mem(mem, "output"), loop, channels, loop / Math.max(1, channels), inc(y, false), inc(x, false),
                param(opParams, "channelsInSimd"), param(opParams, "outputUnsigned"),
                param(opParams, "reluThHigh", defaultRelu(out)), mode(y), mode(x), mode(exp(operands, YMultXTdb.inputXPort)),
                mode(out));
    }
}
