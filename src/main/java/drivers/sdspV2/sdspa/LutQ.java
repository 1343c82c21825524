package drivers.sdspV2.sdspa;

import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.lynx.ReluQResTdb;
import dsp.etdmodel.boxes.lynx.ReluQTdb;

import utils.RoutineDriver;

/**
 * Argument table shared by the LUT activation routines of AAQEtd and ActivationQEtd: four ifmap
 * channel ports (unused ones repeat channel 0), the LUT, the residual and ofmap pairs, and the
 * mode and exponent params the Etd sets. Absent ports and params give 0, so one table serves both
 * callers.
 */
final class LutQ {

    private LutQ() {
    }

    /**
     * @param residual adds the two residual ports (AddLutQ, LutAddQ)
     * @param lutSplit adds the four LUT copies at LUT offsets 0, 5, 10 and 15 (one-path sum LUTs)
     * @return the per-port loop size: ifmap elements over channels (ifmap dim 2)
     */
    static int fill(Args args, boolean residual, boolean lutSplit) {
        TensorDescriptor ifmap = args.mant(ReluQResTdb.ifmapPort, ReluQTdb.ifmapPort);
        int channels = Math.max(Args.dim(ifmap, 2), 1);
        int loop = Args.total(ifmap) / channels;
        for (int i = 0; i < 4; i++)
            args.putMem("IFMAP" + i + "_BASE", RoutineDriver.getIfmapPortName(i));
        args.putMem("LUT_BASE", "lutPort");
        if (lutSplit)
            for (int i = 0; i < 4; i++)
                args.putMem("LUT" + i + "_BASE", "lut" + i + "Port");
        if (residual)
            for (int i = 0; i < 2; i++)
                args.putMem("RES" + i + "_BASE", RoutineDriver.getResidualPortName(i));
        for (int i = 0; i < 2; i++)
            args.putMem("OFMAP" + i + "_BASE", RoutineDriver.getOfmapPortName(i));
        args.put("NUM_OF_CH", Args.dim(ifmap, 2));
        args.put("LOOP_SIZE", loop);
        args.putParam("PIPE_MODE", "pipeMode");
        args.putParam("WITHOUT_RESIDUAL_MODE", "withoutResidualMode");
        args.putParam("LUT_MODE", "lutMode");
        args.putParam("INPUT_EXP", "inputExp");
        args.putParam("RESIDUAL_EXP", "residualExp");
        args.putParam("ACTIVATION_IN_EXP", "activationInExp");
        args.putParam("ACTIVATION_OUT_EXP", "activationOutExp");
        args.putParam("OFMAP_EXP", "ofmapExp");
        return loop;
    }
}
