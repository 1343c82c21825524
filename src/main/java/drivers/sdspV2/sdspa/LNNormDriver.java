package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.SubAndMulFloatTdb;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Layer-norm normalization (SubAndMulFloatEtd): subtracts mu and multiplies by the float norm
 * factor, input and output streamed through DFM.
 */
public class LNNormDriver extends RoutineDriver {

    public LNNormDriver() {
        super("LNNorm", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        int loop = LayerNorm.norm(args, args.mant(SubAndMulFloatTdb.inputPort));
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
