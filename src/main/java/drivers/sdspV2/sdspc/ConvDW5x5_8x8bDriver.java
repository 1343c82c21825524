package drivers.sdspV2.sdspc;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Driver of the SDSPC routine ConvDW5x5_8x8b: 5x5 depthwise convolution, 8-bit data and coefficients,
 * eight coefficient ports, four psum ports active, ports 4..7 repeat port 0.
 */
public class ConvDW5x5_8x8bDriver extends RoutineDriver {
    public ConvDW5x5_8x8bDriver() {
        super("ConvDW5x5_8x8b", sdspType.SDSPC);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        TensorDescriptor ifmap = operands.get("ifmap").getMant();
        TensorDescriptor ofmap = operands.get("ofmap").getMant();
        int convLoopSize = ofmap.getDimSize(0) * ofmap.getDimSize(1);
        Map<String, Tuple2<Integer, Integer>> cfg = new LinkedHashMap<>();
        // An unsigned ifmap has its MSB inverted on the way in.
        arg(cfg, "INVERT_MSB_MODE", ifmap.getUnsigned() ? 2 : 0);
        arg(cfg, "IFMAP_BASE", mem.get("ifmap"));
        for (int i = 0; i < 8; i++) {
            arg(cfg, "COEFF" + i + "_BASE", mem.get(getCoeffPortName(i)));
        }
        for (int i = 0; i < 8; i++) {
            arg(cfg, "OFMAP" + i + "_BASE", mem.get(getOfmapPortName(i)));
        }
        arg(cfg, "IFMAP_INC_H", ifmap.getDimInc(0));
        arg(cfg, "IFMAP_RPT_H", ifmap.getDimSize(0));
        arg(cfg, "IFMAP_INC_W", ifmap.getDimInc(1));
        arg(cfg, "IFMAP_RPT_W", ifmap.getDimSize(1));
        arg(cfg, "IFMAP_INC_CH", ifmap.getNofDim() > 2 ? ifmap.getDimInc(2) : 0);
        arg(cfg, "NUM_OF_CH", ifmap.getNofDim() > 2 ? ifmap.getDimSize(2) : 1);
        arg(cfg, "CONV_LOOP_SIZE", convLoopSize);
        setExpectedCycles(defaultOverhead + convLoopSize);
        return cfg;
    }

    /** Appends an argument; its id is its position in the table. */
    private static void arg(Map<String, Tuple2<Integer, Integer>> cfg, String name, int value) {
        cfg.put(name, new Tuple2<>(cfg.size(), value));
    }
}
