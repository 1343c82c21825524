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
        Args args = new Args(operands, opParams, mem);
        TensorDescriptor ifmap = args.mant("input");
        int loop = Args.total(ifmap);
        args.putMem("IFMAP_BASE", "input");
        args.putMem("GAMMA_BASE", "gamma");
        args.putMem("BETA_BASE", "beta");
        args.putMem("MUL_AND_BETA_SHIFT_BASE", "mulAndBetaShift");
        args.putMem("STST_ML_SHIFT_BASE", "ststMlShift");
        args.putMem("OFMAP_BASE", "output");
        args.putParam("IS_DFM_STST_ML_SHIFT", "isDfmStstMlShift");
        args.put("LOOP_SIZE", loop);
        args.put("IFMAP_MODE_TYPE", Args.mode(ifmap));
        args.put("OFMAP_MODE_TYPE", Args.mode(args.mant("output")));
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
