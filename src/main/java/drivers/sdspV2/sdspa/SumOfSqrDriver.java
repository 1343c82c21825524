package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Sum of squared values (SumAbsSquaredEtd): input through DFM, two outputs in DSPA memory.
 */
public class SumOfSqrDriver extends RoutineDriver {

    public SumOfSqrDriver() {
        super("SumOfSqr", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args a = new Args(operands, opParams, mem);
        TensorDescriptor ifmap = a.mant(getInputPortName(0));
        int loop = Args.total(ifmap);
        a.putMem("INPUT_BASE", getInputPortName(0));
        a.putMem("OUTPUT0_BASE", getOutputPortName(0));
        a.putMem("OUTPUT1_BASE", getOutputPortName(1));
        a.put("LOOP_SIZE", loop);
        a.put("IFMAP_MODE_TYPE", Args.mode(ifmap));
        a.put("OFMAP_MODE_TYPE", Args.mode(a.mant(getOutputPortName(0))));
        setExpectedCycles(defaultOverhead + loop);
        return a.table();
    }
}
