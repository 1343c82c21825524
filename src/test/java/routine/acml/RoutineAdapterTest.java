/*
 * Tests how RoutineAdapter turns an AcmlBase routine into a ConfigList and registers it with the
 * per-engine AcmlSdsp registry on CARACAL, TIGER and LYNX. The selected chip, the LYNX
 * hybrid-engines flag and the registries are static state. Each test therefore picks a chip
 * through chip(), which rebuilds the registry after the system change, and reset() restores the
 * undefined chip afterwards. The cases cover config contents, single registration, chip-dependent
 * lookup, argument writes and the saved listings.
 */
package routine.acml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cfgModel.Config;
import cfgModel.ConfigList;

import controlResources.common.EngCapabilities;

import dsp.common.Tuple2;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import lynxWorkInProcess.WorkInProcess;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import utils.acml.AcmlBase;
import utils.acml.sdspType;

class RoutineAdapterTest {

    @AfterEach
    void reset() {
        // The hybrid flag is static and one test sets it; clearing it here keeps later LYNX cases
        // on the non-hybrid path.
        WorkInProcess.lynxHybridEngines = false;
        HwDescApi.getInstance().setCrSystem(HwDescSystems.UNDEFINED);
        // init() runs after the system change so the registry is rebuilt for the chip now set;
        // registrations from one test would otherwise stay visible in the next.
        AcmlSdsp.init();
    }

    /**
     * The system is set before init() because the registry that init() builds depends on it, as
     * registryFollowsTheChip shows.
     */
    private static void chip(HwDescSystems chip) {
        HwDescApi.getInstance().setCrSystem(chip);
        AcmlSdsp.init();
    }

    /**
     * Configs come out in the order the arguments were set, not by id: LOOP_SIZE (id 2) is
     * expected at index 0 and OUTPUT_BASE (id 1) at index 2, so the order of these calls matters
     * to the tests.
     */
    private static AcmlBase cpDfm(int in, int out, int size) {
        AcmlBase routine = new routine.sdspV1.api.sdspa.CpDfm();
        routine.set("LOOP_SIZE", size);
        routine.set("INPUT_BASE", in);
        routine.set("OUTPUT_BASE", out);
        return routine;
    }

    @Test
    void routineIsConfiguredAndRegisteredOncePerEngineOnEachChip() {
        // Each row is {index into chips, expected bin width}: 32 on CARACAL and TIGER, 512 on
        // LYNX, and 32 again on LYNX when row 3 turns on hybrid engines.
        int[][] widths = {{0, 32}, {1, 32}, {2, 512}, {3, 32}};
        HwDescSystems[] chips = {HwDescSystems.CARACAL, HwDescSystems.TIGER, HwDescSystems.LYNX,
                HwDescSystems.LYNX};
        for (int[] row : widths) {
            chip(chips[row[0]]);
            WorkInProcess.lynxHybridEngines = row[0] == 3;
            ConfigList list = RoutineAdapter.getConfigList(cpDfm(0x40, 0x80, 7));
            // The second CpDfm, with other values, only shows that adapting the same routine name
            // again still leaves one registry entry.
            RoutineAdapter.getConfigList(cpDfm(0x44, 0x84, 9));

            assertEquals("CpDfm", list.getRoutineName());
            assertEquals(EngCapabilities.EngineType.DSPA, list.getEngineType());
            // ids are the table positions, shifted by addressAdjust; values as set
            Config loop = list.getCfgList().get(0);
            assertEquals("LOOP_SIZE", loop.addrStr);
            assertEquals(2 << WorkInProcess.addressAdjust, loop.addr);
            assertEquals(7, loop.value);
            assertEquals(0x80, list.getCfgList().get(2).value);

            // chip() at the top of each row rebuilds the registry, so the list holds only this
            // row's registration; CpDfm is a DSPA routine and must not show up in the SDSPC
            // registry.
            AcmlSdsp sdspA = AcmlSdsp.getSdspA();
            assertEquals(List.of("CpDfm"), sdspA.getRoutineNamesList());
            AcmlFunc func = sdspA.getAcmlFuncList().get(0);
            assertEquals(row[1], func.getBinWidth());
            // the registered routine keeps each argument's id, not the value it was first set to
            func.set("LOOP_SIZE", 5);
            assertEquals(2 << WorkInProcess.addressAdjust, func.configList.getCfgList().get(0).addr);
            assertFalse(AcmlSdsp.getSdspC().isExist("CpDfm"));
        }
    }

    @Test
    void registryFollowsTheChip() {
        chip(HwDescSystems.CARACAL);
        // The routine is registered on CARACAL; after chip(TIGER) rebuilds the registry, adapting
        // the very same object fails, so lookup follows the current chip rather than the object.
        AcmlBase caracalOnly = new routine.sdspV1.api.sdspa.CalcShiftForSqrt();
        caracalOnly.set("LOOP_SIZE", 4);
        RoutineAdapter.getConfigList(caracalOnly);
        assertTrue(AcmlSdsp.getSdspA().isExist("CalcShiftForSqrt"));

        chip(HwDescSystems.TIGER);
        AssertionError error = assertThrows(AssertionError.class,
                () -> RoutineAdapter.getConfigList(caracalOnly));
        assertTrue(error.getMessage().contains("unknown routine, please register!"));
    }

    @Test
    void unknownRoutineIsReported() {
        chip(HwDescSystems.LYNX);
        AssertionError error = assertThrows(AssertionError.class,
                () -> RoutineAdapter.getConfigList(new AcmlBase("NoSuchRoutine", sdspType.SDSPC)));
        // This message begins with the routine name and capitalises Unknown, unlike the lowercase
        // text expected above; contains is case sensitive, so each check must keep its exact case.
        assertTrue(error.getMessage().contains("NoSuchRoutine Unknown routine, please register!"));
    }

    @Test
    void argumentWritesDifferBetweenLynxAndOtherChips() {
        // A single override: OUTPUT_BASE gets 5 instead of the 2 set by cpDfm(1, 2, 3).
        List<Tuple2<String, Integer>> args = List.of(new Tuple2<>("OUTPUT_BASE", 5));

        chip(HwDescSystems.TIGER);
        List<Config> tiger = RoutineAdapter.getConfigList(cpDfm(1, 2, 3), args).getCfgList();
        // an extra argument-data write ahead of the matching config
        assertEquals(4, tiger.size());
        assertEquals("DNN_REST_ARG_DATA", tiger.get(2).addrStr);
        assertEquals(5, tiger.get(2).value);
        assertTrue(tiger.get(2).isArgumentConfig());
        assertEquals("OUTPUT_BASE", tiger.get(3).addrStr);

        chip(HwDescSystems.LYNX);
        List<Config> lynx = RoutineAdapter.getConfigList(cpDfm(1, 2, 3), args).getCfgList();
        // the matching config is replaced by an immediate argument write at its own address
        assertEquals(3, lynx.size());
        assertEquals("SIMPLE ARGUMENT_OUTPUT_BASE", lynx.get(2).addrStr);
        // 1 << addressAdjust is OUTPUT_BASE's own id, the table position shifted as in the first
        // test.
        assertEquals(1 << WorkInProcess.addressAdjust, lynx.get(2).addr);
        assertEquals(5, lynx.get(2).value);
        assertTrue(lynx.get(2).isArgumentConfig());
    }

    @Test
    void routineListAndBinaryListingAreSaved(@TempDir Path dir) throws Exception {
        chip(HwDescSystems.CARACAL);
        RoutineAdapter.getConfigList(cpDfm(1, 2, 3));
        AcmlBase gen = new routine.sdspV1.api.sdspa.ConstGenerator();
        gen.set("LOOP_SIZE", 8);
        RoutineAdapter.getConfigList(gen);

        Path names = dir.resolve("routines.txt");
        Path bin = dir.resolve("sdspa.bin");
        AcmlSdsp.getSdspA().saveRoutinesList(names.toString());
        AcmlSdsp.getSdspA().saveBin(bin.toString());

        // Names are written one per line in registration order with a \n after each, while the
        // binary listing has two rows of 32 zeros at 0x0000 and 0x0001, joined by the platform
        // line separator with none after the last.
        assertEquals("CpDfm\nConstGenerator\n", Files.readString(names));
        String zeros = "0".repeat(32);
        assertEquals("0x0000: " + zeros + System.lineSeparator() + "0x0001: " + zeros,
                Files.readString(bin));
    }
}
