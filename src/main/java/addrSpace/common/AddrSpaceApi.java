package addrSpace.common;

import controlResources.common.EngCapabilities.EngineType;

import dsp.common.TensorDescriptor;
import dsp.common.enums.MemBankNames;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.util.List;

import lynxWorkInProcess.WorkInProcess;

/**
 * Addresses of tensor elements as one engine type sees them. The SDSP, PSUM and SCPU views address
 * words from the tensor's base; the COPY (SDMA) view adds the bank start, and on LYNX (not hybrid)
 * counts in bytes, i.e. the word address shifted by 2.
 */
public class AddrSpaceApi {
    private final EngineType view;

    public AddrSpaceApi(EngineType view) {
        this.view = view;
    }

    /** Address of element idx (idx[d] along dim d, dim 0 innermost); missing indices are 0. */
    public int getAddr(TensorDescriptor t, int... idx) {
        List<Integer> meminc = t.getMeminc();
        int off = 0;
        for (int d = 0; d < Math.min(idx.length, meminc.size()); d++) {
            off += idx[d] * meminc.get(d);
        }
        return toView(t, t.getBase() + off);
    }

    public int getAddr(TensorDescriptor t, List<Integer> idx) {
        return getAddr(t, idx.stream().mapToInt(Integer::intValue).toArray());
    }

    /** As {@link #getAddr(TensorDescriptor, List)}; read-modify-write does not move the address. */
    public int getAddr(TensorDescriptor t, List<Integer> idx, boolean rmwEn) {
        return getAddr(t, idx);
    }

    /** Address of the tensor's first element in the address space of process {@code processId}. */
    public int getAddr(TensorDescriptor t, int processId) {
        return getAddr(t);
    }

    private int toView(TensorDescriptor t, int wordAddr) {
        if (view != EngineType.COPY) {
            return wordAddr;
        }
        boolean byteAddr = HwDescApi.getInstance().getCrSystem() == HwDescSystems.LYNX
                && !WorkInProcess.lynxHybridEngines;
        return getCopyMemBankStartAddr(t.getMemBankName()) + (byteAddr ? wordAddr << 2 : wordAddr);
    }

    public static int getBaseLow(int addr) {
        return addr & 0xFFFF;
    }

    public static int getBaseHigh(int addr) {
        return (addr >> 16) & 0xFFFF;
    }

    /** Start of a memory bank in the COPY address space. */
    public static int getCopyMemBankStartAddr(MemBankNames bank) {
        return HwDescApi.getInstance().getAddrManagerApi().getCopyMemBankStartAddr(bank);
    }
}
