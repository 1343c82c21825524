package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Residual add followed by the LUT activation and requantization (AAQEtd with resBeforeReluFlag
 * set).
 */
public class AddLutQDriver extends RoutineDriver {

    public AddLutQDriver() {
        this("AddLutQ");
    }

    /** A routine with the same arguments under another name. */
    protected AddLutQDriver(String routineName) {
        super(routineName, sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        int loop = LutQ.fill(args, true, false);
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
