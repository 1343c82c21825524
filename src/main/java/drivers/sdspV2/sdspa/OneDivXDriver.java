/*
 * Builds the argument table for the two-path 1/x routine: FloatOut.twoPath fills the shared
 * float-output entries, here keyed by the ofmapExpPort param, and returns the loop size, to which
 * the input and LUT mode types and the expected cycles are added.
 */
package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.OneDivXOutFloatTdb;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * 1/x with float output in two paths (OneDivXOutFloatEtd).
 */
public class OneDivXDriver extends RoutineDriver {

    public OneDivXDriver() {
        super("OneDivX", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        int loop = FloatOut.twoPath(args, "ofmapExpPort");
        args.put("IFMAP_MODE_TYPE", Args.mode(args.mant(OneDivXOutFloatTdb.inputPort)));
        args.put("LUT_MODE_TYPE", Args.mode(args.mant(OneDivXOutFloatTdb.lutPort)));
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
