package drivers.sdspV2.sdspa;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;

import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/**
 * Sums the softmax accumulators over the SIMD lanes and spreads the sums in place
 * (SoftMaxPrepEtd, channels on the SIMD dimension), correcting the padded lanes of the last
 * vector.
 */
public class SumSpreadDriver extends RoutineDriver {

    /** Memory keys: the sum vector, the four spread outputs and the exp results. */
    public static final String ifmapPort = "ifmap";
    public static final String output0Port = "output0";
    public static final String output1Port = "output1";
    public static final String output2Port = "output2";
    public static final String output3Port = "output3";
    public static final String powExpPort = "powExp";

    public SumSpreadDriver() {
        super("SumSpread", sdspType.SDSPA);
    }

    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        Args args = new Args(operands, opParams, mem);
        int loop = args.param("numberOfVectors");
        args.putMem("IFMAP_BASE", ifmapPort);
        args.putMem("OUTPUT0_BASE", output0Port);
        args.putMem("OUTPUT1_BASE", output1Port);
        args.putMem("OUTPUT2_BASE", output2Port);
        args.putMem("OUTPUT3_BASE", output3Port);
        args.putMem("POW_EXP_BASE", powExpPort);
        args.put("NUMBER_OF_VECTORS", loop);
        args.putParam("MODE_TYPE", "modeType");
        args.putParam("OFMAP_INC", "ofmapInc");
        args.putParam("PAD_LOGIC_IDX", "padLogicIdx");
        args.putParam("CORRECTION_LOOP_SIZE", "correctionLoopSize");
        args.putParam("PAD_INC", "padInc");
        args.putParam("PAD_LENGTH", "padLength");
        args.putParam("SHIFT_VALUE_FOR_PAD_CORRECTION", "shiftValeFOrPadCorrection");
        setExpectedCycles(defaultOverhead + loop);
        return args.table();
    }
}
