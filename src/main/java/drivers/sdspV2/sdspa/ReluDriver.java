/*
 * Builds the ReLU argument table, and through the protected constructor serves subclasses such as
 * PreluDriver that reuse the same arguments under another routine name. Args.inOut maps input and
 * output and returns the loop size, and the upper threshold comes from a box param.
 */
package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.ReluTdb;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * ReLU streamed DFM to DFM with the upper bound ReluTdb.reluThHigh.
 */
public class ReluDriver extends RoutineDriver {

    public ReluDriver() {
        this("Relu");
    }

    /** A routine with the same arguments under another name. */
    protected ReluDriver(String routineName) {
        super(routineName, sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        TensorDescriptor ifmap = args.mant(getInputPortName(0));
        int loop = args.inOut(ifmap, args.mant(getOutputPortName(0)));
        // RELU_THR reads the param named by ReluTdb.reluThHigh rather than a fixed value.
        args.putParam("RELU_THR", ReluTdb.reluThHigh);
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
