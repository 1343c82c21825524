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
        Args args = new Args(operands, opParams, mem);
        TensorDescriptor ifmap = args.mant(getInputPortName(0));
        TensorDescriptor ofmap = args.mant(getOutputPortName(0));
        int simdIdx = args.param("simdOutIdx");
        int simdSize = Args.dim(ofmap, simdIdx);
        // The odd slices hold simdOutPhySize / 2 of the simdSize slices along simdIdx.
        int odd = simdSize > 1 ? Args.total(ofmap) / simdSize * (args.param("simdOutPhySize") / 2) : 0;
        int loop = Args.total(ifmap);
        args.putMem("INPUT_BASE", getInputPortName(0));
        args.putMem("OUTPUT0_BASE", getOutputPortName(0));
        args.putMem("OUTPUT1_BASE", getOutputPortName(1));
        args.put("LOOP_SIZE", loop);
        args.put("IFMAP_MODE_TYPE", Args.mode(ifmap));
        args.put("OFMAP_MODE_TYPE", Args.mode(ofmap));
        // Promotion shift to 16 bits: one bit less for unsigned input, less the exponent delta.
        args.put("SHIFT_CONST", 16 - (Args.unsigned(ifmap) ? 1 : 0) - args.param("deltaExp"));
        args.put("OUTPUT1_PREDICATE_VAL", odd);
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
