package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.VarTdb;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Layer-norm variance over C (LNVarEtd): two copies of the input through DFM, mu from DSPA
 * memory, four outputs at consecutive addresses.
 */
public class LNVarDriver extends RoutineDriver {

    public LNVarDriver() {
        super("LNVar", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        int loop = LayerNorm.var(args, args.mant(VarTdb.ifmapPort));
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
