/*
 * Checks how the sdspV2 reduction and normalisation boxes compile on the LYNX chip. The boxes
 * covered are reduce sum/max, arg max and top-k, max vector, find max vector, soft-max prep,
 * layer-norm mu/var/norm, float-output non-linearities, sum of squares and float root. Each test
 * builds a box with ports and params through the static Boxes helpers and compiles it with runV2.
 * It then reads registers from the named routine list and from copy lists addressed by slot and
 * list index. It also checks per-command values and splits gathered in command order, and ends by
 * passing the expected routine names to registered. The chip is chosen before every test and Boxes
 * is reset after it, so each test must run between those two calls.
 */
package engineTask.sdspV2;

import static dsp.common.enums.MemBankNames.L1_SDSPA;
import static dsp.common.enums.MemBankNames.L2;
import static engineTask.Boxes.argMax;
import static engineTask.Boxes.copy;
import static engineTask.Boxes.copyAddrV2;
import static engineTask.Boxes.dfm;
import static engineTask.Boxes.port;
import static engineTask.Boxes.reduceSum;
import static engineTask.Boxes.registered;
import static engineTask.Boxes.runV2;
import static engineTask.Boxes.value;
import static engineTask.Boxes.values;
import static org.junit.jupiter.api.Assertions.assertEquals;

import addrSpace.common.AddrSpaceApi;

import asminstruction.CSMAddresses;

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
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Reductions and normalisation jobs of sdspV2 (LYNX), run through engineTask.sdspV2.Tdb2Etd. */
class ReductionJobsV2Test {

    /**
     * Boxes is driven only through static calls, so the chip picked here applies to every runV2
     * and lookup in the test that follows.
     */
    @BeforeEach
    void lynx() {
        Boxes.chip(HwDescSystems.LYNX);
    }

    /**
     * Clears what the static Boxes calls built up during the test, so a chip choice or routine
     * from one test cannot leak into the next.
     */
    @AfterEach
    void reset() {
        Boxes.reset();
    }

    /** AGU base low half of a tensor at word base in bank (byte address in the COPY view). */
    private static int low(MemBankNames bank, int base) {
        // Converts the word base in the given bank to its COPY-view byte address with copyAddrV2,
        // then keeps the low half. The result is compared with the SRC/SNK_ND_AGU_BASE_0_LOW
        // registers of copy lists.
        return AddrSpaceApi.getBaseLow(copyAddrV2(bank, base));
    }

    /** Stride/repeat pairs per level; on LYNX the stride sits in the MULT_AXIS registers. */
    private static void assertPattern(ConfigList copy, String side, int... incRpt) {
        // Any side other than "SRC" reads its strides from the SNK_MULT_AXIS_ registers. Strides
        // use 0-based level numbers while repeats use side + "_ND_AGU_RPT_" with a 1-based level.
        String inc = side.equals("SRC") ? "ZPAD_MULT_AXIS_" : "SNK_MULT_AXIS_";
        // incRpt is read in (stride, repeat) pairs, and an odd trailing value is dropped by the
        // integer division. For example, (3, 4, 1, 3) checks level 0 as stride 3 × 4 and level 1
        // as stride 1 × 3. Levels past the given pairs are not checked.
        for (int i = 0; i < incRpt.length / 2; i++) {
            assertEquals(incRpt[2 * i], value(copy, inc + i), "inc " + i);
            assertEquals(incRpt[2 * i + 1], value(copy, side + "_ND_AGU_RPT_" + (i + 1)), "rpt " + i);
        }
    }

    private static List<Integer> splits(EtdConfigSet set) {
        // Split values of all commands in the order the set holds them, so tests can compare the
        // whole sequence with one List.
        return set.getCommands().stream().map(c -> c.splitValue).toList();
    }

    // ------------------------------------------------------------------ reduce sum / max

    @Test
    void reduceSumOverAnOuterDimStreamsTheReducedDimInnermost() {
        // 3 x 4 vectors, summing param dim 2 (descriptor dim 1: 4 vectors, stride 3) per column
        EtdConfigSet set = runV2(reduceSum("Sum", "[2]", port(L2, 0x40, 8, 3, 4), port(L2, 0x200, 8, 3)));

        // The routine's config list is found by its routine name; the registers below are read
        // from that list.
        ConfigList r = Boxes.routine(set, "ReduceSum8Vin8Vout");
        // 12 is every input vector streamed once: 3 free positions × 4 summed vectors. OFMAP_SIZE
        // 3 is the kept dim and SUMMATION_SIZE 4 is the reduced one.
        assertEquals(12, value(r, "LOOP_SIZE"));
        assertEquals(3, value(r, "OFMAP_SIZE"));
        assertEquals(4, value(r, "SUMMATION_SIZE"));
        assertEquals(3, value(r, "NUM_OF_DIS_CYC"));
        assertEquals(7, value(r, "NORM_FACTOR"));
        // The input reaches the routine through copy slot 0 (source side) and the result leaves
        // through slot 1 (sink side), so the copies below are indexed 0 for input and 1 for
        // output.
        assertEquals(dfm(0, CopyType.DFM_SRC), value(r, "IN_BASE"));
        assertEquals(dfm(1, CopyType.DFM_SNK), value(r, "OUT_BASE"));
        // growth ceil(log2 128) = 7 capped by headroom 4 - 0 + 2 - 0 = 6; out shift 0 + 6 + 0 - 4
        assertEquals(6, value(r, "VACCU_ML_OUT_NEG"));
        // Following the comment above, 0 + 6 + 0 - 4 = 2 is positive, so it lands in the POS
        // register.
        assertEquals(2, value(r, "QUANT_SHIFT_OUT_POS"));
        // the reduced dim is walked first, then the free one; the DFM side is one flat run
        assertPattern(copy(set, 0, 0), "SRC", 3, 4, 1, 3);
        // The input copy's first list starts at the L2 input base 0x40.
        assertEquals(low(L2, 0x40), value(copy(set, 0, 0), "SRC_ND_AGU_BASE_0_LOW"));
        assertPattern(copy(set, 0, 1), "SNK", 0, 12);
        // The output copy writes the 3 result vectors contiguously (stride 1 × 3) at L2 0x200.
        assertPattern(copy(set, 1, 0), "SNK", 1, 3);
        assertEquals(low(L2, 0x200), value(copy(set, 1, 0), "SNK_ND_AGU_BASE_0_LOW"));
        // The second list of the output copy reads from the same DFM sink address the routine
        // writes to, which joins routine output to the L2 store.
        assertEquals(AddrSpaceApi.getBaseLow(dfm(1, CopyType.DFM_SNK)), value(copy(set, 1, 1), "SRC_ND_AGU_BASE_0_LOW"));
        registered("ReduceSum8Vin8Vout");
    }

    @Test
    void reduceSumPicksItsRoutineByBanksDimsAndFunction() {
        // Max over an outer dim: vector max
        EtdConfigSet set = runV2(reduceSum("Max", "[2]", port(L2, 0x40, 8, 3, 4), port(L2, 0x200, 8, 3)));
        ConfigList r = Boxes.routine(set, "ReduceMax");
        // SIMD_SUM is 0 when an outer dim is reduced and 1 when dim 0 (the SIMD dim) is reduced,
        // as the next case shows.
        assertEquals(0, value(r, "SIMD_SUM"));
        assertEquals(3, value(r, "NUM_OF_DIS_CYC"));
        // The reduced descriptor dim has 4 vectors, which is the block size checked here.
        assertEquals(4, value(r, "VARU_SIL_BLOCK"));
        // The copy pattern matches the Sum case: the reduced dim (stride 3 × 4) is walked before
        // the free dim (stride 1 × 3).
        assertPattern(copy(set, 0, 0), "SRC", 3, 4, 1, 3);
        // Max over SIMD (dim 0), even from L1_SDSPA: scalar max read by the copy engine
        set = runV2(reduceSum("Max", "[0]", port(L1_SDSPA, 0x40, 8, 3, 4), port(L2, 0x200, 8, 3)));
        r = Boxes.routine(set, "ReduceMax");
        assertEquals(1, value(r, "SIMD_SUM"));
        assertEquals(0x7fff, value(r, "NUM_OF_DIS_CYC"));
        // Even though the input already sits in L1_SDSPA, a source copy list is built for it,
        // starting at 0x40.
        assertEquals(low(L1_SDSPA, 0x40), value(copy(set, 0, 0), "SRC_ND_AGU_BASE_0_LOW"));
        // Sum over SIMD, 8 to 8 bits: 16-bit shift 23 - 4 - 2 = 17, 8-bit 23 - 17 - 4, out shift -4
        set = runV2(reduceSum("Sum", "[0]", port(L2, 0x40, 8, 3, 4), port(L2, 0x200, 8, 3)));
        r = Boxes.routine(set, "ReduceSum8VecIn8ScalarOut");
        // 23 - 4 - 2 = 17, as the comment above derives.
        assertEquals(17, value(r, "VQUANT_16BIT_SHIFT"));
        // 23 - 17 - 4 = 2.
        assertEquals(2, value(r, "VQUANT_8BIT_SHIFT"));
        // The out shift of -4 is negative, so its magnitude 4 goes into the NEG register.
        assertEquals(4, value(r, "QUANT_SHIFT_OUT_NEG"));
        assertEquals(12, value(r, "LOOP_SIZE"));
        // 32-bit input in L1_SDSPA summed over SIMD: read in place, only an output copy
        set = runV2(reduceSum("Mean", "[0]", port(L1_SDSPA, 0x80, 32, 8, 3), port(L2, 0x200, 8, 3)));
        r = Boxes.routine(set, "ReduceSum32Vto8Scalar");
        // With the input read in place, IFMAP_BASE is the raw L1_SDSPA word base rather than a DFM
        // address.
        assertEquals(0x80, value(r, "IFMAP_BASE"));
        // 8 × 3 = 24 vectors summed over SIMD.
        assertEquals(24, value(r, "LOOP_SIZE"));
        assertEquals(-4, value(r, "VQUANT_8BIT_SHIFT"));
        // The output copy takes slot 0 because no input copy is built.
        assertEquals(dfm(0, CopyType.DFM_SNK), value(r, "OUT_BASE"));
        // Only two config lists come out in all, since the 32-bit L1_SDSPA input gets no copy.
        assertEquals(2, Boxes.lists(set).size());
        // 32-bit input over an outer dim: four interleaved quarters of descriptor dim 0
        set = runV2(reduceSum("Sum", "[2]", port(L1_SDSPA, 0x80, 32, 8, 3), port(L2, 0x200, 8, 8)));
        r = Boxes.routine(set, "ReduceSum32Vto8V");
        // The four quarters start on consecutive words 0x80 to 0x83, so each reads every fourth
        // entry of descriptor dim 0.
        assertEquals(List.of(0x80, 0x81, 0x82, 0x83), List.of(value(r, "IFMAP0_BASE"), value(r, "IFMAP1_BASE"),
                value(r, "IFMAP2_BASE"), value(r, "IFMAP3_BASE")));
        // Each quarter covers 8 / 4 = 2 entries of dim 0 across 3 entries of dim 1, so 2 × 3 = 6
        // loop steps.
        assertEquals(6, value(r, "LOOP_SIZE"));
        assertEquals(8, value(r, "OFMAP_SIZE"));
        // D1 steps 4 words over the 2 entries of a quarter. D2 steps 8 words (the length of dim 0)
        // over the 3 entries of dim 1.
        assertEquals(List.of(4, 2, 8, 3), List.of(value(r, "IFMAP_INC_D1"), value(r, "IFMAP_RPT_D1"),
                value(r, "IFMAP_INC_D2"), value(r, "IFMAP_RPT_D2")));
        // 8-bit input summed into a 32-bit L1_SDSPA output: four output quarters, input copy only
        set = runV2(reduceSum("Sum", "[2]", port(L2, 0x40, 8, 3, 4), port(L1_SDSPA, 0x300, 32, 4, 3)));
        r = Boxes.routine(set, "ReduceSum8Vto32V");
        // The four 32-bit output quarters start at consecutive words: OUT_BASE1 at 0x300 up to
        // OUT_BASE4 at 0x303.
        assertEquals(0x300, value(r, "OUT_BASE1"));
        assertEquals(0x303, value(r, "OUT_BASE4"));
        assertEquals(3, value(r, "OFMAP_SIZE"));
        // The 8-bit L2 input still enters through DFM slot 0, and only this input copy is built.
        assertEquals(dfm(0, CopyType.DFM_SRC), value(r, "IN_BASE"));
        assertPattern(copy(set, 0, 0), "SRC", 3, 4, 1, 3);
        registered("ReduceMax", "ReduceSum8VecIn8ScalarOut", "ReduceSum32Vto8Scalar", "ReduceSum32Vto8V",
                "ReduceSum8Vto32V");
    }

    @Test
    void reduceMaxOverAPartialSimdMasksTheTailBeforeAndRestoresItAfter() {
        // signed Max over the SIMD dim (param 1) with 70 logical lanes: the last vector holds 70 % 32 = 6
        ReduceSumTdb box = reduceSum("Max", "[1]", port(L2, 0x40, 8, 3, 4), port(L2, 0x200, 8, 4));
        box.setParamData("simdInLogicSize", 70);
        EtdConfigSet set = runV2(box);

        // Three commands: the tail masking and its restore around the ReduceMax routine, as the
        // test name states.
        assertEquals(3, set.getCommands().size());
        // Per-command values in command order, one entry from each of the two masking commands.
        assertEquals(List.of(128, 0), values(set, "PARAM_TO_DUP"));
        // ~0x3f has its low six bits clear, so the six kept lanes 0 to 5 are left alone and lanes
        // 6 to 31 are written.
        assertEquals(List.of(~0x3f, ~0x3f), values(set, "OUTPUT_MASK"));
        // the mask vector is the last entry of descriptor dim 0 (index 2), lanes 6..31 written
        assertEquals(low(L2, 0x42), value(copy(set, 0, 0), "SNK_ND_AGU_BASE_0_LOW"));
        // Lists with exactly two entries are taken to be the mask copies. 0xffc0 is the low 16
        // bits of ~0x3f (0xffffffc0).
        assertEquals(List.of(0xffc0, 0xffc0), Boxes.lists(set).stream().filter(l -> l.size() == 2)
                .map(l -> value(l, "SNK_WEM_LOW")).toList());
        // OFMAP_SIZE follows the output port's single dim of 4.
        assertEquals(4, value(Boxes.routine(set, "ReduceMax"), "OFMAP_SIZE"));
        registered("VectorGenerator", "ReduceMax");
    }

    // ------------------------------------------------------------------ arg max, top k

    @Test
    void argMaxOfAMultiDimInputSplitsOddAndEvenIndices() {
        // 4 x 6 vectors; 5 x 2 results, odd SIMD output 5: index1 takes 3 per row, index0 2
        EtdConfigSet set = runV2(argMax(port(L2, 0x40, 8, 4, 6), port(L2, 0x200, 8, 5, 2), 5, 96));

        ConfigList r = Boxes.routine(set, "ArgMax16BitIdx");
        // 4 × 6 = 24 input vectors.
        assertEquals(24, value(r, "LOOP_SIZE_LOW"));
        // The block mode equals the 4 vectors of descriptor dim 0.
        assertEquals(4, value(r, "VARU_SIL_BLOCK_MODE"));
        assertEquals(3, value(r, "SCMU0_NUM_OF_DIS"));
        assertEquals(23, value(r, "SCMU1_NUM_OF_EN"));
        // Index1 takes 3 results per row and index0 takes 2, over 2 rows: 3 × 2 = 6 and 2 × 2 = 4.
        assertEquals(6, value(r, "ACTUAL_NUM_OF_RES_OUT1_LOW"));
        assertEquals(4, value(r, "ACTUAL_NUM_OF_RES_OUT0_LOW"));
        // The input arrives through slot 0, and the two index outputs leave through slots 1 and 2.
        assertEquals(dfm(0, CopyType.DFM_SRC), value(r, "IN_VEC_PTR"));
        assertEquals(dfm(1, CopyType.DFM_SNK), value(r, "OUT_VEC_MAX_INDX0_PTR"));
        assertEquals(dfm(2, CopyType.DFM_SNK), value(r, "OUT_VEC_MAX_INDX1_PTR"));
        // The input is walked dim 0 first (stride 1 × 4), then dim 1 (stride 4 × 6).
        assertPattern(copy(set, 0, 0), "SRC", 1, 4, 4, 6);
        // index0 to odd places (from 1, step 2, 2 of them), index1 to even places (3 of them)
        assertEquals(low(L2, 0x201), value(copy(set, 1, 0), "SNK_ND_AGU_BASE_0_LOW"));
        // Stride 2 over 2 places inside a row of 5, then stride 5 over the 2 rows.
        assertPattern(copy(set, 1, 0), "SNK", 2, 2, 5, 2);
        assertEquals(low(L2, 0x200), value(copy(set, 2, 0), "SNK_ND_AGU_BASE_0_LOW"));
        // Index1 starts on the even place 0x200 and fills 3 places per row with the same row
        // stride 5.
        assertPattern(copy(set, 2, 0), "SNK", 2, 3, 5, 2);
        registered("ArgMax16BitIdx");
    }

    @Test
    void argMaxOfA1DInputPadsAPartialLastVector() {
        // 5 vectors, 150 logical lanes: the last holds 150 % 32 = 22, lanes 22..31 padded
        EtdConfigSet set = runV2(argMax(port(L2, 0x40, 8, 5), port(L2, 0x200, 8, 1), 1, 150));

        // Three commands here against one for the unsigned input below: the extra two come from
        // padding the partial last vector.
        assertEquals(3, set.getCommands().size());
        assertEquals(List.of(128, 0), values(set, "PARAM_TO_DUP"));
        // ~0x3fffff clears the low 22 bits, one per kept lane 0 to 21, leaving lanes 22 to 31 to
        // be padded.
        assertEquals(List.of(~0x3fffff, ~0x3fffff), values(set, "OUTPUT_MASK"));
        // Here the high half is checked: ~0x3fffff is 0xffc00000, whose upper 16 bits are 0xffc0.
        assertEquals(List.of(0xffc0, 0xffc0), Boxes.lists(set).stream().filter(l -> l.size() == 2)
                .map(l -> value(l, "SNK_WEM_HIGH")).toList());
        // The pad goes to the last of the 5 vectors, 0x40 + 4.
        assertEquals(low(L2, 0x44), value(copy(set, 0, 0), "SNK_ND_AGU_BASE_0_LOW"));
        ConfigList r = Boxes.routine(set, "ArgMax1D");
        // One loop step per input vector.
        assertEquals(5, value(r, "LOOP_SIZE"));
        assertEquals(dfm(0, CopyType.DFM_SRC), value(r, "IFMAP_BASE"));
        assertEquals(dfm(1, CopyType.DFM_SNK), value(r, "OFMAP_BASE"));
        // The single result is stored by the slot-1 output copy at L2 0x200.
        assertEquals(low(L2, 0x200), value(copy(set, 1, 0), "SNK_ND_AGU_BASE_0_LOW"));
        // an unsigned input is never padded
        ArgMaxTdb box = argMax(new EtensorDescriptor(Boxes.tensor(L2, 0x40, 8, true, 5)), port(L2, 0x200, 8, 1), 1, 150);
        // No masking commands are added, so only the routine's command remains.
        assertEquals(1, runV2(box).getCommands().size());
        registered("ArgMax1D", "VectorGenerator");
    }

    @Test
    void topKRunsOneArgMaxPassPerK() {
        TopKTdb box = new TopKTdb("topk");
        // 5 vectors of 16 lanes, 50 logical: (80 - 50) / 16 = 1 vector dropped, 50 % 16 = 2 lanes kept
        box.setInPort(TopKTdb.inPort, port(L1_SDSPA, 0x80, 16, 5));
        box.setOutPortData(TopKTdb.outPort, port(L1_SDSPA, 0x300, 16, 3));
        box.setParamData(TopKTdb.kSize, 3);
        box.setParamData("simdInLogicSize", 50);
        EtdConfigSet set = runV2(box);

        // One pad command plus one ArgMax1D pass per K = 3.
        assertEquals(4, set.getCommands().size());
        // the pad goes straight to L1_SDSPA (vector 3), two mask bits per 16-bit lane from lane 2
        assertEquals(List.of(0x83), values(set, "OUTPUT_BASE"));
        assertEquals(List.of(0x8000), values(set, "PARAM_TO_DUP"));
        // Two mask bits per 16-bit lane times 2 kept lanes gives 4 cleared low bits, hence ~0xf.
        assertEquals(List.of(~0xf), values(set, "OUTPUT_MASK"));
        // The pad runs once. Each of the three passes loops over 5 - 1 = 4 vectors, since the
        // dropped vector is not scanned.
        assertEquals(List.of(1, 4, 4, 4), values(set, "LOOP_SIZE"));
        // Each pass writes its result to the next output word.
        assertEquals(List.of(0x300, 0x301, 0x302), values(set, "OFMAP_BASE"));
        // Every pass rescans the same input from 0x80.
        assertEquals(List.of(0x80, 0x80, 0x80), values(set, "IFMAP_BASE"));
        ConfigList r = Boxes.routine(set, "ArgMax1D");
        // -32768 is the lowest signed 16-bit value, -2^15, matching the 16-bit lanes.
        assertEquals(-32768, value(r, "RUN_OVER_VALUE"));
        // SIMD_SIZE follows the 16 lanes per vector of this input.
        assertEquals(16, value(r, "SIMD_SIZE"));
        registered("ArgMax1D", "VectorGenerator");

        // 3 vectors of 32 8-bit lanes, 80 logical: the last vector is padded from lane 16
        box.setInPort(TopKTdb.inPort, port(L1_SDSPA, 0x80, 8, 3));
        box.setParamData("simdInLogicSize", 80);
        // 3 × 32 - 80 = 16 padded lanes and 80 % 32 = 16 kept. With one mask bit per 8-bit lane,
        // the low 16 bits are cleared.
        assertEquals(List.of(0xFFFF0000), values(runV2(box), "OUTPUT_MASK"));
    }

    // ------------------------------------------------------------------ max vector, find max vector

    private static MaxVectorTdb maxVector(EtensorDescriptor in, EtensorDescriptor out, int chIdx, int logic) {
        // The SIMD index is fixed to 0, while the channel index and the logical lane count come
        // from the caller.
        MaxVectorTdb box = new MaxVectorTdb("mv");
        box.setInPort(MaxVectorTdb.inputPort, in);
        box.setOutPortData(MaxVectorTdb.outputPort, out);
        box.setParamData(MaxVectorTdb.simdIdxParam, 0);
        box.setParamData(MaxVectorTdb.chIdxParam, chIdx);
        box.setParamData("simdInLogicSize", logic);
        return box;
    }

    @Test
    void maxVectorSplitsPixelsOverTwoPathsAndSpreadsTheMax() {
        // 2 channel vectors x 5 pixels, channels in SIMD with 40 logical lanes
        EtdConfigSet set = runV2(maxVector(port(L2, 0x40, 8, 2, 5), port(L1_SDSPA, 0x300, 8, 1, 5), 0, 40));

        // Two padding commands, the two-path max and the MaxSpread routine.
        assertEquals(4, set.getCommands().size());
        assertEquals(List.of(128, 0), values(set, "PARAM_TO_DUP"));
        ConfigList r = Boxes.routine(set, "MaxVector2Path");
        // Each of the two paths reads its pixels through its own DFM source slot.
        assertEquals(dfm(0, CopyType.DFM_SRC), value(r, "IFMAP0_BASE"));
        assertEquals(dfm(1, CopyType.DFM_SRC), value(r, "IFMAP1_BASE"));
        assertEquals(0x300, value(r, "OFMAP0_BASE"));
        // Path 0 handles pixels 0 to 2, so path 1's output starts 3 words later, at 0x300 + 3.
        assertEquals(0x303, value(r, "OFMAP1_BASE"));
        // Each pixel has 2 channel vectors: 3 × 2 = 6 steps on path 0 and 2 × 2 = 4 on path 1.
        assertEquals(6, value(r, "LOOP_SIZE0"));
        assertEquals(4, value(r, "LOOP_SIZE1"));
        // 0 when pixels are split, against 1 in the next test where channels are split.
        assertEquals(0, value(r, "COMBINE_PATH"));
        // pixels 0..2 on slot 0 (after the pad's two lists), pixels 3..4 (from 0x40 + 3 * 2) on slot 1
        assertEquals(low(L2, 0x40), value(copy(set, 0, 2), "SRC_ND_AGU_BASE_0_LOW"));
        // 2 channel vectors at stride 1, then 3 pixels at stride 2.
        assertPattern(copy(set, 0, 2), "SRC", 1, 2, 2, 3);
        // Pixel 3 starts 3 pixels × 2 vectors past the base: 0x40 + 6.
        assertEquals(low(L2, 0x46), value(copy(set, 1, 0), "SRC_ND_AGU_BASE_0_LOW"));
        assertPattern(copy(set, 1, 0), "SRC", 1, 2, 2, 2);
        ConfigList spread = Boxes.routine(set, "MaxSpread");
        // The spread runs once per pixel and works in place on the max output at 0x300.
        assertEquals(5, value(spread, "LOOP_SIZE"));
        assertEquals(0x300, value(spread, "IFMAP_BASE"));
        assertEquals(0x300, value(spread, "OFMAP_BASE"));
        registered("MaxVector2Path", "MaxSpread", "VectorGenerator");
    }

    @Test
    void maxVectorOfOnePixelSplitsTheChannelsInstead() {
        // channels on dim 1 (7 of them), one pixel: permuted to [7, 1], split 4 + 3, no pad, no spread
        EtdConfigSet set = runV2(maxVector(port(L2, 0x40, 8, 1, 7), port(L1_SDSPA, 0x300, 8, 1, 1), 1, 40));

        // One command only: the permuted shape has a single pixel, so neither pad nor spread is
        // built.
        assertEquals(1, set.getCommands().size());
        ConfigList r = Boxes.routine(set, "MaxVector2Path");
        assertEquals(1, value(r, "COMBINE_PATH"));
        // 4 + 3 covers the 7 channels.
        assertEquals(4, value(r, "LOOP_SIZE0"));
        assertEquals(3, value(r, "LOOP_SIZE1"));
        assertPattern(copy(set, 0, 0), "SRC", 1, 4);
        // Path 1 starts after the first 4 channels, at 0x40 + 4.
        assertEquals(low(L2, 0x44), value(copy(set, 1, 0), "SRC_ND_AGU_BASE_0_LOW"));
        assertPattern(copy(set, 1, 0), "SRC", 1, 3);
    }

    /**
     * Scores, IOU and filtered scores live in L2 and go through copies. The class index and both
     * max outputs sit in L1_SDSPA and are addressed directly. unitType is left to the caller.
     */
    private static FindMaxVectorTdb findMax(String unitType) {
        FindMaxVectorTdb box = new FindMaxVectorTdb("fmv");
        // 6 boxes x 4 classes of scores
        box.setInPort(FindMaxVectorTdb.inScoresPort, port(L2, 0x40, 16, 6, 4));
        box.setInPort(FindMaxVectorTdb.inIOUConditionPort, port(L2, 0x100, 16, 6));
        box.setInPort(FindMaxVectorTdb.inClassIndxPort, port(L1_SDSPA, 0x20, 16, 2, 1));
        box.setOutPortData(FindMaxVectorTdb.outMaxVectorPort, port(L1_SDSPA, 0x300, 16, 6, 1));
        box.setOutPortData(FindMaxVectorTdb.outMaxClassIndexPort, port(L1_SDSPA, 0x340, 16, 2, 1));
        box.setOutPortData(FindMaxVectorTdb.outFilteredScoredPort, port(L2, 0x400, 16, 6, 4));
        box.setParamData("unitType", unitType);
        return box;
    }

    @Test
    void findMaxVectorInitSetsArgumentsThenScansAllClasses() {
        EtdConfigSet set = runV2(findMax("init"));

        // Two SetArgument16Bit commands followed by the FindMaxVector routine.
        assertEquals(3, set.getCommands().size());
        int arg = CSMAddresses.ASIP_TO_ARGUMENT_ADDRESS;
        // The two arguments go to consecutive argument addresses.
        assertEquals(List.of(arg, arg + 1), values(set, "WRITE_TO_ARGUMENT_PTR_LOW"));
        assertEquals(List.of(6, 2), values(set, "MULTIPY_VALUE"));
        assertEquals(List.of(0x20, 0x20), values(set, "IN_VALUE_PTR"));
        // The split of each argument command is its multiply value plus 17; the routine's command
        // splits as 1.
        assertEquals(List.of(6 + 17, 2 + 17, 1), splits(set));
        ConfigList r = Boxes.routine(set, "FindMaxVector16BitIdx");
        // Init scans all 6 × 4 = 24 score vectors.
        assertEquals(24, value(r, "LOOP_SIZE_LOW"));
        // One result per class: 4.
        assertEquals(4, value(r, "ACTUAL_NUM_OF_RES"));
        assertEquals(5, value(r, "NUM_OF_DIS_CYC_PTR"));
        // The block mode follows the 6 boxes.
        assertEquals(6, value(r, "VARU_SIL_BLOCK_MODE"));
        assertEquals(2, value(r, "OUT_INDEX_INC"));
        assertEquals(1, value(r, "IN_IOU_CONDITION_VEC_NUM_OF_ENABLES"));
        assertEquals(0x300, value(r, "OUT_VEC_MAX_PTR"));
        // The second index pointer is one word past the class-index output base 0x340.
        assertEquals(0x341, value(r, "OUT_VEC_MAX_INDX1_PTR"));
        // Scores enter through slot 0, filtered scores leave through slot 1, and the IOU vector
        // enters through slot 2.
        assertEquals(dfm(0, CopyType.DFM_SRC), value(r, "IN_VEC_SCORES_VALUES_PTR"));
        assertEquals(dfm(1, CopyType.DFM_SNK), value(r, "FILTERED_SCORES_OUT_VEC_PTR"));
        assertEquals(dfm(2, CopyType.DFM_SRC), value(r, "IN_VEC_IOU_CONDITION_PTR"));
        // The full scan walks 6 boxes at stride 1, then 4 classes at stride 6.
        assertPattern(copy(set, 0, 0), "SRC", 1, 6, 6, 4);
        assertEquals(low(L2, 0x100), value(copy(set, 2, 0), "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(low(L2, 0x400), value(copy(set, 1, 0), "SNK_ND_AGU_BASE_0_LOW"));
        registered("FindMaxVector16BitIdx", "SetArgument16Bit");
    }

    @Test
    void findMaxVectorAfterInitTakesOneClassColumnFromRunTimeArguments() {
        EtdConfigSet set = runV2(findMax("next"));

        // The routine's split is 0 here, against 1 after init.
        assertEquals(List.of(6, 2, 0), splits(set));
        ConfigList r = Boxes.routine(set, "FindMaxVector16BitIdx");
        // Only one class column of 6 vectors is scanned.
        assertEquals(6, value(r, "LOOP_SIZE_LOW"));
        assertEquals(1, value(r, "ACTUAL_NUM_OF_RES"));
        assertEquals(6, value(r, "IN_IOU_CONDITION_VEC_NUM_OF_ENABLES"));
        // on LYNX a run-time argument replaces the plain write: class index from argument 1,
        // the column offset of both score copies from argument 0
        String simple = "SIMPLE ARGUMENT_";
        // The class index is read from run-time argument 1.
        assertEquals(CSMAddresses.READING_ARGUMENT_FROM_ASIP + 1, value(r, simple + "IN_CLASS_INDEX_ARGUMENT"));
        // The plain class-index register is absent, so values returns an empty list.
        assertEquals(List.of(), values(set, "IN_CLASS_INDEX_ARGUMENT"));
        // Both score copies take their column offset from run-time argument 0, on the source side
        // for input and the sink side for output.
        assertEquals(CSMAddresses.READING_ARGUMENT_FROM_ASIP, value(copy(set, 0, 0), simple + "SRC_ND_AGU_OFST_1"));
        assertEquals(CSMAddresses.READING_ARGUMENT_FROM_ASIP, value(copy(set, 1, 0), simple + "SNK_ND_AGU_OFST_1"));
        // Stride 0 × 0 on the second level: the scan does not step across classes, since the
        // offset comes from the argument.
        assertPattern(copy(set, 0, 0), "SRC", 1, 6, 0, 0);
    }

    @Test
    void findMaxVector2ndScansClassesInPlace() {
        // Both unit types run on the same port layout. All ports are in L1_SDSPA, so no copies are
        // built.
        for (String unit : List.of("init", "next")) {
            FindMaxVector2ndTdb box = new FindMaxVector2ndTdb("fmv2");
            // 4 classes x 6 boxes
            box.setInPort(FindMaxVector2ndTdb.inScoresPort, port(L1_SDSPA, 0x40, 16, 4, 6));
            box.setInPort(FindMaxVector2ndTdb.inIOUConditionPort, port(L1_SDSPA, 0x100, 16, 6));
            box.setOutPortData(FindMaxVector2ndTdb.outMaxVectorPort, port(L1_SDSPA, 0x300, 16, 6, 1));
            box.setOutPortData(FindMaxVector2ndTdb.outMaxClassIndexPort, port(L1_SDSPA, 0x340, 16, 2, 1));
            box.setParamData("unitType", unit);
            EtdConfigSet set = runV2(box);

            ConfigList r = Boxes.routine(set, "FindMaxVector16BitIdx");
            assertEquals(24, value(r, "LOOP_SIZE_LOW"));
            // With inputs and outputs in place, the pointers are the raw L1_SDSPA bases instead of
            // DFM addresses.
            assertEquals(0x40, value(r, "IN_VEC_SCORES_VALUES_PTR"));
            assertEquals(0x100, value(r, "IN_VEC_IOU_CONDITION_PTR"));
            assertEquals(0x300, value(r, "FILTERED_SCORES_OUT_VEC_PTR"));
            assertEquals(0x340, value(r, "OUT_VEC_MAX_INDX0_PTR"));
            assertEquals(0x341, value(r, "OUT_VEC_MAX_INDX1_PTR"));
            assertEquals(3, value(r, "NUM_OF_DIS_CYC_PTR"));
            assertEquals(4, value(r, "VARU_SIL_BLOCK_MODE"));
            boolean init = unit.equals("init");
            // Init enables 1 IOU vector, while the later unit uses 65535.
            assertEquals(init ? 1 : 65535, value(r, "IN_IOU_CONDITION_VEC_NUM_OF_ENABLES"));
            // The routine's only command splits as 1 for init and 0 otherwise.
            assertEquals(List.of(init ? 1 : 0), splits(set));
            // Just the routine's list, with no argument commands or copies.
            assertEquals(1, Boxes.lists(set).size());
        }
        registered("FindMaxVector16BitIdx");
    }

    // ------------------------------------------------------------------ soft max, layer norm

    private static SoftMaxPrepTdb softMax(EtensorDescriptor in, int chIdx) {
        // The max, LUT and both outputs are fixed in L1_SDSPA. The caller chooses the input and
        // the channel index, and the logical lane count is 40.
        SoftMaxPrepTdb box = new SoftMaxPrepTdb("smp");
        box.setInPort(SoftMaxPrepTdb.ifmapPort, in);
        box.setInPort(SoftMaxPrepTdb.maxPerChDimPort, port(L1_SDSPA, 0x200, 8, 1, 5));
        box.setInPort(SoftMaxPrepTdb.lutPort, port(L1_SDSPA, 0x280, 16, 20, 1));
        box.setOutPortData(SoftMaxPrepTdb.expOutputPort, port(L1_SDSPA, 0x400, 16, 4, 5));
        box.setOutPortData(SoftMaxPrepTdb.accOutputPort, port(L1_SDSPA, 0x500, 16, 4, 5));
        box.setParamData(SoftMaxPrepTdb.chIdxParam, chIdx);
        box.setParamData(SoftMaxPrepTdb.simdIdxParam, 0);
        box.setParamData("simdInLogicSize", 40);
        return box;
    }

    @Test
    void softMaxPrepRunsTwoPowPassesAndASumSpread() {
        // 2 channel vectors x 5 pixels, channels in SIMD, 40 logical lanes
        EtdConfigSet set = runV2(softMax(port(L2, 0x40, 8, 2, 5), 0));

        // Two pad commands, two Pow passes and one SumSpread.
        assertEquals(5, set.getCommands().size());
        assertEquals(List.of(128, 0), values(set, "PARAM_TO_DUP"));
        // The two Pow passes differ by SELECT_RIGHT, 1 then 0.
        assertEquals(List.of(1, 0), values(set, "SELECT_RIGHT"));
        // The passes write alternate exp words: 0x400 and 0x401 with stride 2 (EXP_OUT_INC0).
        assertEquals(List.of(0x400, 0x401), values(set, "EXP_OUT_BASE"));
        // The accumulator outputs interleave: ACC_OUT0 takes 0x501 and 0x503, and ACC_OUT1 takes
        // 0x500 and 0x502.
        assertEquals(List.of(0x501, 0x503), values(set, "ACC_OUT0_BASE"));
        assertEquals(List.of(0x500, 0x502), values(set, "ACC_OUT1_BASE"));
        assertEquals(List.of(2, 2), values(set, "EXP_OUT_INC0"));
        assertEquals(List.of(4, 4), values(set, "EXP_OUT_INC1"));
        assertEquals(List.of(5, 5), values(set, "EXP_OUT_RPT1"));
        ConfigList pow = Boxes.routine(set, "Pow");
        assertEquals(dfm(0, CopyType.DFM_SRC), value(pow, "IFMAP_BASE"));
        assertEquals(0x200, value(pow, "MAX_BASE"));
        // LUT copies are 5 words apart across the 20-entry table.
        assertEquals(List.of(0x280, 0x285, 0x28a), List.of(value(pow, "LUT0_BASE"), value(pow, "LUT1_BASE"),
                value(pow, "LUT2_BASE")));
        // 2 channel vectors × 5 pixels = 10.
        assertEquals(10, value(pow, "LOOP_SIZE"));
        ConfigList spread = Boxes.routine(set, "SumSpread");
        // The whole 4 × 5 accumulator output is spread.
        assertEquals(20, value(spread, "NUMBER_OF_VECTORS"));
        assertEquals(0x500, value(spread, "OUTPUT3_BASE"));
        assertEquals(0x400, value(spread, "POW_EXP_BASE"));
        // pad correction: 4 per pixel, 2 * 32 - 40 padded lanes, shift 16 - (1 + 5)
        assertEquals(20, value(spread, "CORRECTION_LOOP_SIZE"));
        // 2 vectors × 32 lanes = 64, and 64 - 40 = 24 padded lanes.
        assertEquals(24, value(spread, "PAD_LENGTH"));
        assertEquals(4, value(spread, "PAD_INC"));
        // 16 - (1 + 5) = 10, as the comment above gives.
        assertEquals(10, value(spread, "SHIFT_VALUE_FOR_PAD_CORRECTION"));
        registered("Pow", "SumSpread", "VectorGenerator");
    }

    @Test
    void softMaxPrepWithChannelsOutsideSimdWritesChannelBlocksAndSkipsTheSpread() {
        // 3 pixels x 2 channels (channels on dim 1): streamed channel-first, inc 3 then 1
        EtdConfigSet set = runV2(softMax(port(L2, 0x40, 8, 3, 2), 1));

        // No pad and no SumSpread, so only the two Pow passes remain.
        assertEquals(2, set.getCommands().size());
        // Each pass writes a 2-word channel block: 0x400, then 0x402.
        assertEquals(List.of(0x400, 0x402), values(set, "EXP_OUT_BASE"));
        assertEquals(List.of(1, 1), values(set, "EXP_OUT_INC0"));
        assertEquals(List.of(2, 2), values(set, "EXP_OUT_RPT0"));
        assertEquals(List.of(3, 3), values(set, "EXP_OUT_RPT1"));
        // Channel-first: stride 3 over 2 channels, then stride 1 over 3 pixels.
        assertPattern(copy(set, 0, 0), "SRC", 3, 2, 1, 3);
        // No SumSpread register exists in any command.
        assertEquals(List.of(), values(set, "NUMBER_OF_VECTORS"));
    }

    @Test
    void lnMuAveragesOverDimOne() {
        MuTdb box = new MuTdb("mu");
        // 2 x C=3 x 4 vectors, streamed C first
        box.setInPort(MuTdb.inputPort, port(L2, 0x40, 16, 2, 3, 4));
        box.setOutPortData(MuTdb.outputPort, port(L1_SDSPA, 0x300, 16, 2, 4));
        EtdConfigSet set = runV2(box);

        ConfigList r = Boxes.routine(set, "LNMu");
        // 1/3 = 0.667 * 2^-1: mantissa round(0.667 * 32768)
        assertEquals(21845, value(r, "MUL_VALUE"));
        // Shift 15 matches the 2^15 = 32768 scale of MUL_VALUE.
        assertEquals(15, value(r, "VACCU_SHIFT"));
        // The block equals C = 3, the dim averaged over.
        assertEquals(3, value(r, "VACCU_SIL_BLOCK"));
        assertEquals(2, value(r, "SCMU_NUM_OF_DIS"));
        // 2 × 3 × 4 = 24 input vectors.
        assertEquals(24, value(r, "LOOP_SIZE_L"));
        // The 2 × 4 output holds 8 vectors.
        assertEquals(8, value(r, "OFMAP_SIZE"));
        // The two output halves interleave, with L one word past R.
        assertEquals(0x301, value(r, "OFMAP_L_BASE"));
        assertEquals(0x300, value(r, "OFMAP_R_BASE"));
        assertEquals(dfm(0, CopyType.DFM_SRC), value(r, "IFMAP_BASE"));
        // C first (dim 1, stride 2 × 3), then dim 0 (stride 1 × 2), then dim 2 (stride 2 × 3 = 6
        // over 4).
        assertPattern(copy(set, 0, 0), "SRC", 2, 3, 1, 2, 6, 4);
        assertEquals(low(L2, 0x40), value(copy(set, 0, 0), "SRC_ND_AGU_BASE_0_LOW"));
        registered("LNMu");
    }

    @Test
    void lnVarStreamsTheInputTwiceAgainstMu() {
        VarTdb box = new VarTdb("var");
        box.setInPort(VarTdb.ifmapPort, port(L2, 0x40, 16, 2, 3, 4));
        box.setInPort(VarTdb.muInputPort, port(L1_SDSPA, 0x200, 16, 2, 4));
        box.setOutPortData(VarTdb.outputPort, port(L1_SDSPA, 0x300, 16, 4, 4));
        EtdConfigSet set = runV2(box);

        ConfigList r = Boxes.routine(set, "LNVar");
        // sqrt(1/3) = 0.577 in unsigned 8 bits: round(0.577 * 256); shift 16 - (2 - 2)
        assertEquals(148, value(r, "MUL_VALUE"));
        assertEquals(16, value(r, "VACCU_SHIFT"));
        // Mu is read directly from L1_SDSPA at 0x200.
        assertEquals(2, value(r, "MU_DIS"));
        assertEquals(0x200, value(r, "MU_BASE"));
        assertEquals(0x300, value(r, "OFMAP_RR_BASE"));
        // The RR and LL output bases are 3 words apart in the 4 × 4 output.
        assertEquals(0x303, value(r, "OFMAP_LL_BASE"));
        assertEquals(24, value(r, "LOOP_SIZE_L"));
        assertEquals(dfm(0, CopyType.DFM_SRC), value(r, "IFMAP_BASE"));
        assertEquals(dfm(1, CopyType.DFM_SRC), value(r, "IFMAP_COPY_BASE"));
        // Both slots read the same L2 input with the same C-first pattern; this is the input
        // streamed twice.
        for (int slot = 0; slot < 2; slot++) {
            assertPattern(copy(set, slot, 0), "SRC", 2, 3, 1, 2, 6, 4);
            assertEquals(low(L2, 0x40), value(copy(set, slot, 0), "SRC_ND_AGU_BASE_0_LOW"));
        }
        registered("LNVar");
    }

    @Test
    void subAndMulFloatNormalisesWithMuAndTheFloatFactor() {
        SubAndMulFloatTdb box = new SubAndMulFloatTdb("norm");
        box.setInPort(SubAndMulFloatTdb.inputPort, port(L2, 0x40, 16, 2, 3, 4));
        box.setInPort(SubAndMulFloatTdb.subArgumentPort, port(L1_SDSPA, 0x200, 16, 2, 4));
        // The multiply argument pairs a 16-bit tensor at 0x240 with an 8-bit tensor of the same
        // shape at 0x260. These map to NORM_FACTOR_BASE and NORM_FACTOR_EXP_BASE.
        box.setInPort(SubAndMulFloatTdb.mulArgumentPort, new EtensorDescriptor(
                Boxes.tensor(L1_SDSPA, 0x240, 16, false, 2, 4), Boxes.tensor(L1_SDSPA, 0x260, 8, false, 2, 4)));
        box.setOutPortData(SubAndMulFloatTdb.outputPort, port(L2, 0x400, 16, 2, 3, 4));
        box.setParamData(SubAndMulFloatTdb.inputExpParam, 3);
        box.setParamData(SubAndMulFloatTdb.outputExpParam, 6);
        EtdConfigSet set = runV2(box);

        ConfigList r = Boxes.routine(set, "LNNorm");
        // 48 is twice the 2 × 3 × 4 = 24 input vectors counted by IFMAP_PREDICATE.
        assertEquals(48, value(r, "LOOP_SIZE"));
        assertEquals(24, value(r, "IFMAP_PREDICATE"));
        // Here the input uses slot 1 and the output slot 0, the reverse of the other tests.
        assertEquals(dfm(1, CopyType.DFM_SRC), value(r, "IFMAP_BASE"));
        assertEquals(dfm(0, CopyType.DFM_SNK), value(r, "OFMAP_BASE"));
        assertEquals(0x200, value(r, "MU_BASE"));
        assertEquals(0x240, value(r, "NORM_FACTOR_BASE"));
        assertEquals(0x260, value(r, "NORM_FACTOR_EXP_BASE"));
        // IFMAP_EXP is 5 while inputExpParam was 3; OUT_EXP passes outputExpParam 6 through
        // unchanged.
        assertEquals(5, value(r, "IFMAP_EXP"));
        assertEquals(6, value(r, "OUT_EXP"));
        // The size of dim 0.
        assertEquals(2, value(r, "X_DIM_SIZE"));
        // both copies walk dims 0, 2, 1: sizes 2, 4, 3 with strides 1, 6, 2
        assertPattern(copy(set, 1, 0), "SRC", 1, 2, 6, 4, 2, 3);
        assertEquals(low(L2, 0x40), value(copy(set, 1, 0), "SRC_ND_AGU_BASE_0_LOW"));
        assertPattern(copy(set, 0, 0), "SNK", 1, 2, 6, 4, 2, 3);
        assertEquals(low(L2, 0x400), value(copy(set, 0, 0), "SNK_ND_AGU_BASE_0_LOW"));
        registered("LNNorm");
    }

    // ------------------------------------------------------------------ float-output non-linearities

    private static EtensorDescriptor floatOut(int... dims) {
        // Mantissa as 16-bit at 0x200 and exponent as 8-bit at 0x280, with the same dims. The
        // float routines report these as OFMAP_MANT_BASE and OFMAP_EXP_BASE.
        return new EtensorDescriptor(Boxes.tensor(L1_SDSPA, 0x200, 16, false, dims),
                Boxes.tensor(L1_SDSPA, 0x280, 8, false, dims));
    }

    @Test
    void nonLinOutFloatTakesOneOverSqrtOnTwoPaths() {
        NonLinOutFloatTdb box = new NonLinOutFloatTdb("rsqrt");
        // dim 0 halves 8 -> 4: the paths read even and odd entries, LUT copies at 10 and 15
        box.setInPort(NonLinOutFloatTdb.inputPort, port(L1_SDSPA, 0x40, 16, 8, 3));
        box.setInPort(NonLinOutFloatTdb.lutPort, port(L1_SDSPA, 0x100, 16, 20, 1));
        box.setOutPortData(NonLinOutFloatTdb.outputPort, floatOut(4, 3));
        // 0x12345 does not fit 16 bits, so it is split into a high half 1 and a low half 0x2345.
        box.setParamData(NonLinOutFloatTdb.epsilonParam, 0x12345);
        box.setParamData(NonLinOutFloatTdb.inputExpParam, 6);
        EtdConfigSet set = runV2(box);

        ConfigList r = Boxes.routine(set, "OneDivSqrt2Path");
        // The 4 × 3 output gives 12 steps.
        assertEquals(12, value(r, "LOOP_SIZE"));
        assertEquals(0x40, value(r, "IFMAP0_BASE"));
        // Path 1 starts on the odd entry, and each path steps 2.
        assertEquals(0x41, value(r, "IFMAP1_BASE"));
        assertEquals(2, value(r, "IFMAP_INC"));
        // LUT copies start at 0x100 + 10 and 0x100 + 15.
        assertEquals(0x10a, value(r, "LUT0_BASE"));
        assertEquals(0x10f, value(r, "LUT1_BASE"));
        assertEquals(0x200, value(r, "OFMAP_MANT_BASE"));
        assertEquals(0x280, value(r, "OFMAP_EXP_BASE"));
        assertEquals(1, value(r, "EPSILON_16BIT_HIGH"));
        assertEquals(0x2345, value(r, "EPSILON_16BIT_LOW"));
        // IN_EXP is 4 while inputExpParam was 6.
        assertEquals(4, value(r, "IN_EXP"));
        registered("OneDivSqrt2Path");
    }

    @Test
    void oneDivXOutFloatSplitsTheHalvedDimIntoTwoPaths() {
        OneDivXOutFloatTdb box = new OneDivXOutFloatTdb("recip");
        // dim 1 halves 8 -> 4: path 1 starts one dim-1 step (3) later; dim 0 keeps stride 1
        box.setInPort(OneDivXOutFloatTdb.inputPort, port(L1_SDSPA, 0x40, 16, 3, 8));
        box.setInPort(OneDivXOutFloatTdb.lutPort, port(L1_SDSPA, 0x100, 16, 1, 20));
        box.setOutPortData(OneDivXOutFloatTdb.outputPort, floatOut(3, 4));
        EtdConfigSet set = runV2(box);

        ConfigList r = Boxes.routine(set, "OneDivX");
        // The 3 × 4 output gives 12 steps.
        assertEquals(12, value(r, "LOOP_SIZE"));
        assertEquals(0x40, value(r, "IFMAP0_BASE"));
        // Path 1 starts one dim-1 step (3 words) later: 0x40 + 3.
        assertEquals(0x43, value(r, "IFMAP1_BASE"));
        assertEquals(1, value(r, "IFMAP_INC"));
        assertEquals(0x100, value(r, "LUT0_BASE"));
        // Here the LUT copies sit at offsets 0 and 15 of the 20 entries.
        assertEquals(0x10f, value(r, "LUT1_BASE"));
        assertEquals(0x200, value(r, "OFMAP_MANT_BASE"));
        assertEquals(0x280, value(r, "OFMAP_EXP_BASE"));
        registered("OneDivX");
    }

    @Test
    void sumAbsSquaredStreamsTheInputIntoTwoOutputs() {
        SumAbsSquaredTdb box = new SumAbsSquaredTdb("ssq");
        // Ports are named by string literal here instead of by box constants.
        box.setInPort("input0", port(L2, 0x40, 16, 4, 3));
        box.setOutPortData("output0", port(L1_SDSPA, 0x300, 16, 3));
        box.setOutPortData("output1", port(L1_SDSPA, 0x310, 16, 3));
        EtdConfigSet set = runV2(box);

        ConfigList r = Boxes.routine(set, "SumOfSqr");
        assertEquals(dfm(0, CopyType.DFM_SRC), value(r, "INPUT_BASE"));
        assertEquals(0x300, value(r, "OUTPUT0_BASE"));
        assertEquals(0x310, value(r, "OUTPUT1_BASE"));
        // 4 × 3 = 12 input vectors; both outputs are in L1_SDSPA and written directly.
        assertEquals(12, value(r, "LOOP_SIZE"));
        // dim 0 at stride 1 × 4, then dim 1 at stride 4 × 3.
        assertPattern(copy(set, 0, 0), "SRC", 1, 4, 4, 3);
        assertEquals(low(L2, 0x40), value(copy(set, 0, 0), "SRC_ND_AGU_BASE_0_LOW"));
        registered("SumOfSqr");
    }

    /**
     * The bank decides where both inputs and the mantissa output live; the LUT always stays in
     * L1_SDSPA. A negative expS is allowed and reaches EXP_OUT as -2.
     */
    private static TightAndSqrtTdb floatRoot(MemBankNames bank) {
        TightAndSqrtTdb box = new TightAndSqrtTdb("root");
        box.setInPort("input0", port(bank, 0x40, 16, 4, 3));
        box.setInPort("input1", port(bank, 0x80, 16, 4, 3));
        box.setInPort("lut", port(L1_SDSPA, 0x100, 16, 1, 1, 20));
        box.setOutPortData("outMant", port(bank, 0x300, 16, 4, 3));
        box.setParamData("expNF", 3);
        box.setParamData("expS", -2);
        return box;
    }

    @Test
    void floatRootReadsL2TensorsThroughDfm() {
        EtdConfigSet set = runV2(floatRoot(L2));

        ConfigList r = Boxes.routine(set, "FloatRoot");
        assertEquals(12, value(r, "LOOP_SIZE"));
        assertEquals(dfm(0, CopyType.DFM_SRC), value(r, "INPUT0_BASE"));
        assertEquals(dfm(1, CopyType.DFM_SRC), value(r, "INPUT1_BASE"));
        assertEquals(dfm(2, CopyType.DFM_SNK), value(r, "OUT_MANT_BASE"));
        // With L2 tensors the DFM flags are set and the routine's own increments are 0.
        assertEquals(List.of(1, 1, 0, 0), List.of(value(r, "IS_DFM_INPUT"), value(r, "IS_DFM_OUTPUT"),
                value(r, "INPUT_INC"), value(r, "OUTPUT_INC")));
        // the LUT's last dim is cut into four 5-entry copies
        assertEquals(List.of(0x100, 0x105, 0x10a, 0x10f), List.of(value(r, "LUT0_BASE"), value(r, "LUT1_BASE"),
                value(r, "LUT2_BASE"), value(r, "LUT3_BASE")));
        // expNF 3 passes through as NLU_OUT_EXP.
        assertEquals(3, value(r, "NLU_OUT_EXP"));
        assertEquals(-2, value(r, "EXP_OUT"));
        assertEquals(low(L2, 0x40), value(copy(set, 0, 0), "SRC_ND_AGU_BASE_0_LOW"));
        assertEquals(low(L2, 0x80), value(copy(set, 1, 0), "SRC_ND_AGU_BASE_0_LOW"));
        // The mantissa output leaves through slot 2 to L2 0x300.
        assertEquals(low(L2, 0x300), value(copy(set, 2, 0), "SNK_ND_AGU_BASE_0_LOW"));
        assertPattern(copy(set, 2, 0), "SNK", 1, 4, 4, 3);
        registered("FloatRoot");
    }

    @Test
    void floatRootReadsL1TensorsInPlace() {
        EtdConfigSet set = runV2(floatRoot(L1_SDSPA));

        // Only the routine's list is built, with no copies for L1_SDSPA tensors.
        assertEquals(1, Boxes.lists(set).size());
        ConfigList r = Boxes.routine(set, "FloatRoot");
        // The routine uses the raw L1_SDSPA bases directly.
        assertEquals(List.of(0x40, 0x80, 0x300), List.of(value(r, "INPUT0_BASE"), value(r, "INPUT1_BASE"),
                value(r, "OUT_MANT_BASE")));
        // The flags flip against the L2 case: no DFM, with both increments set to 1.
        assertEquals(List.of(0, 0, 1, 1), List.of(value(r, "IS_DFM_INPUT"), value(r, "IS_DFM_OUTPUT"),
                value(r, "INPUT_INC"), value(r, "OUTPUT_INC")));
    }
}
