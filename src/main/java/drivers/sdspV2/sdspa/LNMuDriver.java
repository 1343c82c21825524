/*
 * Fills the LNMu argument table: LayerNorm.mu reads params C and loopSize, writes the mean's
 * entries into Args and returns loopSize, so expected cycles are defaultOverhead plus that count.
 */
package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.MuTdb;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Layer-norm mean over C (LNMuEtd): input through DFM, two outputs at consecutive DSPA addresses.
 */
public class LNMuDriver extends RoutineDriver {

    public LNMuDriver() {
        super("LNMu", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        // mu uses the input descriptor only for its signedness, which picks the two multiplier
        // modes.
        int loop = LayerNorm.mu(args, args.mant(MuTdb.inputPort));
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
