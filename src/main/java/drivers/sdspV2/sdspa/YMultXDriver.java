package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.YMultXTdb;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Multiplies input Y by input X with its exponent (YMultXEtd): both inputs in DSPA memory, the
 * output through DFM.
 */
public class YMultXDriver extends RoutineDriver {

    public YMultXDriver() {
        super("YMultX", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args a = new Args(operands, opParams, mem);
        TensorDescriptor ofmap = a.mant(YMultXTdb.outputPort);
        int loop = Args.total(ofmap);
        a.putMem("INPUT_Y_BASE", "inputY");
        a.putMem("INPUT_X_BASE", "inputX");
        a.putMem("INPUT_X_EXP_BASE", "ifmapXExpPort");
        a.putMem("OUTPUT_BASE", "output");
        a.putPar("OUTPUT_UNSIGNED", "outputUnsigned");
        a.putPar("RELU_THR", "reluThHigh");
        a.putPar("CHANNELS_IN_SIMD", "channelsInSimd");
        a.put("LOOP_SIZE", loop);
        a.put("IFMAP_Y_MODE_TYPE", Args.mode(a.mant(YMultXTdb.inputYPort)));
        a.put("IFMAP_X_MODE_TYPE", Args.mode(a.mant(YMultXTdb.inputXPort)));
        a.put("OFMAP_MODE_TYPE", Args.mode(ofmap));
        setExpectedCycles(defaultOverhead + loop);
        return a.table();
    }
}
