/*
 * Builds the argument table for the two-path 1/sqrt routine. FloatOut.twoPath sets the shared
 * float-output entries with outputExp as exponent param and returns the loop size, then epsilon,
 * the input exponent and the input and LUT mode types are added.
 */
package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.NonLinOutFloatTdb;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * 1/sqrt(x + epsilon) with float output in two paths (NonLinOutFloatEtd). The 32-bit epsilon goes
 * out as two 16-bit halves.
 */
public class OneDivSqrt2PathDriver extends RoutineDriver {

    public OneDivSqrt2PathDriver() {
        super("OneDivSqrt2Path", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        int loop = FloatOut.twoPath(args, "outputExp");
        int epsilon = args.param("epsilonMant");
        // The high half uses an arithmetic shift, so a negative epsilon keeps its sign; the low
        // half is masked to 16 unsigned bits, e.g. 0x12345 gives 1 and 0x2345.
        args.put("EPSILON_16BIT_HIGH", epsilon >> 16);
        args.put("EPSILON_16BIT_LOW", epsilon & 0xFFFF);
        args.put("IN_EXP", args.param("inExp") - 2);
        args.put("IFMAP_MODE_TYPE", Args.mode(args.mant(NonLinOutFloatTdb.inputPort)));
        args.put("LUT_MODE_TYPE", Args.mode(args.mant(NonLinOutFloatTdb.lutPort)));
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
