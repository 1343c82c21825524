package drivers.sdspV1.sdspa;

import static drivers.sdspV1.sdspa.DriverArgs.*;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.MaxVectorTdb;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Maximum over the channels of every pixel on two streamed paths. The input arrives as [channels,
 * pixels]; the pixels are split ceil/floor between the paths, or the channels when there is a
 * single pixel (the two partial maxima are then combined), as MaxVectorEtd splits the copies.
 */
public class MaxVector2PathDriver extends RoutineDriver {

    private static final String[] ARGS = {"IFMAP0_BASE", "IFMAP1_BASE", "OFMAP0_BASE", "OFMAP1_BASE", "LOOP_SIZE0",
            "LOOP_SIZE1", "VARU_SIL_BLOCK", "COMBINE_PATH", "CHANNELS_IN_SIMD", "SIMD_IN_LOGIC_SIZE", "VARU_MODE_TYPE"};

    public MaxVector2PathDriver() {
        super("MaxVector2Path", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands, Map<String, Integer> opParams, Map<String, Integer> mem) {
        TensorDescriptor in = mant(operands, MaxVectorTdb.inputPort);
        int channels = dim(in, 0);
        int pixels = dim(in, 1);
        boolean combine = pixels == 1;
        int loop0 = combine ? (channels + 1) / 2 : (pixels + 1) / 2 * channels;
        int loop1 = combine ? channels / 2 : pixels / 2 * channels;
        boolean channelsInSimd = param(opParams, MaxVectorTdb.chIdxParam) == param(opParams, MaxVectorTdb.simdIdxParam);
        setExpectedCycles(cycles(Math.max(loop0, loop1)));
        return args(getRoutine().getName(), ARGS, mem(mem, "ifmapPort0"), mem(mem, "ifmapPort1"), mem(mem, "ofmapPort0"),
                mem(mem, "ofmapPort1"), loop0, loop1, combine ? loop0 : channels, combine ? 1 : 0, channelsInSimd ? 1 : 0,
                param(opParams, "simdInLogicSize"), mode(in));
    }
}
