/*
 * Builds the argument table for the sum of squares. The loop runs once per input element, the
 * input and both output ports are mapped from memory, and mode types come from the input and from
 * output 0. Expected cycles are the element count plus the default overhead.
 */
package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Sum of squared values (SumAbsSquaredEtd): input through DFM, two outputs in DSPA memory.
 */
public class SumOfSqrDriver extends RoutineDriver {

    public SumOfSqrDriver() {
        super("SumOfSqr", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        TensorDescriptor ifmap = args.mant(getInputPortName(0));
        int loop = Args.total(ifmap);
        args.putMem("INPUT_BASE", getInputPortName(0));
        args.putMem("OUTPUT0_BASE", getOutputPortName(0));
        args.putMem("OUTPUT1_BASE", getOutputPortName(1));
        args.put("LOOP_SIZE", loop);
        args.put("IFMAP_MODE_TYPE", Args.mode(ifmap));
        // Only output 0's mode type is passed; output 1 gets a base address but no mode entry.
        args.put("OFMAP_MODE_TYPE", Args.mode(args.mant(getOutputPortName(0))));
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
