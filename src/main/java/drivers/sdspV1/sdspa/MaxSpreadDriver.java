/*
 * Builds the MaxSpread table from the address map and the loopSize parameter; the tensor operands
 * serve only for the mode type.
 */
package drivers.sdspV1.sdspa;

import static drivers.sdspV1.sdspa.DriverArgs.*;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.MaxVectorTdb;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Spreads each pixel's maximum over its SIMD lanes, in place ("ifmapPort" = "ofmapPort"), for
 * "loopSize" pixels.
 */
public class MaxSpreadDriver extends RoutineDriver {

    public MaxSpreadDriver() {
        super("MaxSpread", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands, Map<String, Integer> opParams, Map<String, Integer> mem) {
        // An absent loopSize gives 0, so LOOP_SIZE is 0 and the cycle estimate is the bare
        // overhead.
        int loop = param(opParams, "loopSize");
        setExpectedCycles(cycles(loop));
        // MODE_TYPE comes from the MaxVector output port's tensor, 0 when that operand is missing.
        return args(getRoutine().getName(), new String[]{"IFMAP_BASE", "OFMAP_BASE", "LOOP_SIZE", "MODE_TYPE"},
                mem(mem, "ifmapPort"), mem(mem, "ofmapPort"), loop, mode(mant(operands, MaxVectorTdb.outputPort)));
    }
}
