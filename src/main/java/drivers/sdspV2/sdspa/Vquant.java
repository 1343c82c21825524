package drivers.sdspV2.sdspa;

import dsp.common.TensorDescriptor;

import java.util.List;

/**
 * The one argument table of routine Vquant_2Vec_to_1Vec, reached from Vquant2to1Driver and
 * Vquant_2Vec_to_1VecDriver: two 16-bit input streams (even and odd slices of the halved
 * dimension) are quantized and merged into one output.
 */
final class Vquant {

    private Vquant() {
    }

    /**
     * @param meminc    the input increments the routine walks (empty or zero for DFM streams)
     * @param loop      number of input pairs
     * @param predicate elements of the second input stream
     * @return the loop size
     */
    static int fill(Args args, int in0, int in1, int out, TensorDescriptor ifmap, TensorDescriptor ofmap,
                    List<Integer> meminc, int rptD1, int loop, int predicate, int reluTh, int deltaExp) {
        int nofDim = meminc.size();
        boolean out8 = Args.bits(ofmap) == 8;
        boolean outUnsigned = Args.unsigned(ofmap);
        // 16-bit output is manip mode 1, 8-bit signed 0. 8-bit unsigned clips to signed 8 bits and
        // converts with mode 3, which needs one more bit of delta exponent.
        int manipMode = out8 ? (outUnsigned ? 3 : 0) : 1;
        if (out8 && outUnsigned)
            deltaExp += 1;
        args.put("IFMAP0_PTR", in0);
        args.put("IFMAP1_PTR", in1);
        args.put("IFMAP_INC_D1", nofDim > 0 ? meminc.get(0) : 0);
        args.put("IFMAP_INC_D2", nofDim > 1 ? meminc.get(1) : 0);
        args.put("IFMAP_INC_D3", nofDim > 2 ? meminc.get(2) : 0);
        args.put("IFMAP_RPT_D1", rptD1);
        args.put("IFMAP_RPT_D2", nofDim > 1 ? Args.dim(ifmap, 1) : 0);
        args.put("S2V_MODE_TYPE", out8 ? 0 : 1);
        // Both counts at the 15-bit maximum keep the second input always enabled.
        args.put("INPUT1_NUM_OF_EN", (1 << 15) - 1);
        args.put("INPUT1_NUM_OF_DIS", (1 << 15) - 1);
        args.put("INPUT1_PREDICAT_VAL", predicate);
        args.put("LOOP_SIZE_PTR", loop);
        args.put("OFMAP_PTR", out);
        args.put("VMANIPU_MODE_PTR", manipMode);
        args.put("VQUANT_SHIFT_DELTA_ML_POS", Args.pos(deltaExp));
        args.put("VQUANT_SHIFT_DELTA_ML_NEG", Args.neg(deltaExp));
        args.put("RELU_MODE_TYPE", Args.mode(ifmap));
        args.put("RELU_THR", Args.reluThr(reluTh, outUnsigned));
        // As the Etd passes it: 1 for an L2 (DFM) output, 0 for any other bank.
        args.putMem("IS_OFMAP_DFM", "isOfmapDfm");
        return loop;
    }
}
