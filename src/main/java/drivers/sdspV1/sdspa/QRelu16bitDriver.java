package drivers.sdspV1.sdspa;

import static drivers.sdspV1.sdspa.DriverArgs.*;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.QReluQTdb;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Requantizes the 32-bit conv result (four DSPA parts "ifmap", "ifmapPort1".."ifmapPort3") with
 * the streamed ML refactor and delta exponents, applies ReLU and writes 16 bits to one or two
 * streamed outputs ("nofOutputs"; with two, each iteration writes one vector to each).
 */
public class QRelu16bitDriver extends RoutineDriver {

    private static final String[] ARGS = {"IFMAP0_BASE", "IFMAP1_BASE", "IFMAP2_BASE", "IFMAP3_BASE", "ML_REFACTOR_BASE",
            "CONV_DELTA_EXP_BASE", "OFMAP_BASE", "OFMAP1_BASE", "LOOP_SIZE", "RELU_THR", "QUANT_16_TO_8_SHIFT",
            "OFMAP_MODE_TYPE", "FMAP_INC_D1", "FMAP_INC_D2", "FMAP_RPT_D1", "FMAP_RPT_D2", "NOF_OUTPUTS"};

    public QRelu16bitDriver() {
        super("QRelu16bit", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands, Map<String, Integer> opParams, Map<String, Integer> mem) {
        TensorDescriptor in = mant(operands, QReluQTdb.ifmapPort);
        TensorDescriptor out = mant(operands, QReluQTdb.ofmapPort);
        int outputs = Math.max(1, param(opParams, "nofOutputs", 1));
        int loop = size(out) / outputs;
        // An unsigned output takes one more shift.
        int shift = param(opParams, "outputShift") + (unsigned(out) ? 1 : 0);
        setExpectedCycles(cycles(loop));
        return args(getRoutine().getName(), ARGS, mem(mem, "ifmap"), mem(mem, "ifmapPort1"), mem(mem, "ifmapPort2"),
                mem(mem, "ifmapPort3"), mem(mem, "mlRefactor"), mem(mem, "convDeltaExp"), mem(mem, "ofmap"),
                mem(mem, "ofmapPort1"), loop, param(opParams, "reluThHigh", defaultRelu(out)), shift, mode(out),
                dimInc(in, 0), dimInc(in, 1), dim(in, 0), dim(in, 1), outputs);
    }
}
