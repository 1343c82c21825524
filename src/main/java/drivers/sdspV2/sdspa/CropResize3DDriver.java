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

    private static final String REG = "DNN_RGN_SDSP_A0_SDSP_A_";

    private Map<String, Integer> asip = new LinkedHashMap<>();

    public CropResize3DDriver() {
        super("CropResize", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args a = new Args(operands, opParams, mem);
        TensorDescriptor in = a.mant(CropResizeTdb.input0Port);
        TensorDescriptor out = a.mant(CropResizeTdb.outputPort);
        int nearest = a.par("isModeNearest");
        // Item counts from the box params when given, else from the [H, W, ...] shapes.
        int inX = a.par(CropResizeTdb.nItemsInX, Args.dim(in, 1));
        int inY = a.par(CropResizeTdb.nItemsInY, Args.dim(in, 0));
        int outX = a.par(CropResizeTdb.nItemsOutX, Args.dim(out, 1));
        int outY = a.par(CropResizeTdb.nItemsOutY, Args.dim(out, 0));
        for (String v : new String[]{"A", "B", "C", "D"})
            a.putMem("IN_VEC_" + v + "_BASE", "inVec_" + v);
        a.putMem("NCO_INOUT_VEC_BASE", "nco_inoutVec");
        a.putMem("OUT_BASE", "outPort");
        a.put("IS_MODE_NEAREST", nearest);
        a.putPar("NCO_MODE", "ncoMode");
        a.putPar("IS_SIMULATOR_MODE", "isSimulatorMode");
        a.put("NITEMS_IN_X", inX);
        a.put("NITEMS_IN_Y", inY);
        a.put("NITEMS_OUT_X", outX);
        a.put("NITEMS_OUT_Y", outY);

        Map<String, Integer> regs = new LinkedHashMap<>();
        regs.put(REG + "NCO2DU0_NITEMS_OUT_X", outX);
        regs.put(REG + "NCO2DU0_NITEMS_OUT_Y", outY);
        regs.put(REG + "BILINU0_NITEMS_IN_X", inX);
        // Nearest mode reads at least two input rows.
        regs.put(REG + "BILINU0_NITEMS_IN_Y", nearest == 1 ? Math.max(inY, 2) : inY);
        regs.put(REG + "BILINU0_MODE_4BUFFERS", 1 - nearest);
        regs.put(REG + "BILINU0_MODE_NEAREST", nearest);
        asip = regs;
        setExpectedCycles(defaultOverhead + outX * outY);
        return a.table();
    }

    /** The ASIP registers of the last getConfig, in write order. */
    @Override
    public Map<String, Integer> getAsipConfiguration() {
        return asip;
    }
}
