package drivers.sdspV1.sdspa;

import static drivers.sdspV1.sdspa.DriverArgs.*;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.ReluTdb;

import java.util.Map;

import routine.sdspV1.api.sdspa.Vquant_2Vec_to_1Vec;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Demotes two streamed inputs (16 to 8 bits) into one streamed output. input0 holds the even and
 * input1 the odd positions of the SIMD dim "simdOutIdx"; a SIMD dim of 1 (or a single element)
 * feeds the whole input to both, as in CastEtd. The quantization rules are Vquant2to1Etd's.
 */
public class Vquant_2Vec_to_1VecDriver extends RoutineDriver {

    private static final String[] ARGS = {"IFMAP0_PTR", "IFMAP1_PTR", "IFMAP_INC_D1", "IFMAP_INC_D2", "IFMAP_INC_D3",
            "IFMAP_RPT_D1", "IFMAP_RPT_D2", "S2V_MODE_TYPE", "INPUT1_NUM_OF_EN", "INPUT1_NUM_OF_DIS", "INPUT1_PREDICAT_VAL",
            "LOOP_SIZE_PTR", "OFMAP_PTR"};

    public Vquant_2Vec_to_1VecDriver() {
        super("Vquant_2Vec_to_1Vec", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands, Map<String, Integer> opParams, Map<String, Integer> mem) {
        TensorDescriptor in = mant(operands, getInPortName(0));
        TensorDescriptor out = mant(operands, getOutPortName(0));
        int simdIdx = param(opParams, "simdOutIdx");
        int n = dim(in, simdIdx);
        boolean split = size(in) != 1 && n != 1;
        int n0 = split ? (n + 1) / 2 : n;
        int n1 = split ? n / 2 : n;
        int rows = size(in) / n;
        // Input 1 runs n1 of every n0 cycles; with equal halves it is never disabled.
        int en = n1 == n0 ? (1 << 15) - 1 : n1;
        int dis = n1 == n0 ? (1 << 15) - 1 : n0 - n1;
        int outBits = out == null ? 8 : out.getBits();
        int deltaExp = param(opParams, "deltaExp");
        Vquant_2Vec_to_1Vec routine = new Vquant_2Vec_to_1Vec();
        // Both inputs are DFM windows, so the increments are 0; the repeats follow one half.
        args(routine, ARGS, mem(mem, getInPortName(0)), mem(mem, getInPortName(1)), 0, 0, 0,
                simdIdx == 0 ? n0 : dim(in, 0), in != null && in.getNofDim() > 1 ? (simdIdx == 1 ? n0 : dim(in, 1)) : 0,
                outBits == 8 ? 0 : 1, en, dis, rows * n1, rows * n0, mem(mem, getOutPortName(0)));
        // Only 16-bit and 8-bit outputs select a vmanip mode; 8-bit unsigned clips to signed 8
        // bits and converts with vmanip, which needs one more shift.
        if (outBits == 16)
            routine.set("VMANIPU_MODE_PTR", 1);
        else if (outBits == 8) {
            routine.set("VMANIPU_MODE_PTR", unsigned(out) ? 3 : 0);
            deltaExp += unsigned(out) ? 1 : 0;
        }
        int relu = param(opParams, ReluTdb.reluThHigh);
        routine.set("VQUANT_SHIFT_DELTA_ML_POS", pos(deltaExp));
        routine.set("VQUANT_SHIFT_DELTA_ML_NEG", neg(deltaExp));
        routine.set("RELU_MODE_TYPE", mode(in));
        routine.set("RELU_THR", relu == 0 ? defaultRelu(out) : relu);
        setExpectedCycles(cycles(rows * n0));
        return routine.getArgsMap();
    }
}
