package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.Vquant2to1Tdb;

import java.util.List;
import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Quantizes a 16-bit tensor to 8 bits by merging the even and odd entries of its halved dimension
 * (Vquant2to1Etd). The Etd has already doubled the input increment of that dimension, and passes
 * the threshold reluTh and deltaExp.
 */
public class Vquant2to1Driver extends RoutineDriver {

    public Vquant2to1Driver() {
        super("Vquant_2Vec_to_1Vec", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        TensorDescriptor ifmap = args.mant(Vquant2to1Tdb.inPort);
        TensorDescriptor ofmap = args.mant(Vquant2to1Tdb.outPort);
        List<Integer> meminc = ifmap.getMeminc();
        // Repeats of dimension 0 under its (doubled) increment, e.g. size 16 with increment 2 gives 8.
        int rptD1 = meminc.get(0) == 0 ? Args.dim(ifmap, 0) : Args.dim(ifmap, 0) / meminc.get(0);
        int pairs = Args.total(ifmap) / 2;
        int loop = Vquant.fill(args, args.mem("in0"), args.mem("in1"), args.mem("out"), ifmap, ofmap, meminc, rptD1,
                pairs, pairs, args.param("reluTh"), args.param("deltaExp"));
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
