package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Writes paramToDup into the masked lanes of one SIMD slice (VectorGeneratorExe). The param
 * "output" holds the lane write mask, while the memory key "output" holds the address; loopSize
 * is the slice size, since the operands are the calling box's ports.
 */
public class VectorGeneratorDriver extends RoutineDriver {

    public VectorGeneratorDriver() {
        super("VectorGenerator", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        int loop = args.param("loopSize");
        args.putMem("OUTPUT_BASE", "output");
        args.putParam("PARAM_TO_DUP", "paramToDup");
        args.putParam("IFMAP_MODE_TYPE", "ifmapModeType");
        args.put("LOOP_SIZE", loop);
        args.putParam("OUTPUT_MASK", "output");
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
