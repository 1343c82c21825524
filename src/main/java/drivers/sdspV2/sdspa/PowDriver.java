/*
 * Builds the argument table for one exponent pass of the softmax preparation. The loop runs once
 * per ifmap element, and the input, max, three LUT, exp-output and two accumulator ports are
 * mapped from memory. The pass selector and output strides are copied from the box params, and
 * expected cycles are the element count plus the default overhead.
 */
package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.SoftMaxPrepTdb;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Exponent pass of the softmax preparation (SoftMaxPrepEtd, run twice with selectRight 1 then 0):
 * input through DFM, per-channel max, three LUT copies, the exp output and two accumulator
 * outputs with their strides.
 */
public class PowDriver extends RoutineDriver {

    public PowDriver() {
        super("Pow", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        TensorDescriptor ifmap = args.mant(SoftMaxPrepTdb.ifmapPort);
        int loop = Args.total(ifmap);
        args.putMem("IFMAP_BASE", "ifmap");
        args.putMem("MAX_BASE", "maxPort");
        for (int i = 0; i < 3; i++)
            args.putMem("LUT" + i + "_BASE", "lutPort" + i);
        args.putMem("EXP_OUT_BASE", "expOutput");
        args.putMem("ACC_OUT0_BASE", "accOutput0");
        args.putMem("ACC_OUT1_BASE", "accOutput1");
        args.putParam("SELECT_RIGHT", "selectRight");
        // The exp output gets two increment and repeat pairs, one per stride level, while both
        // accumulator outputs share a single increment.
        args.putParam("EXP_OUT_INC0", "expOutInc0");
        args.putParam("EXP_OUT_RPT0", "expOutRpt0");
        args.putParam("EXP_OUT_INC1", "expOutInc1");
        args.putParam("EXP_OUT_RPT1", "expOutRpt1");
        args.putParam("ACC_OUT_INC", "accOutInc");
        args.put("LOOP_SIZE", loop);
        args.put("IFMAP_MODE_TYPE", Args.mode(ifmap));
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
