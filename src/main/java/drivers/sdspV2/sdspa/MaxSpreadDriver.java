package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.MaxVectorTdb;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Reduces the max vectors of MaxVectorEtd further in one path and spreads the result in place,
 * when the channels lie on the SIMD dimension; loopSize is the pixel count.
 */
public class MaxSpreadDriver extends RoutineDriver {

    public MaxSpreadDriver() {
        super("MaxSpread", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        int loop = args.param("loopSize");
        args.putMem("IFMAP_BASE", "ifmapPort");
        args.putMem("OFMAP_BASE", "ofmapPort");
        args.put("LOOP_SIZE", loop);
        args.put("IFMAP_MODE_TYPE", Args.mode(args.mant(MaxVectorTdb.outputPort)));
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
