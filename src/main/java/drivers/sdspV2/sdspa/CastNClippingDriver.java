package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.ReluTdb;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Equal-width cast with clipping to the output range, streamed DFM to DFM (CastEtd). An unsigned
 * input makes the output count as unsigned.
 */
public class CastNClippingDriver extends RoutineDriver {

    public CastNClippingDriver() {
        super("CastNClipping", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        TensorDescriptor ifmap = args.mant(getInputPortName(0));
        TensorDescriptor ofmap = args.mant(getOutputPortName(0));
        boolean outUnsigned = Args.unsigned(ofmap) || Args.unsigned(ifmap);
        int loop = args.inOut(ifmap, ofmap);
        // The exponent delta of the cast, split into its two non-negative shift fields.
        int deltaExp = args.param("deltaExp");
        args.put("OFMAP_POS_SHIFT", Args.pos(deltaExp));
        args.put("OFMAP_NEG_SHIFT", Args.neg(deltaExp));
        args.put("IS_OFMAP_UNSIGNED", outUnsigned ? 1 : 0);
        args.put("RELU_THR", Args.reluThr(args.param(ReluTdb.reluThHigh), outUnsigned));
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
