package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Batch normalization of a DFM input stream with gamma, beta and the stacked multiply/beta shifts
 * streamed from their own engines, and the post-add shift read from DSPA memory (flag
 * isDfmStstMlShift).
 */
public class BatchNormOptDriver extends RoutineDriver {

    public BatchNormOptDriver() {
        super("BatchNormOpt", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args a = new Args(operands, opParams, mem);
        TensorDescriptor ifmap = a.mant("input");
        int loop = Args.total(ifmap);
        a.putMem("IFMAP_BASE", "input");
        a.putMem("GAMMA_BASE", "gamma");
        a.putMem("BETA_BASE", "beta");
        a.putMem("MUL_AND_BETA_SHIFT_BASE", "mulAndBetaShift");
        a.putMem("STST_ML_SHIFT_BASE", "ststMlShift");
        a.putMem("OFMAP_BASE", "output");
        a.putPar("IS_DFM_STST_ML_SHIFT", "isDfmStstMlShift");
        a.put("LOOP_SIZE", loop);
        a.put("IFMAP_MODE_TYPE", Args.mode(ifmap));
        a.put("OFMAP_MODE_TYPE", Args.mode(a.mant("output")));
        setExpectedCycles(defaultOverhead + loop);
        return a.table();
    }
}
