package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * 8-to-16-bit cast of CastEtd: one DFM input stream, written as even (output0) and odd (output1)
 * slices along param simdOutIdx. Without output1 its address and element count are 0.
 */
public class PromoteDriver extends RoutineDriver {

    public PromoteDriver() {
        super("Promote", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args a = new Args(operands, opParams, mem);
        TensorDescriptor ifmap = a.mant(getInputPortName(0));
        TensorDescriptor ofmap = a.mant(getOutputPortName(0));
        int simdIdx = a.par("simdOutIdx");
        int d = Args.dim(ofmap, simdIdx);
        // The odd slices hold simdOutPhySize / 2 of the d slices along simdIdx.
        int odd = d > 1 ? Args.total(ofmap) / d * (a.par("simdOutPhySize") / 2) : 0;
        int loop = Args.total(ifmap);
        a.putMem("INPUT_BASE", getInputPortName(0));
        a.putMem("OUTPUT0_BASE", getOutputPortName(0));
        a.putMem("OUTPUT1_BASE", getOutputPortName(1));
        a.put("LOOP_SIZE", loop);
        a.put("IFMAP_MODE_TYPE", Args.mode(ifmap));
        a.put("OFMAP_MODE_TYPE", Args.mode(ofmap));
        // Promotion shift to 16 bits: one bit less for unsigned input, less the exponent delta.
        a.put("SHIFT_CONST", 16 - (Args.unsigned(ifmap) ? 1 : 0) - a.par("deltaExp"));
        a.put("OUTPUT1_PREDICATE_VAL", odd);
        setExpectedCycles(defaultOverhead + loop);
        return a.table();
    }
}
