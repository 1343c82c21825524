package drivers.sdspV2.sdspa;

/**
 * Head of the two-path LUT routines with float output (OneDivSqrt2Path, OneDivX): input0 and
 * input1 read alternate entries of the halved dimension with increment ifmapInc, two LUT copies,
 * and the output mantissa and exponent. loopSize is half the input elements.
 */
final class FloatOut {

    private FloatOut() {
    }

    static int twoPath(Args args, String outExpKey) {
        int loop = args.param("loopSize");
        args.putMem("IFMAP0_BASE", "input0");
        args.putMem("IFMAP1_BASE", "input1");
        args.putMem("LUT0_BASE", "lut0");
        args.putMem("LUT1_BASE", "lut1");
        args.putMem("OFMAP_MANT_BASE", "output");
        args.putMem("OFMAP_EXP_BASE", outExpKey);
        args.put("LOOP_SIZE", loop);
        args.putParam("IFMAP_INC", "ifmapInc");
        return loop;
    }
}
