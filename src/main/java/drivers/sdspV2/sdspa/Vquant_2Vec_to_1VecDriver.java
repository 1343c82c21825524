package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.ReluTdb;

import java.util.Collections;
import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * 16-to-8-bit cast of CastEtd: the even and odd slices along param simdOutIdx arrive as two DFM
 * streams (input0, input1) and leave as one (output0); the ReLU bound is the cast box's
 * ReluTdb.reluThHigh. Same routine and table as Vquant2to1Driver.
 */
public class Vquant_2Vec_to_1VecDriver extends RoutineDriver {

    public Vquant_2Vec_to_1VecDriver() {
        super("Vquant_2Vec_to_1Vec", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        TensorDescriptor ifmap = args.mant(getInputPortName(0));
        TensorDescriptor ofmap = args.mant(getOutputPortName(0));
        int total = Args.total(ifmap);
        int simdSize = Args.dim(ifmap, args.param("simdOutIdx"));
        // The even slices take the rounded-up half of the simd slices, the odd ones the rest; with one
        // slice both streams read the whole tensor.
        int pairs = total, predicate = total;
        if (total > 1 && simdSize > 1) {
            pairs = total / simdSize * ((simdSize + 1) / 2);
            predicate = total / simdSize * (simdSize / 2);
        }
        // DFM streams are read from fixed windows, so every increment is 0.
        int loop = Vquant.fill(args, args.mem("input0"), args.mem("input1"), args.mem("output0"), ifmap, ofmap,
                Collections.nCopies(ifmap == null ? 0 : ifmap.getNofDim(), 0), pairs, pairs, predicate,
                args.param(ReluTdb.reluThHigh), args.param("deltaExp"));
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
