package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * 8-bit to 8-bit reduce sum or mean over nofVectorsSum vectors, streamed DFM to DFM
 * (ReduceSumEtd). vaccuExpDelta and shiftOut are the exponent steps the Etd computed; an unsigned
 * output adds one bit to the output shift.
 */
public class ReduceSum8Vin8VoutDriver extends RoutineDriver {

    public ReduceSum8Vin8VoutDriver() {
        super("ReduceSum8Vin8Vout", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        TensorDescriptor ifmap = args.mant(getInputPortName(0));
        TensorDescriptor ofmap = args.mant(getOutputPortName(0));
        boolean unsigned = Args.unsigned(ifmap);
        boolean outUnsigned = Args.unsigned(ofmap);
        int vectors = args.param("nofVectorsSum");
        int vaccuExpDelta = args.param("vaccuExpDelta");
        int shiftOut = args.param("shiftOut") + (outUnsigned ? 1 : 0);
        int loop = Args.total(ifmap);
        args.put("LOOP_SIZE", loop);
        args.putMem("IN_BASE", getInputPortName(0));
        args.putMem("OUT_BASE", getOutputPortName(0));
        args.put("SUMMATION_SIZE", vectors);
        args.putParam("NORM_FACTOR", "normFactor");
        args.put("OFMAP_SIZE", Args.total(ofmap));
        // Several vectors per sum: vectors - 1 steps disabled, then one enabled; a single vector keeps
        // both counts at the 15-bit maximum.
        args.put("DISABLE_FIRST", vectors > 1 ? 1 : 0);
        args.put("NUM_OF_DIS_CYC", vectors > 1 ? vectors - 1 : Short.MAX_VALUE);
        args.put("NUM_OF_EN_CYC", vectors > 1 ? 1 : Short.MAX_VALUE);
        args.put("VACCU_MODE_TYPE", unsigned ? 3 : 0);
        args.put("PROMOTE_MODE_TYPE", unsigned ? 3 : 0);
        args.put("PROMOTE_DELTA_EXP", Args.inShift(ifmap));
        args.put("VACCU_ML_OUT_POS", Args.pos(vaccuExpDelta));
        args.put("VACCU_ML_OUT_NEG", Args.neg(vaccuExpDelta));
        args.put("QUANT_MODE_TYPE_OUT", outUnsigned ? 3 : 0);
        args.put("QUANT_SHIFT_OUT_POS", Args.pos(shiftOut));
        args.put("QUANT_SHIFT_OUT_NEG", Args.neg(shiftOut));
        args.put("RELU_THR", outUnsigned ? Short.MAX_VALUE : 0);
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
