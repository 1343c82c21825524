package drivers.sdspV1.sdspa;

import static drivers.sdspV1.sdspa.DriverArgs.*;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * 16-bit gather of "Ksize" elements of "inputSlice" (DSPA) by the streamed "indicesSlice" into the
 * streamed "output", with the Gather routine's arguments. An index vector is loaded once per
 * vector of indices and an output vector stored once per vector of elements (256-bit vectors).
 */
public class GatherNewDriver extends RoutineDriver {

    private static final String[] ARGS = {"IFMAP_BASE", "IFMAP_LENGTH", "IFMAP_MODE_TYPE", "INDEXES_BASE", "LOOP_SIZE",
            "OFMAP_BASE", "SCMU_LW_DIS_CNT", "SCMU_LW_EN_CNT", "SCMU_SW_DIS_CNT", "SCMU_SW_EN_CNT", "OUTPUT_PREDICATE",
            "IN_INDEX_PREDICATE"};

    public GatherNewDriver() {
        super("GatherNew", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands, Map<String, Integer> opParams, Map<String, Integer> mem) {
        TensorDescriptor in = mant(operands, "inputSlice");
        TensorDescriptor indexes = mant(operands, "indicesSlice");
        int k = param(opParams, "Ksize");
        int elemsPerVec = 256 / (in == null ? 16 : in.getBits());
        int idxPerVec = 256 / (indexes == null ? 16 : indexes.getBits());
        setExpectedCycles(cycles(k));
        return args(getRoutine().getName(), ARGS, mem(mem, "inputSlice"), size(in) * elemsPerVec - 1, mode(in),
                mem(mem, "indicesSlice"), k, mem(mem, "output"), idxPerVec - 1, 1, elemsPerVec - 1, 1,
                ceilDiv(k, elemsPerVec), ceilDiv(k, idxPerVec));
    }
}
