package drivers.sdspV1.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Parametric ReLU over a signed streamed input (DFM in, DFM out), clipped at ReluTdb.reluThHigh.
 */
public class PreluDriver extends RoutineDriver {

    public PreluDriver() {
        super("Prelu", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands, Map<String, Integer> opParams, Map<String, Integer> mem) {
        setExpectedCycles(DriverArgs.cycles(DriverArgs.size(DriverArgs.mant(operands, getInPortName(0)))));
        return DriverArgs.activation(this, operands, opParams, mem);
    }
}
