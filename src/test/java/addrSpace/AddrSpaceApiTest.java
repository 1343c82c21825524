/*
 * Checks how AddrSpaceApi turns a tensor descriptor and indices into an address for each engine
 * view and chip. On LYNX the word views (DSPA, PSUM, SCPU) give base plus each index times its
 * meminc. The COPY view adds the bank's copy start address and, on plain LYNX only, counts bytes
 * by shifting the word address left by 2.
 */
package addrSpace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import addrSpace.common.AddrSpaceApi;

import controlResources.common.EngCapabilities.EngineType;

import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.enums.MemBankNames;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.util.List;

import lynxWorkInProcess.WorkInProcess;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AddrSpaceApiTest {

    // 4x3x2 elements, rows padded to 8 words, planes 32 words apart, at word 100 of L1 SDSP-A
    private final TensorDescriptor t =
            new TensorDescriptor(Shape.of(4, 3, 2), List.of(1, 8, 32), 100, 16, 1, 0, MemBankNames.L1_SDSPA);

    /**
     * The hybrid flag and the selected chip are global, so each test's changes are undone here to
     * keep the other tests independent.
     */
    @AfterEach
    void reset() {
        WorkInProcess.lynxHybridEngines = false;
        HwDescApi.getInstance().setCrSystem(HwDescSystems.UNDEFINED);
    }

    @Test
    void wordViewsAddBaseAndIndexTimesMeminc() {
        HwDescApi.getInstance().setCrSystem(HwDescSystems.LYNX);
        for (EngineType view : new EngineType[] {EngineType.DSPA, EngineType.PSUM, EngineType.SCPU}) {
            AddrSpaceApi api = new AddrSpaceApi(view);
            assertEquals(100, api.getAddr(t));
            // Indices (1, 2, 1) times meminc (1, 8, 32) give 1 + 16 + 32 = 49 words past base 100,
            // so 149.
            assertEquals(100 + 1 + 2 * 8 + 32, api.getAddr(t, 1, 2, 1));
            assertEquals(103, api.getAddr(t, new int[] {3}));          // missing indices are 0
            assertEquals(141, api.getAddr(t, 1, 1, 1, 7));             // extra indices are ignored
            assertEquals(116, api.getAddr(t, List.of(0, 2)));
            assertEquals(116, api.getAddr(t, List.of(0, 2), true));    // read-modify-write: same address
            assertEquals(100, api.getAddr(t, 5));                      // a process id, not a dim-0 index
        }
    }

    @Test
    void copyViewAddsBankStartAndCountsBytesOnLynxOnly() {
        // One bank start is used for every chip below, so the expected values assume it does not
        // change with the chip.
        int start = AddrSpaceApi.getCopyMemBankStartAddr(MemBankNames.L1_SDSPA);
        AddrSpaceApi copy = new AddrSpaceApi(EngineType.COPY);
        int word = 100 + 1 + 2 * 8 + 32;
        for (HwDescSystems chip : new HwDescSystems[] {HwDescSystems.CARACAL, HwDescSystems.TIGER}) {
            HwDescApi.getInstance().setCrSystem(chip);
            assertEquals(start + word, copy.getAddr(t, 1, 2, 1));
        }
        HwDescApi.getInstance().setCrSystem(HwDescSystems.LYNX);
        // Word 149 becomes byte 596 past the bank start.
        assertEquals(start + (word << 2), copy.getAddr(t, 1, 2, 1));
        WorkInProcess.lynxHybridEngines = true;                        // hybrid LYNX runs the V1 copies
        assertEquals(start + word, copy.getAddr(t, 1, 2, 1));
    }
}
