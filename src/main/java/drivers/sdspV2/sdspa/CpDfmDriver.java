package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import routine.sdspV2.api.sdspa.CpDfm;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * DFM-to-DFM copy of the last simd slice (CastEtd padding of an odd slice count). The routine is
 * also reached through the API class CpDfm, so its table is that class's table.
 */
public class CpDfmDriver extends RoutineDriver {

    public CpDfmDriver() {
        super("CpDfm", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        TensorDescriptor ofmap = args.mant(getOutputPortName(0));
        // One slice along simdOutIdx: the output elements over that dimension's size.
        int loop = Args.total(ofmap) / Math.max(Args.dim(ofmap, args.param("simdOutIdx")), 1);
        CpDfm routine = new CpDfm();
        routine.set("INPUT_BASE", args.mem(getInputPortName(0)));
        routine.set("OUTPUT_BASE", args.mem(getOutputPortName(0)));
        routine.set("LOOP_SIZE", loop);
        setExpectedCycles(defaultOverhead + loop);
        return routine.getArgsMap();
    }
}
