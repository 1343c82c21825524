package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * 8-bit LUT non-linearity (NonLinActFuncEtd): input and output always streamed through DFM, four
 * LUT copies at LUT offsets 0, 5, 10 and 15.
 */
public class NonlinInOut8Driver extends RoutineDriver {

    public NonlinInOut8Driver() {
        super("NonlinInOut8", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        TensorDescriptor ifmap = args.mant(getInputPortName(0));
        int loop = Args.total(ifmap);
        boolean outUnsigned = args.has("isOfmapUnsigned") ? args.flag("isOfmapUnsigned")
                : Args.unsigned(args.mant(getOutputPortName(0)));
        // An unsigned output takes one more bit of output shift.
        int dexpOut = args.param("outputExp") - args.param("outLutExp") - (outUnsigned ? 1 : 0);
        args.putMem("INPUT_BASE", getInputPortName(0));
        args.put("INPUT_DEXP", args.param("inputExp") - args.param("inLutExp"));
        args.put("LOOP_SIZE", loop);
        for (int i = 0; i < 4; i++)
            args.putMem(i == 0 ? "LUT_BASE" : "LUT" + i + "_BASE", getLutPortName(i));
        args.put("LUT_INC", 1);
        args.putMem("OUTPUT_BASE", getOutputPortName(0));
        args.put("OUTPUT_DEXP", -dexpOut);
        args.put("OFMAP_MODE", outUnsigned ? 3 : 0);
        args.put("RELU_THR", outUnsigned ? 0x7FFF : 0);
        args.put("IFMAP_MODE_TYPE", Args.mode(ifmap));
        // Mode type 3 (unsigned 8 bit) lowers the accumulator output shift by one.
        args.put("VACCU_ML_OUT", 16 - (Args.mode(ifmap) == 3 ? 1 : 0));
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
