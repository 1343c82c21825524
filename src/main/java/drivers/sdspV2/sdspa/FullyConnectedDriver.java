package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.FullyConnectedTdb;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Fully connected layer (FullyConnectedEtd): the input vector from DSPA memory, the coefficient
 * halves of two output columns through four DFM windows, four outputs at ofmap dim-2 offsets 0,
 * 2, 4 and 6. Cin and Cout are the params recorded before the Etd reshaped the coefficients.
 */
public class FullyConnectedDriver extends RoutineDriver {

    public FullyConnectedDriver() {
        super("FullyConnected", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        TensorDescriptor ifmap = args.mant(FullyConnectedTdb.inPort);
        int coeffBits = Math.max(Args.bits(args.mant(FullyConnectedTdb.coeffPort)), 1);
        int cin = args.param("Cin");
        // Coefficients packed per byte, e.g. 4-bit coefficients give 2; wider ones count as 1.
        int rpt1 = Math.max(8 / coeffBits, 1);
        // Half of the input channels in coefficient units: Cin 64 with 4-bit coefficients gives 64.
        int loop = (cin * 8 / coeffBits) >> 1;
        args.put("INPUT_INC1", 1);
        args.put("INPUT_RPT1", rpt1);
        args.put("INPUT_INC2", 2 * rpt1);
        args.put("INPUT_RPT2", 32 / (2 * rpt1));
        args.put("INPUT1_OFFSET", rpt1);
        args.put("S2V_SHIFT_MOD", 1);
        // Accumulator replaces its storage, no silent block, no size-out.
        args.put("ACCU_MOD", 1);
        args.put("ACCU_SIL", 0);
        args.put("ACCU_SIZE_OUT", 0);
        args.put("IFMAP_READ_DIS_CYC", ifmap == null ? 0 : ifmap.getSimd() / 2 - 1);
        args.put("IFMAP_READ_EN_CYC", 1);
        // The output read register is never reached within the routine.
        args.put("OFMAP_READ_DIS_CYC", 65535);
        args.put("OFMAP_READ_EN_CYC", loop);
        args.put("INVERT_MSB_MODE", Args.unsigned(ifmap) ? 0b10 : 0b00);
        args.putMem("IN_VEC_BASE", "in");
        args.putMem("IN_VECA_COEFF_L_BASE", "coeff0L");
        args.putMem("IN_VECA_COEFF_R_BASE", "coeff0R");
        args.putMem("IN_VECB_COEFF_L_BASE", "coeff1L");
        args.putMem("IN_VECB_COEFF_R_BASE", "coeff1R");
        args.put("LOOP_SIZE", loop);
        for (int i = 0; i < 4; i++)
            args.putMem("OUT_VEC" + i + "_BASE", getOutputPortName(i));
        // A single output column duplicates its coefficient slices, so only one result is kept.
        args.put("OFMAP_PREDICATE", args.param("Cout") == 1 ? 0 : 2);
        // 8-bit data path: no 16/32-bit modes, results in the low half, cross-lane ALU mode.
        args.put("S2VU_MOD", 0);
        args.put("V2SU_MOD", 0);
        args.put("VALU_ML_OUT", 0);
        args.put("VALU_MOD", 1);
        args.put("VMULU_MOD", 0);
        // ceil(loop / 16)
        args.put("IFMAP_PREDICATE", (loop + 15) >> 4);
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
