package drivers.sdspV1.sdspa;

import static drivers.sdspV1.sdspa.DriverArgs.*;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Promotes a streamed input (8 to 16 bits) into two streamed outputs: output0 takes the even and
 * output1 the odd positions of the SIMD dim "simdOutIdx". Without output1 (SIMD dim of 1) all goes
 * to output0 and output1 is never written.
 */
public class PromoteDriver extends RoutineDriver {

    private static final String[] ARGS = {"LOOP_SIZE_PTR", "IFMAP_BASE", "OFMAP0_BASE", "OFMAP1_BASE", "SHIFT_CONST",
            "IFMAP_INC", "OFMAP_INC_D1", "OFMAP_INC_D2", "OFMAP_INC_D3", "OFMAP_RPT_D1", "OFMAP_RPT_D2", "IN_MODE_TYPE_PTR",
            "IFMAP_WRITE_EN_CYC_PTR", "IFMAP_WRITE_DIS_CYC_PTR", "OUTPUT1_PREDICATE_VAL", "S2V_MODE_TYPE"};

    public PromoteDriver() {
        super("Promote", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands, Map<String, Integer> opParams, Map<String, Integer> mem) {
        TensorDescriptor in = mant(operands, getInPortName(0));
        TensorDescriptor out = mant(operands, getOutPortName(0));
        int loop = size(in);
        int ofmap0 = mem(mem, getOutPortName(0));
        boolean twoOutputs = mem.containsKey(getOutPortName(1));
        // output1 gets the odd half of the SIMD dim in every row: floor(simdOutPhySize / 2) vectors.
        int simdIdx = param(opParams, "simdOutIdx");
        int oddVectors = size(out) / dim(out, simdIdx) * (param(opParams, "simdOutPhySize", dim(out, simdIdx)) / 2);
        // The mantissa moves up by the width gained, less the exponent change.
        int shift = (out == null ? 16 : out.getBits()) - (in == null ? 8 : in.getBits()) - param(opParams, "deltaExp");
        setExpectedCycles(cycles(loop));
        // The input and both outputs are DFM windows, so every increment stays 0.
        return args(getRoutine().getName(), ARGS, loop, mem(mem, getInPortName(0)), ofmap0,
                twoOutputs ? mem(mem, getOutPortName(1)) : ofmap0, shift, 0, 0, 0, 0, dim(in, 0),
                in != null && in.getNofDim() > 1 ? dim(in, 1) : 0, mode(in), loop, 0, twoOutputs ? oddVectors : 0,
                in != null && in.getBits() == 8 ? 0 : 1);
    }
}
