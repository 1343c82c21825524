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
        Args a = new Args(operands, opParams, mem);
        TensorDescriptor ifmap = a.mant(getInputPortName(0));
        int loop = Args.total(ifmap);
        int deltaIn = a.par("inputExp") - a.par("inLutExp");
        int deltaOut = a.par("outLutExp") - a.par("outputExp");
        a.put("MODE_TYPE", Args.mode(ifmap));
        for (int i = 0; i < 4; i++)
            a.putMem(i == 0 ? "LUT_BASE" : "LUT" + i + "_BASE", getLutPortName(i));
        a.put("LOOP_SIZE", loop);
        a.putMem("IN_VEC_BASE", getInputPortName(0));
        a.putMem("OUT_VEC_BASE", getOutputPortName(0));
        a.put("INPUT_INC", a.flag(getIsDfmInPortName(0)) ? 0 : 1);
        a.put("OUTPUT_INC", a.flag(getIsDfmOutPortName(0)) ? 0 : 1);
        a.put("DELTA_SHIFT_IN_ML_POS", Args.pos(deltaIn));
        a.put("DELTA_SHIFT_IN_ML_NEG", Args.neg(deltaIn));
        a.put("DELTA_SHIFT_OUT_ML_POS", Args.pos(deltaOut));
        a.put("DELTA_SHIFT_OUT_ML_NEG", Args.neg(deltaOut));
        setExpectedCycles(defaultOverhead + loop);
        return a.table();
    }
}
