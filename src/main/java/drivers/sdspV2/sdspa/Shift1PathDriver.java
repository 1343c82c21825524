package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.ShiftTdb;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Per-element shift by a shift tensor plus the signed extraShift (ShiftEtd), all operands in DSPA
 * memory.
 */
public class Shift1PathDriver extends RoutineDriver {

    public Shift1PathDriver() {
        super("Shift1Path", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        int loop = Args.total(args.mant(ShiftTdb.inPort));
        int extraShift = args.param("extraShift");
        args.putMem("IFMAP_PTR", "in");
        args.putMem("OFMAP_PTR", "out");
        args.putMem("SHIFT_PTR", "shift");
        // Results in the low half; ALU mode 2 is the per-element shift.
        args.put("VALU_ML_OUT_PTR", 0);
        args.put("VALU_MOD_PTR", 2);
        args.put("LOOP_SIZE_PTR", loop);
        args.put("EXTRA_SHIFT_POS", Args.pos(extraShift));
        args.put("EXTRA_SHIFT_NEG", Args.neg(extraShift));
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
