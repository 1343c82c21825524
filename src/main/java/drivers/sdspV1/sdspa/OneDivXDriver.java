package drivers.sdspV1.sdspa;

import static drivers.sdspV1.sdspa.DriverArgs.*;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.OneDivXOutFloatTdb;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * 1/x through the LUT with a floating output (mantissa and exponent vectors). Each iteration reads
 * two adjacent inputs ("input" and "ifmapPort1", stepping by "ifmapInc") and writes two results,
 * "loopSize" times.
 */
public class OneDivXDriver extends RoutineDriver {

    private static final String[] ARGS = {"IFMAP0_BASE", "IFMAP1_BASE", "LUT_BASE", "OFMAP_MANT_BASE", "OFMAP_EXP_BASE",
            "LOOP_SIZE", "IFMAP_INC", "OFMAP_INC", "IFMAP_MODE_TYPE", "LUT_MODE_TYPE"};

    public OneDivXDriver() {
        super("OneDivX", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands, Map<String, Integer> opParams, Map<String, Integer> mem) {
        TensorDescriptor in = mant(operands, OneDivXOutFloatTdb.inputPort);
        int loop = param(opParams, "loopSize", size(in) / 2);
        int ifmapInc = param(opParams, "ifmapInc", 2);
        setExpectedCycles(cycles(loop));
        return args(getRoutine().getName(), ARGS, mem(mem, "input"), mem(mem, "ifmapPort1"), mem(mem, "lut"),
                mem(mem, "output"), mem(mem, "ofmapExpPort"), loop, ifmapInc, ifmapInc, mode(in),
                mode(mant(operands, OneDivXOutFloatTdb.lutPort)));
    }
}
