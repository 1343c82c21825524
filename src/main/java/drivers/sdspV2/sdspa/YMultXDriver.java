/*
 * Builds the YMultX argument table from the box's operands, params and memory addresses, then sets
 * the expected cycles. One count, taken from the output mantissa descriptor, drives both the loop
 * size and the cycle estimate, so the input descriptors only supply their mode types.
 */
package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.YMultXTdb;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Multiplies input Y by input X with its exponent (YMultXEtd): both inputs in DSPA memory, the
 * output through DFM.
 */
public class YMultXDriver extends RoutineDriver {

    public YMultXDriver() {
        super("YMultX", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        TensorDescriptor ofmap = args.mant(YMultXTdb.outputPort);
        // The output's total count is the loop size, so the output shape alone sets how many steps
        // the routine runs.
        int loop = Args.total(ofmap);
        args.putMem("INPUT_Y_BASE", "inputY");
        args.putMem("INPUT_X_BASE", "inputX");
        args.putMem("INPUT_X_EXP_BASE", "ifmapXExpPort");
        args.putMem("OUTPUT_BASE", "output");
        args.putParam("OUTPUT_UNSIGNED", "outputUnsigned");
        args.putParam("RELU_THR", "reluThHigh");
        args.putParam("CHANNELS_IN_SIMD", "channelsInSimd");
        args.put("LOOP_SIZE", loop);
        // Each operand's mode type comes from its own mantissa descriptor, so Y, X and the output
        // are set independently.
        args.put("IFMAP_Y_MODE_TYPE", Args.mode(args.mant(YMultXTdb.inputYPort)));
        args.put("IFMAP_X_MODE_TYPE", Args.mode(args.mant(YMultXTdb.inputXPort)));
        args.put("OFMAP_MODE_TYPE", Args.mode(ofmap));
        // Expected cycles are the fixed overhead plus one per loop step.
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
