/*
 * Checks the sdspV1 facades for CARACAL and TIGER in four areas. Tdb2Etd conversion of single
 * boxes and of box lists. The restart list that zeroes queue configuration registers. The boot
 * routines for the A and C engines. The commands that EndEtd produces with and without FLN cycle
 * profiling. api() selects the chip through Boxes.chip before it builds the facade, so conversions
 * see the matching hardware description. Several checks also read the ACML registry, where
 * building a routine's config list registers the routine.
 */
package engineTask.sdspV1;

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
import cfgModel.Config;
import cfgModel.ConfigList;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities.EngineType;

import dsp.etdmodel.boxes.CalcVarTdb;
import dsp.etdmodel.boxes.EndTdb;
import dsp.etdmodel.boxes.ExplorationTdb;
import dsp.etdmodel.boxes.SliceTdb;

import engineTask.Boxes;
import engineTask.sdspCommon.IEngineTaskDriverSysApi;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import routine.acml.AcmlSdsp;

import services.graph.basic.Node;

/** The sdspV1 chip facades (box conversion, restart, boot) and the End task. */
class ChipApiV1Test {

    @AfterEach
    void reset() {
        Boxes.reset();
        // Turns profiling off again so that the one test that enables it does not change the End
        // commands seen by the others.
        CyclesProfile.setFlnCyclesProfile(false);
    }

    /**
     * Any chip other than CARACAL gets the Tiger facade, and the parameterised tests pass only
     * CARACAL or TIGER.
     */
    private static IEngineTaskDriverSysApi api(HwDescSystems chip) {
        Boxes.chip(chip);
        return chip == HwDescSystems.CARACAL ? new EngineTaskDriverSysApiCaracal()
                : new EngineTaskDriverSysApiTiger();
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void tdbToEtdConvertsOneBoxIntoItsConfiguredEtd(HwDescSystems chip) {
        // scores(12) gives a box whose etd is named after its size and whose NumOfScoresAboveThr
        // routine takes that size as LOOP_SIZE.
        Node etd = api(chip).tdbToEtd(scores(12));

        NumOfScoresAboveThrEtd job = assertInstanceOf(NumOfScoresAboveThrEtd.class, etd);
        assertEquals("scores12", job.getName());
        EtdConfigSet set = job.getConfiguration();
        assertEquals(12, value(routine(set, "NumOfScoresAboveThr"), "LOOP_SIZE"));
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void tdbToEtdListSkipsStructuralAndStaticUnknownBoxesInOrder(HwDescSystems chip) {
        // The list holds five boxes: a scores box, a dynamic slice, a static exploration box, a
        // dynamic End and another scores box. Only the two scores boxes yield etds, and they keep
        // their input order.
        List<Node> boxes = List.of(scores(3), dynamic(new SliceTdb("slice")), new ExplorationTdb("static"),
                dynamic(new EndTdb("end")), scores(4));

        List<Node> etds = api(chip).tdbToEtd(boxes);

        assertEquals(2, etds.size());
        assertEquals("scores3", etds.get(0).getName());
        assertEquals("scores4", etds.get(1).getName());
        // An empty list gives an empty result, not null.
        assertTrue(api(chip).tdbToEtd(List.of()).isEmpty());
    }

    @Test
    void tdbToEtdReportsADynamicBoxWithoutConverterAndGivesNoEtdForCalcVar() {
        IEngineTaskDriverSysApi api = api(HwDescSystems.CARACAL);

        // A dynamic box with no converter stops the whole list, even after a good scores box, and
        // the message names its class.
        AssertionError dyn = assertThrows(AssertionError.class,
                () -> api.tdbToEtd(List.of(scores(3), dynamic(new ExplorationTdb("x")))));
        assertTrue(dyn.getMessage().contains("ExplorationTdb Is unknown Etd class"));
        // CalcVarTdb is a known box with no etd version, as on LYNX
        assertTrue(Tdb2Etd.isExist(new CalcVarTdb("v")));
        // The single-box overload returns null for a box that Tdb2Etd knows but has no etd for.
        assertNull(api.tdbToEtd(new CalcVarTdb("v")));
    }

    /** Qn of QUEUE_ARRAY_Qn_CFG, from the register name. */
    private static int queue(Config c) {
        // Drops every non-digit, so "QUEUE_ARRAY_Q17_CFG" gives 17.
        return Integer.parseInt(c.addrStr.replaceAll("\\D", ""));
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void restartClearsQueues16To63(HwDescSystems chip) {
        // The address of Q16's register on each chip. TIGER's is CARACAL's plus 0x40000000.
        int base = chip == HwDescSystems.CARACAL ? 0x2FBE00 : 0x402FBE00;

        ConfigList list = api(chip).getRestartVal();

        assertEquals(EngineType.CONTROL, list.getEngineType());
        boolean[] seen = new boolean[64];
        for (Config c : list.getCfgList()) {
            // Registers are 0x10 apart. For example, Q18 on CARACAL sits at 0x2FBE00 + 2 * 0x10 =
            // 0x2FBE20.
            assertEquals(base + (queue(c) - 16) * 0x10, c.addr, c.addrStr);
            assertEquals(0, c.value);
            seen[queue(c)] = true;
        }
        // Q0 to Q15 must never be written, and each of Q16 to Q63 at least once.
        for (int q = 0; q < 64; q++) {
            assertEquals(q >= 16, seen[q], "Q" + q);
        }
        // The list ends with Q63, the highest queue.
        assertEquals("QUEUE_ARRAY_Q63_CFG", list.getCfgList().get(list.size() - 1).addrStr);
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void bootRoutinesHaveNoArgumentsAndAreRegisteredPerEngine(HwDescSystems chip) {
        IEngineTaskDriverSysApi api = api(chip);

        // The A boot list is a routine call on DSPA with no argument configs.
        ConfigList a = api.getBootA();
        assertEquals(EngineType.DSPA, a.getEngineType());
        assertEquals("boot_code", a.getRoutineName());
        assertTrue(a.getCfgList().isEmpty());
        assertTrue(AcmlSdsp.getSdspA().isExist("boot_code"));
        // This check comes before getBootC, so it shows that getBootA registers boot_code only
        // with SDSP A. Calling getBootC first would make it fail.
        assertFalse(AcmlSdsp.getSdspC().isExist("boot_code"));

        ConfigList c = api.getBootC();
        assertEquals(EngineType.DSPC, c.getEngineType());
        assertEquals("boot_code", c.getRoutineName());
        assertTrue(c.getCfgList().isEmpty());
        assertTrue(AcmlSdsp.getSdspC().isExist("boot_code"));
    }

    /**
     * Builds an EndTdb with the given FLN and number of ends. It sends System.out to log while the
     * EndEtd is built and configured. The finally block restores the console even if configuration
     * throws.
     */
    private static EtdConfigSet end(int fln, int nEnd, ByteArrayOutputStream log) {
        EndTdb tdb = new EndTdb("end");
        tdb.setParamData("flnId", fln);
        tdb.setParamData("nEnd", nEnd);
        PrintStream out = System.out;
        System.setOut(new PrintStream(log, true));
        try {
            return new EndEtd(tdb).getConfiguration();
        } finally {
            System.setOut(out);
        }
    }

    @ParameterizedTest
    @EnumSource(value = HwDescSystems.class, names = {"CARACAL", "TIGER"})
    void endWritesTheStopIdThenOneBreakpointPerEnd(HwDescSystems chip) {
        api(chip);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // With FLN 3 and two ends, the result is one stop command followed by two end commands.
        EtdConfigSet set = end(3, 2, log);

        int breakpoint = HwDescApi.getInstance().getAddrManagerApi().getBreakPoint();
        List<Command> cmds = set.getCommands();
        assertEquals(3, cmds.size());
        assertFalse(cmds.get(0).closeCmnd);                      // no profiling: left open
        assertEquals(1, cmds.get(0).getEngCfgList().size());
        Config stop = single(cmds.get(0), 0);
        assertEquals(breakpoint, stop.addr);
        // Worked value: (3 << 8) | 0xFF = 0x3FF. This is the hwId that the log line below prints
        // for the stop.
        assertEquals((3 << 8) | 0xFF, stop.value);                // FLN 3, ProfileStopCountersHwId
        for (Command end : cmds.subList(1, 3)) {
            assertTrue(end.closeCmnd);
            assertEquals("RMA_CFG", single(end, 0).addrStr);
            assertEquals(1, single(end, 0).value);              // chain enable only
            assertEquals("BREAKPOINT", single(end, 1).addrStr);
            assertEquals(breakpoint, single(end, 1).addr);
            // Worked value: (3 << 8) | 0x01 = 0x301, printed once per end.
            assertEquals((3 << 8) | 0x01, single(end, 1).value);  // FLN 3, EndTdb
        }
        String text = log.toString();
        // The log prints hwIds in lower-case hex, which is why the expected strings use 0x3ff and
        // 0x301.
        assertTrue(text.contains("hwId 0x3ff: FLN[3], EndEtd"), text);
        assertTrue(text.contains("hwId 0x301: FLN[3], EndEtd"), text);
    }

    @Test
    void endWithCycleProfilingClosesTheStopCountersCommand() {
        api(HwDescSystems.CARACAL);
        // Profiling is switched on after the chip is chosen and stays on until reset() clears it.
        CyclesProfile.setFlnCyclesProfile(true);
        // FLN 0x105 with a single end gives two commands.
        EtdConfigSet set = end(0x105, 1, new ByteArrayOutputStream());

        Command stop = set.getCommands().get(0);
        assertEquals(2, set.getCommands().size());
        // With profiling on, the stop command is closed and starts with an RMA_CFG write before
        // the breakpoint write.
        assertTrue(stop.closeCmnd);
        assertEquals("RMA_CFG", single(stop, 0).addrStr);          // the counters' stop write
        // Worked value: 0x105 & 0xFF = 5, and (5 << 8) | 0xFF = 0x5FF.
        assertEquals(0x5FF, single(stop, 1).value);                // only the FLN's low byte is kept
        // The end command uses the same truncated FLN: (5 << 8) | 0x01 = 0x501.
        assertEquals(0x501, single(set.getCommands().get(1), 1).value);
    }
}
