package drivers.sdspV1.sdspa;

import static drivers.sdspV1.sdspa.DriverArgs.*;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Writes "loopSize" vectors of the duplicated "paramToDup" (mode "ifmapModeType") to the streamed
 * "output", so the output pointer does not advance.
 */
public class VectorGeneratorDriver extends RoutineDriver {

    public VectorGeneratorDriver() {
        super("VectorGenerator", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands, Map<String, Integer> opParams, Map<String, Integer> mem) {
        int loop = param(opParams, "loopSize");
        setExpectedCycles(cycles(loop));
        return args(getRoutine().getName(), new String[]{"LOOP_SIZE", "INC", "PARAMETER", "MODE_TYPE", "OFMAP_PTR"},
                loop, 0, param(opParams, "paramToDup"), param(opParams, "ifmapModeType"), mem(mem, "output"));
    }
}
