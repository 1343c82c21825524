package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Square root with float output (FloatRootEtd): two input halves, read directly or through DFM,
 * four LUT slices and the mantissa output.
 */
public class FloatRootDriver extends RoutineDriver {

    public FloatRootDriver() {
        super("FloatRoot", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        TensorDescriptor in0 = args.mant(getInputPortName(0));
        int loop = Args.total(in0);
        args.putMem("INPUT0_BASE", getInputPortName(0));
        args.putMem("INPUT1_BASE", getInputPortName(1));
        args.putMem("OUT_MANT_BASE", "outMant");
        for (int i = 0; i < 4; i++)
            args.putMem("LUT" + i + "_BASE", getLutPortName(i));
        args.putParam("IS_DFM_INPUT", "isDfmInput");
        args.putParam("IS_DFM_OUTPUT", "isDfmOutput");
        // A DFM stream is read from a fixed window, memory is walked element by element.
        args.put("INPUT_INC", args.flag("isDfmInput") ? 0 : 1);
        args.put("OUTPUT_INC", args.flag("isDfmOutput") ? 0 : 1);
        args.putParam("NLU_OUT_EXP", "nluOutExp");
        args.putParam("EXP_OUT", "expOut");
        args.put("LOOP_SIZE", loop);
        args.put("IFMAP_MODE_TYPE", Args.mode(in0));
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
