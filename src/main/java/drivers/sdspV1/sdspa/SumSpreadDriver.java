/*
 * Configures the SDSPA routine SumSpread from opParams and addresses alone, with no tensor
 * descriptor read. The expected cycles cover both phases, the vector count plus the correction
 * steps. For example, 64 vectors and 8 correction steps give cycles(72).
 */
package drivers.sdspV1.sdspa;

import static drivers.sdspV1.sdspa.DriverArgs.*;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Spreads the softmax sums over their SIMD lanes in place (the four outputs share the sum base),
 * then corrects the padded tail of each pixel ("correctionLoopSize" steps) with the exp results.
 */
public class SumSpreadDriver extends RoutineDriver {

    /**
     * These port names are the keys looked up in mem for the six base addresses.
     */
    public static final String ifmapPort = "ifmap";
    public static final String output0Port = "output0";
    public static final String output1Port = "output1";
    public static final String output2Port = "output2";
    public static final String output3Port = "output3";
    public static final String powExpPort = "powExp";

    /**
     * There are fourteen names, and the fourteen values in getConfig match them position by
     * position.
     */
    private static final String[] ARGS = {"IFMAP_BASE", "OFMAP0_BASE", "OFMAP1_BASE", "OFMAP2_BASE", "OFMAP3_BASE",
            "POW_EXP_BASE", "NUMBER_OF_VECTORS", "MODE_TYPE", "OFMAP_INC", "PAD_LOGIC_IDX", "CORRECTION_LOOP_SIZE",
            "PAD_INC", "PAD_LENGTH", "SHIFT_VALUE_FOR_PAD_CORRECTION"};

    public SumSpreadDriver() {
        super("SumSpread", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands, Map<String, Integer> opParams, Map<String, Integer> mem) {
        int vectors = param(opParams, "numberOfVectors");
        int correction = param(opParams, "correctionLoopSize");
        setExpectedCycles(cycles(vectors + correction));
        // The four output bases come from separate ports, and IFMAP_BASE is read under "ifmap".
        // The last value is read under the param key shiftValeFOrPadCorrection, spelled exactly as
        // here.
        return args(getRoutine().getName(), ARGS, mem(mem, ifmapPort), mem(mem, output0Port), mem(mem, output1Port),
                mem(mem, output2Port), mem(mem, output3Port), mem(mem, powExpPort), vectors, param(opParams, "modeType"),
                param(opParams, "ofmapInc"), param(opParams, "padLogicIdx"), correction, param(opParams, "padInc"),
                param(opParams, "padLength"), param(opParams, "shiftValeFOrPadCorrection"));
    }
}
