/*
 * Checks that EngineTaskDriverSys returns the IEngineTaskDriverSysApi facade that matches the chip
 * given to setCrSystem. For LYNX the choice also depends on the WorkInProcess.lynxHybridEngines
 * flag. Choosing a chip must also set HwDescApi to the same system. When no chip is set, every
 * facade call must fail with an AssertionError. Every test starts from a freshly initialised
 * driver and ACML state, and Boxes.reset clears shared box state afterwards. The conversion test
 * passes one structural box and one copy box through each facade and reads back the copy engine's
 * source base register.
 */
package engineTask.sdspCommon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cfgModel.EtdBox;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.CopyEngTdb;
import dsp.etdmodel.boxes.ReshapeTdb;

import engineTask.Boxes;
import engineTask.sdspV1.EngineTaskDriverSysApiCaracal;
import engineTask.sdspV1.EngineTaskDriverSysApiTiger;
import engineTask.sdspV2.EngineTaskDriverSysApiLynx;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.util.List;

import lynxWorkInProcess.WorkInProcess;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import routine.acml.AcmlSdsp;

import services.graph.basic.Node;

class EngineTaskDriverSysTest {

    @BeforeEach
    void fresh() {
        // Re-initialising before each test keeps a chip chosen by an earlier test from leaking in.
        // undefinedChipIsReported relies on this because it never sets a chip itself.
        EngineTaskDriverSys.init();
        // The ACML SDSP state is re-initialised together with the driver, so both start from the
        // same point in every test.
        AcmlSdsp.init();
    }

    @AfterEach
    void reset() {
        Boxes.reset();
    }

    /**
     * Re-initialises the driver on each call so that several chips can be checked in one test. The
     * hybrid flag is set before the chip so it is in place when setCrSystem picks the facade. The
     * flag is a static field, so it keeps whatever the last call set.
     */
    private static IEngineTaskDriverSysApi select(HwDescSystems chip, boolean hybrid) {
        EngineTaskDriverSys.init();
        WorkInProcess.lynxHybridEngines = hybrid;
        EngineTaskDriverSys.getInstance().setCrSystem(chip);
        return EngineTaskDriverSys.getInstance().getEngineTaskDriverSysApi();
    }

    @Test
    void chipSelectsItsApiAndTheHardwareDescription() {
        // Each select call also forwards the chip to HwDescApi, which the next assertion reads
        // back.
        assertInstanceOf(EngineTaskDriverSysApiCaracal.class, select(HwDescSystems.CARACAL, false));
        assertEquals(HwDescSystems.CARACAL, HwDescApi.getInstance().getCrSystem());
        assertInstanceOf(EngineTaskDriverSysApiTiger.class, select(HwDescSystems.TIGER, false));
        assertInstanceOf(EngineTaskDriverSysApiLynx.class, select(HwDescSystems.LYNX, false));
        assertEquals(HwDescSystems.LYNX, HwDescApi.getInstance().getCrSystem());
        // hybrid LYNX runs on the TIGER engines
        assertInstanceOf(EngineTaskDriverSysApiTiger.class, select(HwDescSystems.LYNX, true));
    }

    @Test
    void undefinedChipIsReported() {
        // No chip has been set since fresh() ran init, so the driver hands out the undefined
        // facade.
        IEngineTaskDriverSysApi api = EngineTaskDriverSys.getInstance().getEngineTaskDriverSysApi();
        assertInstanceOf(EngineTaskDriverSysApiUndefined.class, api);
        // The message has to name the cause, not just fail.
        AssertionError error = assertThrows(AssertionError.class, api::getBootA);
        assertTrue(error.getMessage().contains("Chip is not defined"));
        // Even an empty list is refused, so the chip check happens before any box is looked at.
        assertThrows(AssertionError.class, () -> api.tdbToEtd(List.of()));
    }

    @Test
    void listOfBoxesIsConvertedThroughTheFacade() {
        for (HwDescSystems chip : List.of(HwDescSystems.CARACAL, HwDescSystems.TIGER, HwDescSystems.LYNX)) {
            IEngineTaskDriverSysApi api = select(chip, false);
            CopyEngTdb copy = new CopyEngTdb("copy");
            // This descriptor is in bank NONE and is used as the second half of both copy ports.
            TensorDescriptor none = new TensorDescriptor(new Shape(1), List.of(1), 0, 8, 32, 0, MemBankNames.NONE);
            // The source is 64x16 bytes in L2 at 0x1000, and the sink is the same shape in
            // L1_SDSPA at 0x300.
            copy.setInPort(CopyEngTdb.inPort, new EtensorDescriptor(
                    Boxes.tensor(MemBankNames.L2, 0x1000, 8, false, 64, 16), none));
            copy.setOutPortData(CopyEngTdb.outPort, new EtensorDescriptor(
                    Boxes.tensor(MemBankNames.L1_SDSPA, 0x300, 8, false, 64, 16), none));

            // the structural reshape box is skipped
            List<Node> etds = api.tdbToEtd(List.<Node>of(new ReshapeTdb("reshape"), copy));
            // The reshape box gives no etd, so only the copy box's etd remains, for every chip.
            assertEquals(1, etds.size(), chip.name());
            // Worked numbers: on CARACAL and TIGER the base 0x1000 comes back unchanged. On LYNX
            // it comes back as 0x1000 * 4 = 0x4000.
            List<Integer> srcBase = Boxes.values(((EtdBox<?>) etds.get(0)).getConfiguration(),
                    "SRC_ND_AGU_BASE_0_LOW");
            // LYNX copy engines address bytes, the others words
            assertEquals(chip == HwDescSystems.LYNX ? 0x4000 : 0x1000, srcBase.get(0), chip.name());
        }
    }
}
