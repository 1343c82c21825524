package drivers.sdspV1.sdspa;

import static drivers.sdspV1.sdspa.DriverArgs.*;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.SoftMaxPrepTdb;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * One softmax exponent pass: exp(x - max) of the streamed ifmap through the LUT, written with the
 * two-level expOutInc/expOutRpt pattern, and accumulated into accOutput0/1. "selectRight" picks
 * the half of each SIMD word the pass works on, so one instance serves both passes.
 */
public class PowDriver extends RoutineDriver {

    public static final String ifmapPort = "ifmap";
    public static final String outputPort = "expOutput";

    private static final String[] ARGS = {"IFMAP_BASE", "MAX_BASE", "LUT_BASE", "EXP_OUT_BASE", "ACC_OUT0_BASE",
            "ACC_OUT1_BASE", "LOOP_SIZE", "SELECT_RIGHT", "EXP_OUT_INC0", "EXP_OUT_RPT0", "EXP_OUT_INC1", "EXP_OUT_RPT1",
            "ACC_OUT_INC", "IFMAP_MODE_TYPE", "EXP_OUT_MODE_TYPE"};

    public PowDriver() {
        super("Pow", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands, Map<String, Integer> opParams, Map<String, Integer> mem) {
        TensorDescriptor in = mant(operands, SoftMaxPrepTdb.ifmapPort);
        int loop = size(in);
        setExpectedCycles(cycles(loop));
        return args(getRoutine().getName(), ARGS, mem(mem, ifmapPort), mem(mem, "maxPort"), mem(mem, "lutPort"),
                mem(mem, outputPort), mem(mem, "accOutput0"), mem(mem, "accOutput1"), loop, param(opParams, "selectRight"),
                param(opParams, "expOutInc0"), param(opParams, "expOutRpt0"), param(opParams, "expOutInc1"),
                param(opParams, "expOutRpt1"), param(opParams, "accOutInc"), mode(in), mode(mant(operands, SoftMaxPrepTdb.expOutputPort)));
    }
}
