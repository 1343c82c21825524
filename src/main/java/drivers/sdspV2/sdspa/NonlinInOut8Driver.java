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
        Args a = new Args(operands, opParams, mem);
        TensorDescriptor ifmap = a.mant(getInputPortName(0));
        int loop = Args.total(ifmap);
        boolean outUnsigned = a.has("isOfmapUnsigned") ? a.flag("isOfmapUnsigned")
                : Args.unsigned(a.mant(getOutputPortName(0)));
        // An unsigned output takes one more bit of output shift.
        int dexpOut = a.par("outputExp") - a.par("outLutExp") - (outUnsigned ? 1 : 0);
        a.putMem("INPUT_BASE", getInputPortName(0));
        a.put("INPUT_DEXP", a.par("inputExp") - a.par("inLutExp"));
        a.put("LOOP_SIZE", loop);
        for (int i = 0; i < 4; i++)
            a.putMem(i == 0 ? "LUT_BASE" : "LUT" + i + "_BASE", getLutPortName(i));
        a.put("LUT_INC", 1);
        a.putMem("OUTPUT_BASE", getOutputPortName(0));
        a.put("OUTPUT_DEXP", -dexpOut);
        a.put("OFMAP_MODE", outUnsigned ? 3 : 0);
        a.put("RELU_THR", outUnsigned ? 0x7FFF : 0);
        a.put("IFMAP_MODE_TYPE", Args.mode(ifmap));
        // Mode type 3 (unsigned 8 bit) lowers the accumulator output shift by one.
        a.put("VACCU_ML_OUT", 16 - (Args.mode(ifmap) == 3 ? 1 : 0));
        setExpectedCycles(defaultOverhead + loop);
        return a.table();
    }
}
