package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.MaxVectorTdb;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Element-wise maximum over vectors in two DFM paths (MaxVectorEtd). The input operand is already
 * in [channels, pixels] order; the pixels are split in two halves, or the channels when there is
 * a single pixel (COMBINE_PATH).
 */
public class MaxVector2PathDriver extends RoutineDriver {

    public MaxVector2PathDriver() {
        super("MaxVector2Path", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        TensorDescriptor ifmap = args.mant(MaxVectorTdb.inputPort);
        int channels = Args.dim(ifmap, 0);
        int pixels = Args.dim(ifmap, 1);
        int combinePath = pixels == 1 ? 1 : 0;
        // The split dimension gets ceil and floor halves, e.g. 7 gives 4 and 3.
        int split = combinePath == 1 ? channels : pixels;
        int other = combinePath == 1 ? pixels : channels;
        int loop0 = (split + 1) / 2 * other;
        int loop1 = split / 2 * other;
        args.putMem("IFMAP0_BASE", RoutineDriver.getIfmapPortName(0));
        args.putMem("IFMAP1_BASE", RoutineDriver.getIfmapPortName(1));
        args.putMem("OFMAP0_BASE", RoutineDriver.getOfmapPortName(0));
        args.putMem("OFMAP1_BASE", RoutineDriver.getOfmapPortName(1));
        args.put("LOOP_SIZE0", loop0);
        args.put("LOOP_SIZE1", loop1);
        args.put("COMBINE_PATH", combinePath);
        args.put("IFMAP_MODE_TYPE", Args.mode(ifmap));
        setExpectedCycles(defaultOverhead + loop0);
        return args.table();
    }
}
