/*
 * Tests the LYNX implementation of IEngineTaskDriverSysApi and the V2 boot and End tasks. Every
 * test starts by selecting the LYNX hardware description through Boxes.chip. The test methods
 * check the conversion of single boxes and box lists, the empty restart and boot lists, boot
 * routine registration, and the command layout End produces with and without cycle profiling.
 * After each test, Boxes.reset runs and FLN cycle profiling is switched off again.
 */
package engineTask.sdspV2;

import static engineTask.Boxes.dynamic;
import static engineTask.Boxes.routine;
import static engineTask.Boxes.scores;
import static engineTask.Boxes.single;
import static engineTask.Boxes.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities.EngineType;

import dsp.etdmodel.boxes.ConvTdb;
import dsp.etdmodel.boxes.EndTdb;
import dsp.etdmodel.boxes.MaxVecPrepObbTdb;
import dsp.etdmodel.boxes.SliceTdb;
import dsp.etdmodel.boxes.StrideSlice1dTdb;

import engineTask.Boxes;
import engineTask.sdspCommon.IEngineTaskDriverSysApi;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lynxWorkInProcess.WorkInProcess;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import routine.acml.AcmlSdsp;

import services.graph.basic.Node;

/** The LYNX chip facade (box conversion, restart, boot), the V2 boot and restart tasks and End. */
class ChipApiLynxTest {

    /**
     * The facade under test; JUnit creates a fresh test instance, and so a fresh facade, for each
     * test method.
     */
    private final IEngineTaskDriverSysApi api = new EngineTaskDriverSysApiLynx();

    @BeforeEach
    void chip() {
        Boxes.chip(HwDescSystems.LYNX);
    }

    @AfterEach
    void reset() {
        Boxes.reset();
        // The profiling test turns this flag on, so it is cleared here to keep End's command
        // layout in later tests independent of it.
        CyclesProfile.setFlnCyclesProfile(false);
    }

    @Test
    void tdbToEtdConvertsOneBoxIntoItsConfiguredEtd() {
        // The converted job keeps the box's count in two places: its name ("scores12") and the
        // LOOP_SIZE of its NumOfScoresAboveThr routine (12).
        NumOfScoresAboveThrEtd job = assertInstanceOf(NumOfScoresAboveThrEtd.class, api.tdbToEtd(scores(12)));

        assertEquals("scores12", job.getName());
        assertEquals(12, value(routine(job.getConfiguration(), "NumOfScoresAboveThr"), "LOOP_SIZE"));
        // a listed box without an engine form maps to none; an unlisted one is reported
        assertNull(api.tdbToEtd(new ConvTdb("conv")));
        AssertionError e = assertThrows(AssertionError.class, () -> api.tdbToEtd(new SliceTdb("slice")));
        assertTrue(e.getMessage().contains("SliceTdb Is unknown Etd class"), e.getMessage());
    }

    @Test
    void tdbToEtdListKeepsNullsSkipsStructuralBoxesAndReportsUnknownDynamicOnes() {
        // Seven boxes go in: two scores boxes, a listed box without an engine form, and four
        // structural boxes, both static and dynamic.
        List<Node> boxes = List.of(scores(3), new ConvTdb("conv"), dynamic(new SliceTdb("slice")),
                new MaxVecPrepObbTdb("static"), dynamic(new EndTdb("end")), new StrideSlice1dTdb("ss"), scores(4));

        List<Node> etds = api.tdbToEtd(boxes);

        List<String> names = new ArrayList<>();
        etds.forEach(n -> names.add(n == null ? null : n.getName()));
        // Only four entries come back, so three of the five middle boxes are dropped while two
        // stay as null placeholders between scores3 and scores4.
        assertEquals(Arrays.asList("scores3", null, null, "scores4"), names);
        // An empty input list gives an empty result rather than failing.
        assertTrue(api.tdbToEtd(List.of()).isEmpty());
        // The static MaxVecPrepObbTdb passed in the list above, but a dynamic one has no engine
        // form and is reported.
        AssertionError e = assertThrows(AssertionError.class,
                () -> api.tdbToEtd(List.of(scores(3), dynamic(new MaxVecPrepObbTdb("obb")))));
        assertTrue(e.getMessage().contains("MaxVecPrepObbTdb Is unknown Etd class"), e.getMessage());
    }

    @Test
    void lynxRestartAndBootListsAreEmptyControlLists() {
        // The static start procedure is checked alongside the facade's three lists.
        for (ConfigList list : List.of(api.getRestartVal(), api.getBootA(), api.getBootC(),
                RestartValLynx.getCmndStartProcedure())) {
            assertEquals(EngineType.CONTROL, list.getEngineType());
            assertTrue(list.getCfgList().isEmpty());
        }
        assertFalse(AcmlSdsp.getSdspA().isExist("boot_code"));   // the facade runs no boot routine
    }

    @Test
    void bootRoutinesRegisterForSdspaAndNeedTheTigerBinaryForSdspc() {
        // Fetching SDSPA's boot list registers a boot_code routine for SDSPA as a side effect,
        // which the isExist check then confirms.
        ConfigList a = BootAEtd.getCfgList();
        assertEquals(EngineType.DSPA, a.getEngineType());
        assertEquals("boot_code", a.getRoutineName());
        assertTrue(a.getCfgList().isEmpty());
        assertTrue(AcmlSdsp.getSdspA().isExist("boot_code"));

        // LYNX has the boot code for SDSPA only; SDSPC's boot needs the hybrid (TIGER) engines
        AssertionError e = assertThrows(AssertionError.class, BootCEtd::getCfgList);
        assertTrue(e.getMessage().contains("boot_code"), e.getMessage());
        // With the hybrid-engine flag set, the same call succeeds and registers boot_code for
        // SDSPC.
        WorkInProcess.lynxHybridEngines = true;
        ConfigList c = BootCEtd.getCfgList();
        assertEquals(EngineType.DSPC, c.getEngineType());
        assertEquals("boot_code", c.getRoutineName());
        assertTrue(AcmlSdsp.getSdspC().isExist("boot_code"));
    }

    /**
     * Builds an EndTdb with the given FLN id and end count, converts it through EndEtd and returns
     * the resulting configuration.
     */
    private static EtdConfigSet end(int fln, int nEnd) {
        EndTdb tdb = new EndTdb("end");
        tdb.setParamData("flnId", fln);
        tdb.setParamData("nEnd", nEnd);
        return new EndEtd(tdb).getConfiguration();
    }

    @Test
    void endWritesTheStopIdThenOneOpenBreakpointCommandPerEnd() {
        // With nEnd 2, End yields three commands: one stop-id write followed by one command per
        // end.
        EtdConfigSet set = end(0x103, 2);

        int breakpoint = HwDescApi.getInstance().getAddrManagerApi().getBreakPoint();
        List<Command> cmds = set.getCommands();
        assertEquals(3, cmds.size());
        assertFalse(cmds.get(0).closeCmnd);                       // no profiling: left open
        assertEquals(breakpoint, single(cmds.get(0), 0).addr);
        // From FLN 0x103 only the low byte 0x03 is kept, so the value is 0x300 | 0xFF = 0x3FF.
        assertEquals((3 << 8) | 0xFF, single(cmds.get(0), 0).value);  // low FLN byte, stop counters id
        for (Command end : cmds.subList(1, 3)) {
            assertFalse(end.closeCmnd);                           // LYNX leaves the end commands open
            assertEquals("RMA_CFG", single(end, 0).addrStr);
            assertEquals(1, single(end, 0).value);                // chain enable only
            assertEquals(breakpoint, single(end, 1).addr);
            // The same FLN byte with type 0x01 gives 0x301.
            assertEquals((3 << 8) | 0x01, single(end, 1).value);  // EndTdb type
        }
    }

    @Test
    void endClosesItsCommandsOffLynxAndStopsTheCountersWhenProfiling() {
        // Switching to TIGER makes End close its commands.
        HwDescApi.getInstance().setCrSystem(HwDescSystems.TIGER);
        CyclesProfile.setFlnCyclesProfile(true);
        // FLN 5 with a single end gives two commands: the counters' stop command and one end
        // command.
        EtdConfigSet set = end(5, 1);

        List<Command> cmds = set.getCommands();
        assertEquals(2, cmds.size());
        assertTrue(cmds.get(0).closeCmnd);                        // the counters' stop command
        assertEquals("RMA_CFG", single(cmds.get(0), 0).addrStr);
        // With profiling on, the stop command puts RMA_CFG at index 0 and the value at index 1; 5
        // << 8 | 0xFF gives 0x5FF.
        assertEquals(0x5FF, single(cmds.get(0), 1).value);
        assertTrue(cmds.get(1).closeCmnd);
        // The end command carries 5 << 8 | 0x01 = 0x501.
        assertEquals(0x501, single(cmds.get(1), 1).value);
    }
}
