package drivers.sdspV1.sdspa;

import static drivers.sdspV1.sdspa.DriverArgs.*;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.ReluTdb;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Cast between equal widths: requantizes a streamed input (DFM in, DFM out) by the "deltaExp"
 * shift (0 when the box has none) and clips it. An unsigned input makes the output count as
 * unsigned, as in CastEtd.
 */
public class CastNClippingDriver extends RoutineDriver {

    private static final String[] ARGS = {"IFMAP_BASE", "OFMAP_BASE", "LOOP_SIZE", "IFMAP_MODE_TYPE", "OFMAP_MODE_TYPE",
            "OFMAP_POS_SHIFT", "OFMAP_NEG_SHIFT", "RELU_THR"};

    public CastNClippingDriver() {
        super("CastNClipping", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands, Map<String, Integer> opParams, Map<String, Integer> mem) {
        TensorDescriptor in = mant(operands, getInPortName(0));
        TensorDescriptor out = mant(operands, getOutPortName(0));
        int shift = param(opParams, "deltaExp");
        int relu = param(opParams, ReluTdb.reluThHigh, unsigned(in) ? 0x7fff : defaultRelu(out));
        setExpectedCycles(cycles(size(in)));
        return args(getRoutine().getName(), ARGS, mem(mem, getInPortName(0)), mem(mem, getOutPortName(0)), size(in),
                mode(in), mode(out), pos(shift), neg(shift), relu);
    }
}
