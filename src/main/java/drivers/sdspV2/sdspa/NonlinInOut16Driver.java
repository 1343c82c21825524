/*
 * Builds the argument table for the 16-bit LUT non-linearity. The loop runs once per input
 * element, the four LUT ports and the input and output bases are mapped from memory, and the two
 * exponent gaps become POS and NEG shift pairs. Expected cycles are the element count plus the
 * default overhead.
 */
package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * 16-bit LUT non-linearity (NonLinActFuncEtd): input and output in DSPA memory or DFM (flags
 * isDfmInput0/isDfmOutput0), four LUT copies at LUT offsets 0, 5, 10 and 15, exponent gaps from
 * params inputExp, inLutExp, outLutExp and outputExp.
 */
public class NonlinInOut16Driver extends RoutineDriver {

    public NonlinInOut16Driver() {
        super("NonlinInOut16", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        TensorDescriptor ifmap = args.mant(getInputPortName(0));
        int loop = Args.total(ifmap);
        // Input gap is the input exponent minus the LUT input exponent, e.g. inputExp 5 and
        // inLutExp 3 give 2, which Args.pos and Args.neg turn into the POS and NEG entries.
        int deltaIn = args.param("inputExp") - args.param("inLutExp");
        // The output gap runs the other way: LUT output exponent minus output exponent.
        int deltaOut = args.param("outLutExp") - args.param("outputExp");
        args.put("MODE_TYPE", Args.mode(ifmap));
        for (int i = 0; i < 4; i++)
            args.putMem(i == 0 ? "LUT_BASE" : "LUT" + i + "_BASE", getLutPortName(i));
        args.put("LOOP_SIZE", loop);
        args.putMem("IN_VEC_BASE", getInputPortName(0));
        args.putMem("OUT_VEC_BASE", getOutputPortName(0));
        // A DFM-streamed input or output reads or writes a fixed window, so its increment is 0; a
        // memory operand steps by 1.
        args.put("INPUT_INC", args.flag(getIsDfmInPortName(0)) ? 0 : 1);
        args.put("OUTPUT_INC", args.flag(getIsDfmOutPortName(0)) ? 0 : 1);
        args.put("DELTA_SHIFT_IN_ML_POS", Args.pos(deltaIn));
        args.put("DELTA_SHIFT_IN_ML_NEG", Args.neg(deltaIn));
        args.put("DELTA_SHIFT_OUT_ML_POS", Args.pos(deltaOut));
        args.put("DELTA_SHIFT_OUT_ML_NEG", Args.neg(deltaOut));
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
