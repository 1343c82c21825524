package drivers.sdspV2.sdspa;

/**
 * Head of the two-path LUT routines with float output (OneDivSqrt2Path, OneDivX): input0 and
 * input1 read alternate entries of the halved dimension with increment ifmapInc, two LUT copies,
 * and the output mantissa and exponent. loopSize is half the input elements.
 */
final class FloatOut {

    private FloatOut() {
    }

    static int twoPath(Args a, String outExpKey) {
        int loop = a.par("loopSize");
        a.putMem("IFMAP0_BASE", "input0");
        a.putMem("IFMAP1_BASE", "input1");
        a.putMem("LUT0_BASE", "lut0");
        a.putMem("LUT1_BASE", "lut1");
        a.putMem("OFMAP_MANT_BASE", "output");
        a.putMem("OFMAP_EXP_BASE", outExpKey);
        a.put("LOOP_SIZE", loop);
        a.putPar("IFMAP_INC", "ifmapInc");
        return loop;
    }
}
