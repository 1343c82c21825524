/*
 * Checks the sdspV1 reduction and normalisation boxes on the CARACAL and TIGER chip descriptions.
 * Each test picks a chip with chip(...), builds a box from port descriptors and parameters, runs
 * it with runV1 and reads fields back from the resulting EtdConfigSet, either from a named
 * routine's config list or from the copy lists returned by copy(set, i). Copy patterns are
 * compared with assertPattern, and AGU base addresses are compared through low. Boxes.reset runs
 * after every test, so each test must choose its chip again before building boxes.
 */
package engineTask.sdspV1;

import static dsp.common.enums.MemBankNames.L1_SDSPA;
import static dsp.common.enums.MemBankNames.L2;
import static engineTask.Boxes.argMax;
import static engineTask.Boxes.chip;
import static engineTask.Boxes.copy;
import static engineTask.Boxes.copyAddrV1;
import static engineTask.Boxes.dfm;
import static engineTask.Boxes.port;
import static engineTask.Boxes.reduceSum;
import static engineTask.Boxes.registered;
import static engineTask.Boxes.runV1;
import static engineTask.Boxes.value;
import static engineTask.Boxes.values;
import static org.junit.jupiter.api.Assertions.assertEquals;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Config;
import cfgModel.ConfigList;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities.CopyType;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.ArgMaxTdb;
import dsp.etdmodel.boxes.FindMaxVector2ndTdb;
import dsp.etdmodel.boxes.FindMaxVectorTdb;
import dsp.etdmodel.boxes.MaxVectorTdb;
import dsp.etdmodel.boxes.MuTdb;
import dsp.etdmodel.boxes.NonLinOutFloatTdb;
import dsp.etdmodel.boxes.OneDivXOutFloatTdb;
import dsp.etdmodel.boxes.ReduceSumTdb;
import dsp.etdmodel.boxes.ReduceTdb;
import dsp.etdmodel.boxes.SoftMaxPrepTdb;
import dsp.etdmodel.boxes.SubAndMulFloatTdb;
import dsp.etdmodel.boxes.SumAbsSquaredTdb;
import dsp.etdmodel.boxes.TightAndSqrtTdb;
import dsp.etdmodel.boxes.TopKTdb;
import dsp.etdmodel.boxes.VarTdb;

import engineTask.Boxes;

import hwDescManager.common.HwDescSystems;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** Reductions and normalisation jobs of sdspV1 (CARACAL, TIGER), run through Tdb2Etd. */
class ReductionJobsTest {

    /**
     * JUnit runs this after every test, including failing ones, so nothing a test leaves in Boxes
     * carries into the next test or the next chip of a parameterised run.
     */
    @AfterEach
    void reset() {
        Boxes.reset();
    }

    /** AGU base (bank start + word base) in the COPY view, low half. */
    private static int low(MemBankNames bank, int base) {
        // Callers pass the port's bank and base plus any vector offset, for example 0x40 + 2 for
        // the third vector. The result is then compared with the *_ND_AGU_BASE_0_LOW field of a
        // copy list.
        return AddrSpaceApi.getBaseLow(copyAddrV1(bank, base));
    }

    /**
     * incRpt holds (inc, rpt) pairs, one per AGU dimension numbered from 1, so pair i is checked
     * against side_ND_AGU_INC_(i+1) and side_ND_AGU_RPT_(i+1). The loop runs length / 2 times, so
     * an odd trailing value is ignored. Dimensions past the last pair are not checked, which is
     * why some tests assert a higher RPT separately.
     */
    private static void assertPattern(ConfigList copy, String side, int... incRpt) {
        for (int i = 0; i < incRpt.length / 2; i++) {
            // The message carries the zero-based pair index, so a failure names the dimension that
            // differs.
            assertEquals(incRpt[2 * i], value(copy, side + "_ND_AGU_INC_" + (i + 1)), "inc " + i);
            assertEquals(incRpt[2 * i + 1], value(copy, side + "_ND_AGU_RPT_" + (i + 1)), "rpt " + i);
        }
    }

    /**
     * The test runs once per named chip, and every expected value must hold on both.
     */
    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void reduceSumOverAnOuterDimStreamsTheReducedDimInnermost(HwDescSystems chip) {
        chip(chip);
        // 3 x 4 vectors, summing param dim 2 (descriptor dim 1, 4 vectors, inc 3) per column
        EtdConfigSet set = runV1(reduceSum("Sum", "[2]", port(L2, 0x40, 8, 3, 4), port(L2, 0x200, 8, 3)));

        ConfigList r = Boxes.routine(set, "ReduceSum8Vin8Vout");
        // The sizes follow from the ports: 3 x 4 input vectors give LOOP_SIZE 12, the 3 output
        // vectors give OFMAP_SIZE 3, and the 4 vectors summed into each output give SUMMATION_SIZE
        // 4.
        assertEquals(12, value(r, "LOOP_SIZE"));
        assertEquals(3, value(r, "OFMAP_SIZE"));
        assertEquals(4, value(r, "SUMMATION_SIZE"));
        assertEquals(7, value(r, "NORM_FACTOR"));
        assertEquals(3, value(r, "NUM_OF_DIS_CYC"));
        // Both data ports go through copy slots. Slot 0 is the input source and slot 1 the output
        // sink, matching the SRC fields read from copy(set, 0) and the SNK fields from copy(set,
        // 1) below.
        assertEquals(dfm(0, CopyType.DFM_SRC), value(r, "IN_BASE"));
        assertEquals(dfm(1, CopyType.DFM_SNK), value(r, "OUT_BASE"));
        // growth ceil(log2 128) = 7 capped by headroom 4 - 0 + 2 - 0 = 6: ML shift 16 - 6, out shift 6 - 4
        assertEquals(10, value(r, "VACCU_ML_OUT_POS"));
        assertEquals(2, value(r, "QUANT_SHIFT_OUT_POS"));
        // The source walks the reduced dim first: inc 3 rpt 4 steps down one column of the 3-wide
        // layout, then inc 1 rpt 3 moves to the next column. That reads all 12 vectors, with the 4
        // being summed adjacent.
        assertPattern(copy(set, 0), "SRC", 3, 4, 1, 3);
        assertEquals(low(L2, 0x40), value(copy(set, 0), "SRC_ND_AGU_BASE_0_LOW"));
        // The sink writes the 3 sums as one contiguous run.
        assertPattern(copy(set, 1), "SNK", 1, 3);
        assertEquals(low(L2, 0x200), value(copy(set, 1), "SNK_ND_AGU_BASE_0_LOW"));
        registered("ReduceSum8Vin8Vout");
    }

    /**
     * Every run uses TIGER and changes only the function, reduced dim, bank or bit width, so the
     * routine name each case selects can be compared side by side.
     */
    @Test
    void reduceSumPicksItsRoutineByBanksDimsAndFunction() {
        chip(HwDescSystems.TIGER);
        EtensorDescriptor l2Out = port(L2, 0x200, 8, 3);
        // Max over an outer dim: vector max, no SIMD sum
        EtdConfigSet set = runV1(reduceSum("Max", "[2]", port(L2, 0x40, 8, 3, 4), l2Out));
        // Reducing the outer dim leaves SIMD_SUM at 0, and VARU_SIL_BLOCK takes the 4 vectors
        // being reduced.
        assertEquals(0, value(Boxes.routine(set, "ReduceMax"), "SIMD_SUM"));
        assertEquals(4, value(Boxes.routine(set, "ReduceMax"), "VARU_SIL_BLOCK"));
        // Max over SIMD (dim 0) even from L1_SDSPA: scalar max
        set = runV1(reduceSum("Max", "[0]", port(L1_SDSPA, 0x40, 8, 3, 4), port(L2, 0x200, 8, 3)));
        // Only the reduced dim changed from the previous run, yet SIMD_SUM flips to 1 even though
        // the input now sits in L1_SDSPA.
        assertEquals(1, value(Boxes.routine(set, "ReduceMax"), "SIMD_SUM"));
        // Sum over SIMD, 8-bit to 8-bit: 8-bit shift 23 - 17 - 4
        set = runV1(reduceSum("Sum", "[0]", port(L2, 0x40, 8, 3, 4), port(L2, 0x200, 8, 3)));
        assertEquals(2, value(Boxes.routine(set, "ReduceSum8VecIn8ScalarOut"), "VQUANT_8BIT_SHIFT"));
        // 32-bit input in L1_SDSPA summed over SIMD: read in place, only an output copy
        set = runV1(reduceSum("Mean", "[0]", port(L1_SDSPA, 0x80, 32, 8, 3), port(L2, 0x200, 8, 3)));
        ConfigList r = Boxes.routine(set, "ReduceSum32Vto8Scalar");
        // IFMAP_BASE is the raw word base 0x80 rather than a dfm slot. With no input copy, the
        // output sink takes slot 0, and the set holds just two config lists.
        assertEquals(0x80, value(r, "IFMAP_BASE"));
        assertEquals(dfm(0, CopyType.DFM_SNK), value(r, "OUT_BASE"));
        assertEquals(2, Boxes.lists(set).size());
        // 32-bit input over an outer dim: four interleaved quarters of descriptor dim 0
        set = runV1(reduceSum("Sum", "[2]", port(L1_SDSPA, 0x80, 32, 8, 3), port(L2, 0x200, 8, 8)));
        r = Boxes.routine(set, "ReduceSum32Vto8V");
        // The four quarter bases sit at consecutive words from 0x80. With descriptor dim 0 of 8
        // split four ways, each quarter steps inc 4 rpt 2, and IFMAP_INC_D2 8 moves to the next of
        // the 3 rows, so LOOP_SIZE is 2 * 3 = 6.
        assertEquals(List.of(0x80, 0x81, 0x82, 0x83), List.of(value(r, "IFMAP0_BASE"), value(r, "IFMAP1_BASE"),
                value(r, "IFMAP2_BASE"), value(r, "IFMAP3_BASE")));
        assertEquals(6, value(r, "LOOP_SIZE"));
        assertEquals(4, value(r, "IFMAP_INC_D1"));
        assertEquals(2, value(r, "IFMAP_RPT_D1"));
        assertEquals(8, value(r, "IFMAP_INC_D2"));
        // 8-bit input summed into a 32-bit L1_SDSPA output: four output quarters, input copy only
        set = runV1(reduceSum("Sum", "[2]", port(L2, 0x40, 8, 3, 4), port(L1_SDSPA, 0x300, 32, 4, 3)));
        r = Boxes.routine(set, "ReduceSum8Vto32V");
        // OUT_BASE4 is 0x300 + 3, the last of the four quarter bases. OFMAP_SIZE 3 is the output's
        // outer dim.
        assertEquals(0x303, value(r, "OUT_BASE4"));
        assertEquals(3, value(r, "OFMAP_SIZE"));
        assertEquals(dfm(0, CopyType.DFM_SRC), value(r, "IN_BASE"));
        // The input copy keeps the same column-first pattern as the first reduceSum test. No
        // output copy is checked, because the 32-bit result is written straight into L1_SDSPA.
        assertPattern(copy(set, 0), "SRC", 3, 4, 1, 3);
        registered("ReduceMax", "ReduceSum8VecIn8ScalarOut", "ReduceSum32Vto8Scalar", "ReduceSum32Vto8V",
                "ReduceSum8Vto32V");
    }

    @Test
    void reduceMaxOverAPartialSimdMasksTheTailBeforeAndRestoresItAfter() {
        chip(HwDescSystems.CARACAL);
        // signed Max over the SIMD dim (param 1) with 70 logical lanes: the last vector holds 70 % 32 = 6
        ReduceSumTdb box = reduceSum("Max", "[1]", port(L2, 0x40, 8, 3, 4), port(L2, 0x200, 8, 4));
        // simdInLogicSize gives the logical lane count. Because it is not a multiple of 32, the
        // last vector needs masking.
        box.setParamData("simdInLogicSize", 70);
        EtdConfigSet set = runV1(box);

        // There are three commands: a masking command on each side of the ReduceMax routine, as
        // the test name describes.
        assertEquals(3, set.getCommands().size());
        assertEquals(List.of(128, 0), values(set, "PARAMETER"));
        // the mask vector is the last entry of descriptor dim 0 (index 2)
        assertEquals(low(L2, 0x42), value(copy(set, 0, 0), "SNK_ND_AGU_BASE_0_LOW"));
        // write-enable mask: lanes 6..31 of the 32 masked, in both mask commands
        assertEquals(List.of(0xFFC0, 0xFFC0), Boxes.lists(set).stream().filter(l -> l.size() == 2)
                .map(l -> value(l, "SNK_WEM_LOW")).toList());
        assertEquals(0, value(Boxes.routine(set, "ReduceMax"), "SIMD_SUM"));
        registered("VectorGenerator", "ReduceMax");
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void reduceRunsTheL2NormOverTheLut(HwDescSystems chip) {
        chip(chip);
        ReduceTdb box = new ReduceTdb("l2n");
        box.setInPort("input0", port(L2, 0x40, 16, 4, 3));
        box.setInPort("lut", port(L1_SDSPA, 0x80, 16, 64));
        box.setOutPortData("output0", port(L2, 0x200, 16, 3));
        box.setParamData("nofVectorsSum", 4);
        box.setParamData("expNF", 2);
        EtdConfigSet set = runV1(box);

        ConfigList r = Boxes.routine(set, "L2Norm16In16Out");
        // Here the input copy is slot 1 and the output copy slot 0, the reverse of reduceSum. That
        // is why the SRC pattern below is read from copy(set, 1).
        assertEquals(dfm(1, CopyType.DFM_SRC), value(r, "IFMAP_BASE"));
        assertEquals(dfm(0, CopyType.DFM_SNK), value(r, "OFMAP_BASE"));
        assertEquals(0x80, value(r, "LUT_BASE"));
        // LOOP_SIZE 12 is the 4 x 3 input vectors, SIL 4 matches nofVectorsSum, and LUT_EXP_OUT 2
        // matches expNF.
        assertEquals(12, value(r, "LOOP_SIZE"));
        assertEquals(3, value(r, "OFMAP_SIZE"));
        assertEquals(4, value(r, "SIL"));
        assertEquals(2, value(r, "LUT_EXP_OUT"));
        // IFMAP_MODE_TYPE is 1 for this 16-bit input and is expected on both chips.
        assertEquals(1, value(r, "IFMAP_MODE_TYPE"));
        // dense input: one contiguous run of 12
        assertPattern(copy(set, 1), "SRC", 1, 12);
        assertEquals(low(L2, 0x40), value(copy(set, 1), "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(low(L2, 0x200), value(copy(set, 0), "SNK_ND_AGU_BASE_0_LOW"));
        registered("L2Norm16In16Out");
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void argMaxOfAMultiDimInputSplitsOddAndEvenIndices(HwDescSystems chip) {
        chip(chip);
        // 4 x 6 vectors; 5 x 2 results, odd SIMD output 5: index1 takes 3 per row, index0 2
        EtdConfigSet set = runV1(argMax(port(L2, 0x40, 8, 4, 6), port(L2, 0x200, 8, 5, 2), 5, 96));

        ConfigList r = Boxes.routine(set, "ArgMax16BitIdx");
        // LOOP_SIZE_LOW 24 is the 4 x 6 input vectors, and NUM_OF_LOGIC_ELEMENTS 95 is one less
        // than the 96 passed to argMax.
        assertEquals(24, value(r, "LOOP_SIZE_LOW"));
        assertEquals(95, value(r, "NUM_OF_LOGIC_ELEMENTS"));
        assertEquals(4, value(r, "VARU_SIL_BLOCK_MODE"));
        assertEquals(3, value(r, "SCMU0_NUM_OF_DIS"));
        assertEquals(23, value(r, "SCMU1_NUM_OF_EN"));
        // The result counts follow the odd/even split over 2 output rows: index1 gets 3 per row, 3
        // * 2 = 6, and index0 gets 2 per row, 2 * 2 = 4.
        assertEquals(6, value(r, "ACTUAL_NUM_OF_RES_OUT1_LOW"));
        assertEquals(4, value(r, "ACTUAL_NUM_OF_RES_OUT0_LOW"));
        // One source slot feeds the routine, and each index stream gets its own sink slot, 1 and
        // 2, matching copy(set, 1) and copy(set, 2) below.
        assertEquals(dfm(0, CopyType.DFM_SRC), value(r, "IN_VEC_PTR"));
        assertEquals(dfm(1, CopyType.DFM_SNK), value(r, "OUT_VEC_MAX_INDX0_PTR"));
        assertEquals(dfm(2, CopyType.DFM_SNK), value(r, "OUT_VEC_MAX_INDX1_PTR"));
        // The source reads inc 1 rpt 4 along dim 0, then inc 4 rpt 6 across the rows, covering all
        // 24 vectors once.
        assertPattern(copy(set, 0), "SRC", 1, 4, 4, 6);
        // index0 to odd places (from 1, step 2, 2 of them), index1 to even places (3 of them)
        assertEquals(low(L2, 0x201), value(copy(set, 1), "SNK_ND_AGU_BASE_0_LOW"));
        // inc 2 rpt 2 places index0 on every other word of a row, and inc 5 rpt 2 jumps to the
        // second row of 5.
        assertPattern(copy(set, 1), "SNK", 2, 2, 5, 2);
        assertEquals(low(L2, 0x200), value(copy(set, 2), "SNK_ND_AGU_BASE_0_LOW"));
        // index1 starts at the row base and uses the same stride 2 for 3 places per row,
        // interleaving with index0 from 0x201.
        assertPattern(copy(set, 2), "SNK", 2, 3, 5, 2);
        registered("ArgMax16BitIdx");
    }

    @Test
    void argMaxOfA1DInputPadsAPartialLastVector() {
        chip(HwDescSystems.CARACAL);
        // 5 vectors, 150 logical lanes: the last holds 150 % 32 = 22
        EtdConfigSet set = runV1(argMax(port(L2, 0x40, 8, 5), port(L2, 0x200, 8, 1), 1, 150));

        // There are three commands: the partial last vector is padded around the ArgMax1D pass.
        assertEquals(3, set.getCommands().size());
        assertEquals(List.of(128, 0), values(set, "PARAMETER"));
        ConfigList r = Boxes.routine(set, "ArgMax1D");
        // LOOP_SIZE is the 5 input vectors, and the single result goes out through sink slot 1.
        assertEquals(5, value(r, "LOOP_SIZE"));
        assertEquals(dfm(0, CopyType.DFM_SRC), value(r, "IN_BASE"));
        assertEquals(dfm(1, CopyType.DFM_SNK), value(r, "OUT_VEC_MAX_INDX0_BASE"));
        // The pad command targets 0x40 + 4, the fifth and last input vector, which holds the
        // partial lanes.
        assertEquals(low(L2, 0x44), value(copy(set, 0, 0), "SNK_ND_AGU_BASE_0_LOW"));
        assertEquals(low(L2, 0x200), value(copy(set, 1), "SNK_ND_AGU_BASE_0_LOW"));
        // an unsigned input is never padded
        ArgMaxTdb box = argMax(new EtensorDescriptor(Boxes.tensor(L2, 0x40, 8, true, 5)), port(L2, 0x200, 8, 1), 1, 150);
        assertEquals(1, runV1(box).getCommands().size());
        registered("ArgMax1D", "VectorGenerator");
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void topKRunsOneArgMaxPassPerK(HwDescSystems chip) {
        chip(chip);
        TopKTdb box = new TopKTdb("topk");
        // 5 vectors of 16 lanes, 50 logical: (80 - 50) / 16 = 1 vector dropped, 50 % 16 = 2 lanes kept
        box.setInPort(TopKTdb.inPort, port(L1_SDSPA, 0x80, 16, 5));
        box.setOutPortData(TopKTdb.outPort, port(L1_SDSPA, 0x300, 16, 3));
        box.setParamData(TopKTdb.kSize, 3);
        box.setParamData("simdInLogicSize", 50);
        EtdConfigSet set = runV1(box);

        // There are four commands: one pad command, then one ArgMax1D pass for each of the k = 3
        // results.
        assertEquals(4, set.getCommands().size());
        assertEquals(List.of(0x8000), values(set, "PARAMETER"));
        // The pad goes to 0x80 + 3. With one of the 5 vectors dropped, the fourth vector is the
        // last one kept.
        assertEquals(low(L1_SDSPA, 0x83), value(copy(set, 0), "SNK_ND_AGU_BASE_0_LOW"));
        // The first LOOP_SIZE belongs to the pad command. Each of the three passes then scans the
        // 5 - 1 = 4 kept vectors from the same IN_BASE and writes to the next output word, 0x300
        // to 0x302.
        assertEquals(List.of(1, 4, 4, 4), values(set, "LOOP_SIZE"));
        assertEquals(List.of(0x300, 0x301, 0x302), values(set, "OUT_VEC_MAX_INDX0_BASE"));
        assertEquals(List.of(0x80, 0x80, 0x80), values(set, "IN_BASE"));
        assertEquals(0xffff8000, value(Boxes.routine(set, "ArgMax1D"), "RUN_OVER_VALUE"));
        registered("ArgMax1D", "VectorGenerator");

        // 3 vectors of 32 8-bit lanes, 80 logical: the last vector is padded from lane 16
        box.setInPort(TopKTdb.inPort, port(L1_SDSPA, 0x80, 8, 3));
        box.setParamData("simdInLogicSize", 80);
        assertEquals(List.of(0x8000), values(runV1(box), "PARAMETER"));
    }

    /**
     * Builds a MaxVectorTdb from the five settings that vary between the two MaxVector tests.
     * logic is passed as simdInLogicSize.
     */
    private static MaxVectorTdb maxVector(EtensorDescriptor in, EtensorDescriptor out, int simdIdx, int chIdx, int logic) {
        MaxVectorTdb box = new MaxVectorTdb("mv");
        box.setInPort(MaxVectorTdb.inputPort, in);
        box.setOutPortData(MaxVectorTdb.outputPort, out);
        box.setParamData(MaxVectorTdb.simdIdxParam, simdIdx);
        box.setParamData(MaxVectorTdb.chIdxParam, chIdx);
        box.setParamData("simdInLogicSize", logic);
        return box;
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void maxVectorSplitsPixelsOverTwoPathsAndSpreadsTheMax(HwDescSystems chip) {
        chip(chip);
        // 2 channel vectors x 5 pixels, channels in SIMD with 40 logical lanes
        EtdConfigSet set = runV1(maxVector(port(L2, 0x40, 8, 2, 5), port(L1_SDSPA, 0x300, 8, 1, 5), 0, 0, 40));

        // There are four commands: a padding command pair around the MaxVector2Path routine and
        // the MaxSpread routine, all checked below.
        assertEquals(4, set.getCommands().size());
        assertEquals(List.of(128, 0), values(set, "PARAMETER"));
        ConfigList r = Boxes.routine(set, "MaxVector2Path");
        assertEquals(dfm(0, CopyType.DFM_SRC), value(r, "IFMAP0_BASE"));
        assertEquals(dfm(1, CopyType.DFM_SRC), value(r, "IFMAP1_BASE"));
        // Output slot 1 starts 3 words after slot 0 because slot 0 handles pixels 0 to 2. The loop
        // sizes are 3 pixels x 2 channel vectors = 6 and 2 pixels x 2 = 4.
        assertEquals(0x300, value(r, "OFMAP0_BASE"));
        assertEquals(0x303, value(r, "OFMAP1_BASE"));
        assertEquals(6, value(r, "LOOP_SIZE0"));
        assertEquals(4, value(r, "LOOP_SIZE1"));
        // VARU_SIL_BLOCK is the 2 channel vectors reduced per pixel. COMBINE_PATH stays 0 because
        // the two paths work on separate pixels.
        assertEquals(2, value(r, "VARU_SIL_BLOCK"));
        assertEquals(0, value(r, "COMBINE_PATH"));
        // pixels 0..2 on slot 0, pixels 3..4 (from 0x40 + 3 * 2) on slot 1
        assertEquals(low(L2, 0x40), value(copy(set, 0, 1), "SRC_ND_AGU_BASE_0_LOW"));
        // Each path reads its pixels as one contiguous run: 6 vectors on slot 0 and 4 on slot 1.
        assertPattern(copy(set, 0, 1), "SRC", 1, 6);
        assertEquals(low(L2, 0x46), value(copy(set, 1), "SRC_ND_AGU_BASE_0_LOW"));
        assertPattern(copy(set, 1), "SRC", 1, 4);
        ConfigList spread = Boxes.routine(set, "MaxSpread");
        // The spread runs in place on the output, 0x300 to 0x300, once per each of the 5 pixels.
        assertEquals(5, value(spread, "LOOP_SIZE"));
        assertEquals(0x300, value(spread, "IFMAP_BASE"));
        assertEquals(0x300, value(spread, "OFMAP_BASE"));
        registered("MaxVector2Path", "MaxSpread", "VectorGenerator");
    }

    @Test
    void maxVectorOfOnePixelSplitsTheChannelsInstead() {
        chip(HwDescSystems.TIGER);
        // channels on dim 1 (7 of them), one pixel: permuted to [7, 1], split 4 + 3, no spread
        EtdConfigSet set = Boxes.twice(maxVector(port(L2, 0x40, 8, 1, 7), port(L1_SDSPA, 0x300, 8, 1, 1), 0, 1, 40),
                Boxes::runV1);

        // A single command means there is no pad and no spread; the logical lane count of 40 is
        // the same as in the multi-pixel test.
        assertEquals(1, set.getCommands().size());
        ConfigList r = Boxes.routine(set, "MaxVector2Path");
        assertEquals(1, value(r, "COMBINE_PATH"));
        // The 7 channels split 4 + 3 across the two paths, and COMBINE_PATH 1 merges them into one
        // result.
        assertEquals(4, value(r, "LOOP_SIZE0"));
        assertEquals(3, value(r, "LOOP_SIZE1"));
        assertEquals(0, value(r, "CHANNELS_IN_SIMD"));
        assertPattern(copy(set, 0), "SRC", 1, 4);
        // Slot 1 starts at 0x40 + 4, right after the 4 channel vectors read by slot 0.
        assertEquals(low(L2, 0x44), value(copy(set, 1), "SRC_ND_AGU_BASE_0_LOW"));
        assertPattern(copy(set, 1), "SRC", 1, 3);
    }

    /**
     * The scores, IOU-condition and class-index ports are fixed here, so the init and next tests
     * differ only in unitType.
     */
    private static FindMaxVectorTdb findMax(String unitType) {
        FindMaxVectorTdb box = new FindMaxVectorTdb("fmv");
        // 4 boxes x 3 classes of scores
        box.setInPort(FindMaxVectorTdb.inScoresPort, port(L2, 0x40, 8, 4, 3));
        box.setInPort(FindMaxVectorTdb.inIOUConditionPort, port(L2, 0x80, 8, 4));
        box.setInPort(FindMaxVectorTdb.inClassIndxPort, port(L1_SDSPA, 0x300, 16, 2));
        box.setOutPortData(FindMaxVectorTdb.outMaxVectorPort, port(L1_SDSPA, 0x310, 16, 4));
        box.setOutPortData(FindMaxVectorTdb.outMaxClassIndexPort, port(L1_SDSPA, 0x320, 16, 2));
        box.setOutPortData(FindMaxVectorTdb.outFilteredScoredPort, port(L2, 0x100, 8, 4, 3));
        box.setParamData("unitType", unitType);
        return box;
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void findMaxVectorInitSetsArgumentsThenScansAllClasses(HwDescSystems chip) {
        chip(chip);
        EtdConfigSet set = runV1(findMax("init"));

        assertEquals(3, set.getCommands().size());
        // Init first runs two SetArgument16Bit commands, which write separate argument targets but
        // both read from the class-index port at 0x300.
        assertEquals(List.of(0xff00, 0xff01), values(set, "WRITE_TO_ARGUMENT_PTR"));
        assertEquals(List.of(4, 2), values(set, "MULTIPY_VALUE"));
        assertEquals(List.of(0x300, 0x300), values(set, "IN_VALUE_PTR"));
        assertEquals(List.of(4 + 17, 2 + 17, 1),
                set.getCommands().stream().map(c -> c.splitValue).toList());
        ConfigList r = Boxes.routine(set, "FindMaxVector16BitIdx");
        // Init scans all classes: LOOP_SIZE_LOW 12 is 4 boxes x 3 classes, with 3 results.
        assertEquals(12, value(r, "LOOP_SIZE_LOW"));
        assertEquals(3, value(r, "ACTUAL_NUM_OF_RES"));
        assertEquals(3, value(r, "NUM_OF_DIS_CYC_PTR"));
        assertEquals(4, value(r, "VARU_SIL_BLOCK_MODE"));
        assertEquals(2, value(r, "OUT_INDEX_INC"));
        assertEquals(1, value(r, "IN_IOU_CONDITION_VEC_NUM_OF_ENABLES"));
        assertEquals(0x310, value(r, "OUT_VEC_MAX_PTR"));
        // 0x321 is the second word of the class-index output at 0x320.
        assertEquals(0x321, value(r, "OUT_VEC_MAX_INDX1_PTR"));
        // There are three copy slots: scores are source 0, filtered scores are sink 1, and the IOU
        // condition is source 2, matching copy(set, 0), copy(set, 1) and copy(set, 2).
        assertEquals(dfm(0, CopyType.DFM_SRC), value(r, "IN_VEC_SCORES_VALUES_PTR"));
        assertEquals(dfm(1, CopyType.DFM_SNK), value(r, "FILTERED_SCORES_OUT_VEC_PTR"));
        assertEquals(dfm(2, CopyType.DFM_SRC), value(r, "IN_VEC_IOU_CONDITION_PTR"));
        // The scores copy reads inc 1 rpt 4 over the boxes of a class, then inc 4 rpt 3 over the
        // classes.
        assertPattern(copy(set, 0), "SRC", 1, 4, 4, 3);
        assertEquals(low(L2, 0x80), value(copy(set, 2), "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(low(L2, 0x100), value(copy(set, 1), "SNK_ND_AGU_BASE_0_LOW"));
        registered("FindMaxVector16BitIdx", "SetArgument16Bit");
    }

    @Test
    void findMaxVectorAfterInitTakesOneClassColumnFromRunTimeArguments() {
        chip(HwDescSystems.CARACAL);
        EtdConfigSet set = runV1(findMax("next"));

        assertEquals(List.of(4, 2, 0), set.getCommands().stream().map(c -> c.splitValue).toList());
        ConfigList r = Boxes.routine(set, "FindMaxVector16BitIdx");
        // After init, only one class column is scanned: 4 boxes, 1 result, and all 4 IOU enables.
        assertEquals(4, value(r, "LOOP_SIZE_LOW"));
        assertEquals(1, value(r, "ACTUAL_NUM_OF_RES"));
        assertEquals(4, value(r, "IN_IOU_CONDITION_VEC_NUM_OF_ENABLES"));
        // argument id 1 is written just ahead of the class index, id 0 ahead of both column bases
        assertArgBefore(r, "IN_CLASS_INDEX_ARGUMENT", 1);
        assertArgBefore(copy(set, 0), "SRC_ND_AGU_BASE_1_LOW", 0);
        assertArgBefore(copy(set, 1), "SNK_ND_AGU_BASE_1_LOW", 0);
        assertPattern(copy(set, 0), "SRC", 1, 4);
        // RPT_2 is 0, so the copy does not step across classes. The column base comes from the
        // run-time argument checked above.
        assertEquals(0, value(copy(set, 0), "SRC_ND_AGU_RPT_2"));
    }

    /**
     * Finds the first config whose addrStr equals name, and checks that the config directly before
     * it is DNN_REST_ARG_DATA holding arg. orElseThrow fails the test when the name is absent.
     */
    private static void assertArgBefore(ConfigList list, String name, int arg) {
        List<Config> cfgs = list.getCfgList();
        int i = cfgs.indexOf(cfgs.stream().filter(c -> name.equals(c.addrStr)).findFirst().orElseThrow());
        assertEquals("DNN_REST_ARG_DATA", cfgs.get(i - 1).addrStr);
        assertEquals(arg, cfgs.get(i - 1).value);
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void findMaxVector2ndScansClassesInPlace(HwDescSystems chip) {
        chip(chip);
        // Both unit types share one chip run and the same port layout. Only the enable count and
        // the first command's splitValue depend on init.
        for (String unit : List.of("init", "next")) {
            FindMaxVector2ndTdb box = new FindMaxVector2ndTdb("fmv2");
            // 3 classes x 4 boxes
            box.setInPort(FindMaxVector2ndTdb.inScoresPort, port(L1_SDSPA, 0x40, 16, 3, 4));
            box.setInPort(FindMaxVector2ndTdb.inIOUConditionPort, port(L1_SDSPA, 0x80, 16, 4));
            box.setOutPortData(FindMaxVector2ndTdb.outMaxVectorPort, port(L1_SDSPA, 0x100, 16, 4));
            box.setOutPortData(FindMaxVector2ndTdb.outMaxClassIndexPort, port(L1_SDSPA, 0x120, 16, 2));
            box.setParamData("unitType", unit);
            EtdConfigSet set = runV1(box);

            ConfigList r = Boxes.routine(set, "FindMaxVector16BitIdx");
            assertEquals(12, value(r, "LOOP_SIZE_LOW"));
            // All ports are in L1_SDSPA, so every pointer is the raw word base and the set holds
            // one config list with no copies.
            assertEquals(0x40, value(r, "IN_VEC_SCORES_VALUES_PTR"));
            assertEquals(0x80, value(r, "IN_VEC_IOU_CONDITION_PTR"));
            assertEquals(0x100, value(r, "FILTERED_SCORES_OUT_VEC_PTR"));
            assertEquals(0x120, value(r, "OUT_VEC_MAX_INDX0_PTR"));
            assertEquals(0x121, value(r, "OUT_VEC_MAX_INDX1_PTR"));
            assertEquals(2, value(r, "NUM_OF_DIS_CYC_PTR"));
            // VARU_SIL_BLOCK_MODE follows descriptor dim 0 of the scores: 3 here, 4 with the 4 x 3
            // scores in the FindMaxVector tests.
            assertEquals(3, value(r, "VARU_SIL_BLOCK_MODE"));
            assertEquals(2, value(r, "OUT_INDEX_INC"));
            boolean init = unit.equals("init");
            assertEquals(init ? 1 : 65535, value(r, "IN_IOU_CONDITION_VEC_NUM_OF_ENABLES"));
            assertEquals(init ? 1 : 0, set.getCommands().get(0).splitValue);
            assertEquals(1, Boxes.lists(set).size());
        }
        registered("FindMaxVector16BitIdx");
    }

    /**
     * chIdx is passed to chIdxParam, while the SIMD dim is fixed at 0 and the logical lanes at 40.
     * Only the ifmap layout and chIdx vary between the two tests.
     */
    private static SoftMaxPrepTdb softMax(EtensorDescriptor in, int chIdx) {
        SoftMaxPrepTdb box = new SoftMaxPrepTdb("smp");
        box.setInPort(SoftMaxPrepTdb.ifmapPort, in);
        box.setInPort(SoftMaxPrepTdb.maxPerChDimPort, port(L1_SDSPA, 0x100, 8, 3));
        box.setInPort(SoftMaxPrepTdb.lutPort, port(L1_SDSPA, 0x140, 16, 32));
        box.setOutPortData(SoftMaxPrepTdb.expOutputPort, port(L1_SDSPA, 0x200, 16, 2, 3));
        box.setOutPortData(SoftMaxPrepTdb.accOutputPort, port(L1_SDSPA, 0x300, 16, 4, 3));
        box.setParamData(SoftMaxPrepTdb.chIdxParam, chIdx);
        box.setParamData(SoftMaxPrepTdb.simdIdxParam, 0);
        box.setParamData("simdInLogicSize", 40);
        return box;
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void softMaxPrepRunsTwoPowPassesAndASumSpread(HwDescSystems chip) {
        chip(chip);
        // 2 channel vectors x 3 pixels, channels in SIMD, 40 logical lanes
        EtdConfigSet set = runV1(softMax(port(L2, 0x40, 8, 2, 3), 0));

        // There are five commands: two pow passes, the SumSpread, and padding commands, with the
        // two PARAMETER values below.
        assertEquals(5, set.getCommands().size());
        assertEquals(List.of(128, 0), values(set, "PARAMETER"));
        assertEquals(List.of(1, 0), values(set, "SELECT_RIGHT"));
        // The two pow passes write interleaved exponent words, 0x200 and 0x201, each stepping 2.
        // Their accumulator outputs swap pairs: pass 0 uses 0x301/0x300 and pass 1 uses
        // 0x303/0x302.
        assertEquals(List.of(0x200, 0x201), values(set, "EXP_OUT_BASE"));
        assertEquals(List.of(0x301, 0x303), values(set, "ACC_OUT0_BASE"));
        assertEquals(List.of(0x300, 0x302), values(set, "ACC_OUT1_BASE"));
        assertEquals(List.of(2, 2), values(set, "EXP_OUT_INC0"));
        assertEquals(List.of(4, 4), values(set, "EXP_OUT_INC1"));
        assertEquals(List.of(3, 3), values(set, "EXP_OUT_RPT1"));
        ConfigList pow = Boxes.routine(set, "Pow");
        assertEquals(dfm(0, CopyType.DFM_SRC), value(pow, "IFMAP_BASE"));
        assertEquals(0x100, value(pow, "MAX_BASE"));
        assertEquals(0x140, value(pow, "LUT_BASE"));
        // The pow routine reads the ifmap through source slot 0 and reads max and LUT in place.
        // LOOP_SIZE 6 is 2 channel vectors x 3 pixels.
        assertEquals(6, value(pow, "LOOP_SIZE"));
        ConfigList spread = Boxes.routine(set, "SumSpread");
        // NUMBER_OF_VECTORS 12 is the 4 x 3 accumulator output, and the spread writes back from
        // the accumulator base 0x300.
        assertEquals(12, value(spread, "NUMBER_OF_VECTORS"));
        assertEquals(0x300, value(spread, "OFMAP3_BASE"));
        assertEquals(0x200, value(spread, "POW_EXP_BASE"));
        // pad correction: 4 per pixel, 2 * 32 - 40 padded lanes, shift 16 - (1 + 5)
        assertEquals(12, value(spread, "CORRECTION_LOOP_SIZE"));
        assertEquals(24, value(spread, "PAD_LENGTH"));
        assertEquals(4, value(spread, "PAD_INC"));
        assertEquals(10, value(spread, "SHIFT_VALUE_FOR_PAD_CORRECTION"));
        registered("Pow", "SumSpread", "VectorGenerator");
    }

    @Test
    void softMaxPrepWithChannelsOutsideSimdWritesChannelBlocksAndSkipsTheSpread() {
        chip(HwDescSystems.CARACAL);
        // 3 pixels x 2 channels (channels on dim 1): streamed channel-first, inc 3 then 1
        EtdConfigSet set = runV1(softMax(port(L2, 0x40, 8, 3, 2), 1));

        // Only two commands remain, with no spread and no padding command pair.
        assertEquals(2, set.getCommands().size());
        // Each channel block of the exponent output starts 2 words apart and is written with inc 1
        // rpt 2.
        assertEquals(List.of(0x200, 0x202), values(set, "EXP_OUT_BASE"));
        assertEquals(List.of(1, 1), values(set, "EXP_OUT_INC0"));
        assertEquals(List.of(2, 2), values(set, "EXP_OUT_RPT0"));
        assertPattern(copy(set, 0), "SRC", 3, 2, 1, 3);
        // An empty list means no SumSpread routine was emitted.
        assertEquals(List.of(), values(set, "NUMBER_OF_VECTORS"));
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void lnMuAveragesOverDimOne(HwDescSystems chip) {
        chip(chip);
        MuTdb box = new MuTdb("mu");
        // 2 x C=3 x 4 vectors, streamed C first
        box.setInPort(MuTdb.inputPort, port(L2, 0x40, 8, 2, 3, 4));
        box.setOutPortData(MuTdb.outputPort, port(L1_SDSPA, 0x200, 16, 2, 4));
        EtdConfigSet set = runV1(box);

        ConfigList r = Boxes.routine(set, "LNMu");
        // 1/3 = 0.667 * 2^-1: mantissa round(0.667 * 32768)
        assertEquals(21845, value(r, "MUL_VALUE"));
        assertEquals(15, value(r, "VACCU_SHIFT"));
        // VACCU_SIL_BLOCK is C = 3, the dim being averaged, and SCMU_NUM_OF_DIS is 2.
        assertEquals(3, value(r, "VACCU_SIL_BLOCK"));
        assertEquals(2, value(r, "SCMU_NUM_OF_DIS"));
        // LOOP_SIZE_L 24 is all 2 x 3 x 4 vectors, and OFMAP_SIZE 8 is the 2 x 4 output.
        assertEquals(24, value(r, "LOOP_SIZE_L"));
        assertEquals(8, value(r, "OFMAP_SIZE"));
        assertEquals(7, value(r, "VMUL_L_MODE_TYPE"));
        // The two output halves start one word apart, left at 0x201 and right at 0x200.
        assertEquals(0x201, value(r, "OFMAP_L_BASE"));
        assertEquals(0x200, value(r, "OFMAP_R_BASE"));
        assertEquals(dfm(0, CopyType.DFM_SRC), value(r, "IFMAP_BASE"));
        // inc 2 rpt 3 walks C, with stride 2 because dim 0 is 2. inc 1 rpt 2 then takes dim 0, and
        // inc 6 rpt 4 (2 * 3 = 6) steps dim 2.
        assertPattern(copy(set, 0), "SRC", 2, 3, 1, 2, 6, 4);
        assertEquals(low(L2, 0x40), value(copy(set, 0), "SRC_ND_AGU_BASE_0_LOW"));
        registered("LNMu");
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void lnVarStreamsTheInputTwiceAgainstMu(HwDescSystems chip) {
        chip(chip);
        VarTdb box = new VarTdb("var");
        box.setInPort(VarTdb.ifmapPort, port(L2, 0x40, 8, 2, 3, 4));
        box.setInPort(VarTdb.muInputPort, port(L1_SDSPA, 0x180, 16, 2, 4));
        box.setOutPortData(VarTdb.outputPort, port(L1_SDSPA, 0x200, 16, 2, 4));
        EtdConfigSet set = runV1(box);

        ConfigList r = Boxes.routine(set, "LNVar");
        // sqrt(1/3) = 0.577 in unsigned 8 bits: round(0.577 * 256); shift 16 - (2 - 2)
        assertEquals(148, value(r, "MUL_VALUE"));
        assertEquals(16, value(r, "VACCU_SHIFT"));
        assertEquals(16, value(r, "IFMAP_PROMOTE_SHIFT"));
        // Mu is read in place from L1_SDSPA with MU_DIS 2, and the two output halves start at
        // 0x203 and 0x200.
        assertEquals(2, value(r, "MU_DIS"));
        assertEquals(0x180, value(r, "MU_BASE"));
        assertEquals(0x203, value(r, "OFMAP_LL_BASE"));
        assertEquals(0x200, value(r, "OFMAP_RR_BASE"));
        assertEquals(24, value(r, "LOOP_SIZE_L"));
        assertEquals(dfm(0, CopyType.DFM_SRC), value(r, "IFMAP_BASE"));
        // The input is read through two source slots, 0 and 1, one for each pass against mu.
        assertEquals(dfm(1, CopyType.DFM_SRC), value(r, "IFMAP_COPY_BASE"));
        // the same permuted pattern on both slots; the reused copy module hands the second slot
        // its first writes again ahead of its own
        assertPattern(copy(set, 0), "SRC", 2, 3, 1, 2, 6, 4);
        assertEquals(List.of(3, 3, 3), values(set, "SRC_ND_AGU_RPT_1"));
        registered("LNVar");
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void subAndMulFloatNormalisesWithMuAndTheFloatFactor(HwDescSystems chip) {
        chip(chip);
        SubAndMulFloatTdb box = new SubAndMulFloatTdb("norm");
        box.setInPort(SubAndMulFloatTdb.inputPort, port(L2, 0x40, 8, 2, 3, 4));
        box.setInPort(SubAndMulFloatTdb.subArgumentPort, port(L1_SDSPA, 0x100, 16, 8));
        // The mul argument is a two-tensor descriptor. Its first tensor shows up as
        // NORM_FACTOR_BASE 0x140 and its second as NORM_FACTOR_EXP_BASE 0x160.
        box.setInPort(SubAndMulFloatTdb.mulArgumentPort, new EtensorDescriptor(
                Boxes.tensor(L1_SDSPA, 0x140, 16, false, 8), Boxes.tensor(L1_SDSPA, 0x160, 16, false, 8)));
        box.setOutPortData(SubAndMulFloatTdb.outputPort, port(L2, 0x400, 8, 2, 3, 4));
        box.setParamData(SubAndMulFloatTdb.inputExpParam, 3);
        box.setParamData(SubAndMulFloatTdb.outputExpParam, 6);
        EtdConfigSet set = runV1(box);

        ConfigList r = Boxes.routine(set, "LNNorm");
        assertEquals(48, value(r, "LOOP_SIZE"));
        // IFMAP_PREDICATE 24 is the 2 x 3 x 4 input vectors, and X_DIM_SIZE 8 is 2 x 4.
        assertEquals(24, value(r, "IFMAP_PREDICATE"));
        // Unlike LNMu, the input uses source slot 1 and the output sink slot 0, so the SRC pattern
        // is read from copy(set, 1).
        assertEquals(dfm(1, CopyType.DFM_SRC), value(r, "IFMAP_BASE"));
        assertEquals(dfm(0, CopyType.DFM_SNK), value(r, "OFMAP_BASE"));
        assertEquals(0x100, value(r, "MU_BASE"));
        assertEquals(0x140, value(r, "NORM_FACTOR_BASE"));
        assertEquals(0x160, value(r, "NORM_FACTOR_EXP_BASE"));
        assertEquals(5, value(r, "IFMAP_EXP"));
        assertEquals(6, value(r, "OUT_EXP"));
        assertEquals(8, value(r, "X_DIM_SIZE"));
        assertEquals(16, value(r, "PROMOTE_SHIFT"));
        // both copies walk batch, xy, z: dims 2, 4, 3 with incs 1, 6, 2
        assertPattern(copy(set, 1), "SRC", 1, 2, 6, 4, 2, 3);
        assertEquals(low(L2, 0x40), value(copy(set, 1), "SRC_ND_AGU_BASE_0_LOW"));
        assertPattern(copy(set, 0), "SNK", 1, 2, 6, 4, 2, 3);
        assertEquals(low(L2, 0x400), value(copy(set, 0), "SNK_ND_AGU_BASE_0_LOW"));
        registered("LNNorm");
    }

    /**
     * Two 16-bit tensors of 10 words at 0x100 and 0x180. The float routines report them as
     * OFMAP_MANT_BASE and OFMAP_EXP_BASE.
     */
    private static EtensorDescriptor floatOut() {
        return new EtensorDescriptor(Boxes.tensor(L1_SDSPA, 0x100, 16, false, 10),
                Boxes.tensor(L1_SDSPA, 0x180, 16, false, 10));
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void nonLinOutFloatTakesOneOverSqrtWithASplitEpsilon(HwDescSystems chip) {
        chip(chip);
        NonLinOutFloatTdb box = new NonLinOutFloatTdb("rsqrt");
        box.setInPort(NonLinOutFloatTdb.inputPort, port(L1_SDSPA, 0x40, 16, 10));
        box.setInPort(NonLinOutFloatTdb.lutPort, port(L1_SDSPA, 0x80, 16, 32));
        box.setOutPortData(NonLinOutFloatTdb.outputPort, floatOut());
        box.setParamData(NonLinOutFloatTdb.epsilonParam, 0x12345);
        box.setParamData(NonLinOutFloatTdb.inputExpParam, 7);
        EtdConfigSet set = runV1(box);

        ConfigList r = Boxes.routine(set, "OneDivSqrt");
        // LOOP_SIZE 10 is the element count, and the variance and LUT are read in place.
        assertEquals(10, value(r, "LOOP_SIZE"));
        assertEquals(5, value(r, "OFMAP_PREDICAT"));
        assertEquals(0x40, value(r, "VARIANCE_BASE"));
        assertEquals(0x80, value(r, "LUT_BASE"));
        assertEquals(0x100, value(r, "OFMAP_MANT_BASE"));
        assertEquals(0x180, value(r, "OFMAP_EXP_BASE"));
        // The epsilon is split into 16-bit halves: 0x12345 is 0x1 << 16 plus 0x2345.
        assertEquals(1, value(r, "EPSILON_16BIT_HIGH"));
        assertEquals(0x2345, value(r, "EPSILON_16BIT_LOW"));
        assertEquals(5, value(r, "IN_EXP"));
        registered("OneDivSqrt");
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void oneDivXOutFloatReadsElementPairs(HwDescSystems chip) {
        chip(chip);
        OneDivXOutFloatTdb box = new OneDivXOutFloatTdb("recip");
        box.setInPort(OneDivXOutFloatTdb.inputPort, port(L1_SDSPA, 0x40, 16, 9));
        box.setInPort(OneDivXOutFloatTdb.lutPort, port(L1_SDSPA, 0x80, 16, 32));
        box.setOutPortData(OneDivXOutFloatTdb.outputPort, floatOut());
        EtdConfigSet set = runV1(box);

        ConfigList r = Boxes.routine(set, "OneDivX");
        // The 9 inputs are read as pairs, 0x40 and 0x41 stepping 2, and LOOP_SIZE 4 equals 9 / 2
        // in integer division.
        assertEquals(4, value(r, "LOOP_SIZE"));
        assertEquals(0x40, value(r, "IFMAP0_BASE"));
        assertEquals(0x41, value(r, "IFMAP1_BASE"));
        assertEquals(2, value(r, "IFMAP_INC"));
        assertEquals(0x80, value(r, "LUT_BASE"));
        assertEquals(0x100, value(r, "OFMAP_MANT_BASE"));
        assertEquals(0x180, value(r, "OFMAP_EXP_BASE"));
        registered("OneDivX");
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void sumAbsSquaredStreamsTheInputIntoTwoWords(HwDescSystems chip) {
        chip(chip);
        SumAbsSquaredTdb box = new SumAbsSquaredTdb("ssq");
        box.setInPort("input0", port(L2, 0x40, 8, 4, 3));
        box.setOutPortData("output0", port(L1_SDSPA, 0x200, 16, 2));
        EtdConfigSet set = runV1(box);

        ConfigList r = Boxes.routine(set, "SumOfSqr");
        assertEquals(dfm(0, CopyType.DFM_SRC), value(r, "IFMAP_BASE"));
        // The sum goes to two consecutive output words, 0x200 and 0x201.
        assertEquals(0x200, value(r, "OFMAP0_BASE"));
        assertEquals(0x201, value(r, "OFMAP1_BASE"));
        // LOOP_SIZE 12 is the 4 x 3 input vectors, read through source slot 0 as one dense run.
        assertEquals(12, value(r, "LOOP_SIZE"));
        assertPattern(copy(set, 0), "SRC", 1, 12);
        assertEquals(low(L2, 0x40), value(copy(set, 0), "SRC_ND_AGU_BASE_0_LOW"));
        registered("SumOfSqr");
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void floatRootTakesTheRootOfTheVarianceThroughTheLut(HwDescSystems chip) {
        chip(chip);
        TightAndSqrtTdb box = new TightAndSqrtTdb("root");
        box.setInPort("input0", port(L1_SDSPA, 0x40, 16, 6));
        box.setInPort("lut", port(L1_SDSPA, 0x80, 16, 32));
        box.setOutPortData("outMant", port(L1_SDSPA, 0x100, 16, 6));
        box.setOutPortData("outExp", port(L1_SDSPA, 0x180, 16, 6));
        box.setParamData("expNF", 3);
        box.setParamData("expS", 5);
        EtdConfigSet set = runV1(box);

        ConfigList r = Boxes.routine(set, "FloatRoot");
        // All ports are in L1_SDSPA, so the bases are raw. NLU_OUT_EXP and OUT_EXP carry expNF 3
        // and expS 5 unchanged.
        assertEquals(6, value(r, "LOOP_SIZE"));
        assertEquals(0x40, value(r, "VARIANCE_BASE"));
        assertEquals(0x80, value(r, "LUT_BASE"));
        assertEquals(0x100, value(r, "OFMAP_MANT_BASE"));
        assertEquals(0x180, value(r, "OFMAP_EXP_BASE"));
        assertEquals(3, value(r, "NLU_OUT_EXP"));
        assertEquals(5, value(r, "OUT_EXP"));
        registered("FloatRoot");
    }
}
