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
        Args a = new Args(operands, opParams, mem);
        TensorDescriptor in0 = a.mant(getInputPortName(0));
        int loop = Args.total(in0);
        a.putMem("INPUT0_BASE", getInputPortName(0));
        a.putMem("INPUT1_BASE", getInputPortName(1));
        a.putMem("OUT_MANT_BASE", "outMant");
        for (int i = 0; i < 4; i++)
            a.putMem("LUT" + i + "_BASE", getLutPortName(i));
        a.putPar("IS_DFM_INPUT", "isDfmInput");
        a.putPar("IS_DFM_OUTPUT", "isDfmOutput");
        // A DFM stream is read from a fixed window, memory is walked element by element.
        a.put("INPUT_INC", a.flag("isDfmInput") ? 0 : 1);
        a.put("OUTPUT_INC", a.flag("isDfmOutput") ? 0 : 1);
        a.putPar("NLU_OUT_EXP", "nluOutExp");
        a.putPar("EXP_OUT", "expOut");
        a.put("LOOP_SIZE", loop);
        a.put("IFMAP_MODE_TYPE", Args.mode(in0));
        setExpectedCycles(defaultOverhead + loop);
        return a.table();
    }
}
