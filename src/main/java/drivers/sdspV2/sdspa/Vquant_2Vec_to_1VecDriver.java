package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;

import java.util.Collections;
import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * 16-to-8-bit cast of CastEtd: the even and odd slices along param simdOutIdx arrive as two DFM
 * streams (input0, input1) and leave as one (output0). Same routine and table as Vquant2to1Driver.
 */
public class Vquant_2Vec_to_1VecDriver extends RoutineDriver {

    public Vquant_2Vec_to_1VecDriver() {
        super("Vquant_2Vec_to_1Vec", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args a = new Args(operands, opParams, mem);
        TensorDescriptor ifmap = a.mant(getInputPortName(0));
        TensorDescriptor ofmap = a.mant(getOutputPortName(0));
        int total = Args.total(ifmap);
        int d = Args.dim(ifmap, a.par("simdOutIdx"));
        // The even slices take the rounded-up half of the simd slices, the odd ones the rest; with one
        // slice both streams read the whole tensor.
        int pairs = total, pred = total;
        if (total > 1 && d > 1) {
            pairs = total / d * ((d + 1) / 2);
            pred = total / d * (d / 2);
        }
        // DFM streams are read from fixed windows, so every increment is 0.
        int loop = Vquant.fill(a, a.mem("input0"), a.mem("input1"), a.mem("output0"), ifmap, ofmap,
                Collections.nCopies(ifmap == null ? 0 : ifmap.getNofDim(), 0), pairs, pairs, pred,
                a.par("reluTh"), a.par("deltaExp"));
        setExpectedCycles(defaultOverhead + loop);
        return a.table();
    }
}
