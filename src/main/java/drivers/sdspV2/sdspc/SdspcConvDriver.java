package drivers.sdspV2.sdspc;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Shared argument table of the SDSPC convolution routines; an argument's id is its position in the table.
 * The ifmap/ofmap operands are the whole tensors; the per-call slices arrive as addresses in mem.
 * Plain convolutions: INVERT_MSB_MODE, IFMAPi_BASE per ifmap port, COEFF0..3_BASE, OFMAP0..7_BASE, KH, KW,
 * the routine's own params, the ifmap strides and CONV_LOOP_SIZE. Depthwise ones: one IFMAP_BASE (mem "ifmap"),
 * COEFF0..7_BASE, OFMAP0..7_BASE, no params, the ifmap strides, NUM_OF_CH and CONV_LOOP_SIZE.
 */
abstract class SdspcConvDriver extends RoutineDriver {
    private final boolean depthwise;
    private final int ifmapPorts;
    /** Pairs of argument name and opParams key, appended after KH and KW. */
    private final String[] params;

    /** A plain convolution with {@code ifmapPorts} ifmap ports and the extra (argument, opParams key) pairs. */
    SdspcConvDriver(String routineName, int ifmapPorts, String... params) {
        this(routineName, false, ifmapPorts, params);
    }

    /** A depthwise convolution. */
    SdspcConvDriver(String routineName) {
        this(routineName, true, 1);
    }

    private SdspcConvDriver(String routineName, boolean depthwise, int ifmapPorts, String... params) {
        super(routineName, sdspType.SDSPC);
        this.depthwise = depthwise;
        this.ifmapPorts = ifmapPorts;
        this.params = params;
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
        if (depthwise) {
            arg(cfg, "IFMAP_BASE", mem.get("ifmap"));
        } else {
            for (int i = 0; i < ifmapPorts; i++) {
                arg(cfg, "IFMAP" + i + "_BASE", mem.get(getIfmapPortName(i)));
            }
        }
        for (int i = 0; i < (depthwise ? 8 : 4); i++) {
            arg(cfg, "COEFF" + i + "_BASE", mem.get(getCoeffPortName(i)));
        }
        for (int i = 0; i < 8; i++) {
            arg(cfg, "OFMAP" + i + "_BASE", mem.get(getOfmapPortName(i)));
        }
        if (!depthwise) {
            arg(cfg, "KH", opParams.get("kh"));
            arg(cfg, "KW", opParams.get("kw"));
            for (int i = 0; i < params.length; i += 2) {
                arg(cfg, params[i], opParams.get(params[i + 1]));
            }
        }
        arg(cfg, "IFMAP_INC_H", ifmap.getDimInc(0));
        arg(cfg, "IFMAP_RPT_H", ifmap.getDimSize(0));
        arg(cfg, "IFMAP_INC_W", ifmap.getDimInc(1));
        arg(cfg, "IFMAP_RPT_W", ifmap.getDimSize(1));
        arg(cfg, "IFMAP_INC_CH", ifmap.getNofDim() > 2 ? ifmap.getDimInc(2) : 0);
        if (depthwise) {
            arg(cfg, "NUM_OF_CH", ifmap.getNofDim() > 2 ? ifmap.getDimSize(2) : 1);
        }
        arg(cfg, "CONV_LOOP_SIZE", convLoopSize);
        setExpectedCycles(defaultOverhead + convLoopSize);
        return cfg;
    }

    /** Appends an argument; its id is its position in the table. */
    private static void arg(Map<String, Tuple2<Integer, Integer>> cfg, String name, int value) {
        cfg.put(name, new Tuple2<>(cfg.size(), value));
    }
}
