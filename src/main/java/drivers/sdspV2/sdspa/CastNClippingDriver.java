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
        Args a = new Args(operands, opParams, mem);
        TensorDescriptor ifmap = a.mant(getInputPortName(0));
        TensorDescriptor ofmap = a.mant(getOutputPortName(0));
        boolean outUnsigned = Args.unsigned(ofmap) || Args.unsigned(ifmap);
        int loop = a.inOut(ifmap, ofmap);
        // The exponent delta of the cast, split into its two non-negative shift fields.
        int deltaExp = a.par("deltaExp");
        a.put("OFMAP_POS_SHIFT", Args.pos(deltaExp));
        a.put("OFMAP_NEG_SHIFT", Args.neg(deltaExp));
        a.put("IS_OFMAP_UNSIGNED", outUnsigned ? 1 : 0);
        a.put("RELU_THR", Args.reluThr(a.par(ReluTdb.reluThHigh), outUnsigned));
        setExpectedCycles(defaultOverhead + loop);
        return a.table();
    }
}
