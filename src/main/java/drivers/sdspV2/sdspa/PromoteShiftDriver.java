package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.PromoteShiftTdb;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Promotes an input to 16 bits and writes it through two ports that interleave along the doubled
 * dimension (PromoteShiftEtd). The Etd passes the doubled output increments ofmapIncD1..D3,
 * dfmInMode, deltaExp and shiftFlag.
 */
public class PromoteShiftDriver extends RoutineDriver {

    public PromoteShiftDriver() {
        super("PromoteShift", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        TensorDescriptor ifmap = args.mant(PromoteShiftTdb.inPort);
        int loop = Args.total(ifmap);
        int nofDim = ifmap == null ? 0 : ifmap.getNofDim();
        int deltaExp = args.param("deltaExp");
        // With shiftFlag the shift fills the 16-bit word from the input width; otherwise it drops one
        // bit for an unsigned input.
        int shiftConst = args.flag("shiftFlag") ? 16 - Args.bits(ifmap) - deltaExp
                : 16 - (Args.unsigned(ifmap) ? 1 : 0) - deltaExp;
        args.put("LOOP_SIZE_PTR", loop);
        args.putMem("IFMAP_BASE", "in");
        args.putMem("OFMAP0_BASE", RoutineDriver.getOfmapPortName(0));
        args.putMem("OFMAP1_BASE", RoutineDriver.getOfmapPortName(1));
        args.put("SHIFT_CONST", shiftConst);
        args.put("IFMAP_INC", args.flag("dfmInMode") ? 0 : 1);
        args.putParam("OFMAP_INC_D1", "ofmapIncD1");
        args.putParam("OFMAP_INC_D2", "ofmapIncD2");
        args.putParam("OFMAP_INC_D3", "ofmapIncD3");
        args.put("OFMAP_RPT_D1", Args.dim(ifmap, 0));
        args.put("OFMAP_RPT_D2", nofDim > 1 ? Args.dim(ifmap, 1) : 0);
        args.put("IN_MODE_TYPE_PTR", Args.mode(ifmap));
        args.put("IFMAP_WRITE_EN_CYC_PTR", loop);
        args.put("IFMAP_WRITE_DIS_CYC_PTR", 0);
        args.put("OUTPUT1_PREDICATE_VAL", loop);
        args.put("S2V_MODE_TYPE", Args.bits(ifmap) == 8 ? 0 : 1);
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
