package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.CropResizeTdb;

import java.util.LinkedHashMap;
import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Crop and resize of one box (CropResizeEtd): four input vector pointers, the NCO in/out vector
 * and the output, with the nearest-neighbour, NCO and simulator modes the Etd sets. The item
 * counts also go to the ASIP registers of the NCO and bilinear units, which getConfig records for
 * getAsipConfiguration.
 */
public class CropResize3DDriver extends RoutineDriver {

    private static final String REGISTER_PREFIX = "DNN_RGN_SDSP_A0_SDSP_A_";

    private Map<String, Integer> asipRegisters = new LinkedHashMap<>();

    public CropResize3DDriver() {
        super("CropResize", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        TensorDescriptor in = args.mant(CropResizeTdb.input0Port);
        TensorDescriptor out = args.mant(CropResizeTdb.outputPort);
        int nearest = args.param("isModeNearest");
        // Item counts from the box params when given, else from the [H, W, ...] shapes.
        int inX = args.param(CropResizeTdb.nItemsInX, Args.dim(in, 1));
        int inY = args.param(CropResizeTdb.nItemsInY, Args.dim(in, 0));
        int outX = args.param(CropResizeTdb.nItemsOutX, Args.dim(out, 1));
        int outY = args.param(CropResizeTdb.nItemsOutY, Args.dim(out, 0));
        for (String v : new String[]{"A", "B", "C", "D"})
            args.putMem("IN_VEC_" + v + "_BASE", "inVec_" + v);
        args.putMem("NCO_INOUT_VEC_BASE", "nco_inoutVec");
        args.putMem("OUT_BASE", "outPort");
        args.put("IS_MODE_NEAREST", nearest);
        args.putParam("NCO_MODE", "ncoMode");
        args.putParam("IS_SIMULATOR_MODE", "isSimulatorMode");
        args.put("NITEMS_IN_X", inX);
        args.put("NITEMS_IN_Y", inY);
        args.put("NITEMS_OUT_X", outX);
        args.put("NITEMS_OUT_Y", outY);

        Map<String, Integer> registers = new LinkedHashMap<>();
        registers.put(REGISTER_PREFIX + "NCO2DU0_NITEMS_OUT_X", outX);
        registers.put(REGISTER_PREFIX + "NCO2DU0_NITEMS_OUT_Y", outY);
        registers.put(REGISTER_PREFIX + "BILINU0_NITEMS_IN_X", inX);
        // Nearest mode reads at least two input rows.
        registers.put(REGISTER_PREFIX + "BILINU0_NITEMS_IN_Y", nearest == 1 ? Math.max(inY, 2) : inY);
        registers.put(REGISTER_PREFIX + "BILINU0_MODE_4BUFFERS", 1 - nearest);
        registers.put(REGISTER_PREFIX + "BILINU0_MODE_NEAREST", nearest);
        asipRegisters = registers;
        setExpectedCycles(defaultOverhead + outX * outY);
        return args.table();
    }

    /** The ASIP registers of the last getConfig, in write order. */
    @Override
    public Map<String, Integer> getAsipConfiguration() {
        return asipRegisters;
    }
}
