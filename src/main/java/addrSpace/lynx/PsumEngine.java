package addrSpace.lynx;

import hwDescManager.common.HwDescApi;

/** The PSUM engine as seen from SDSP-C. */
public class PsumEngine {

    private PsumEngine() {
    }

    /** SDSP-C view address of PSUM engine input port {@code port} (0..7). */
    public static int getPsumEngPortAddr(int port) {
        return HwDescApi.getInstance().getAddrManagerApi().getPsumEngPortAddr(port);
    }
}
