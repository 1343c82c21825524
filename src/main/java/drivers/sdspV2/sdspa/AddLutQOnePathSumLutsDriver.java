/*
 * Configures the SDSPA routine AddLutQOnePathSumLuts through the same Args and LutQ.fill path as
 * AddLutQDriver, but with the flags reversed: false, true instead of true, false. fill returns the
 * loop count, and adding defaultOverhead to it gives the expected cycles.
 */
package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * LUT activation in one path summing four LUT copies (ActivationQEtd, LUT modes 1 and 2), without
 * residual.
 */
public class AddLutQOnePathSumLutsDriver extends RoutineDriver {

    public AddLutQOnePathSumLutsDriver() {
        super("AddLutQOnePathSumLuts", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        int loop = LutQ.fill(args, false, true);
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
