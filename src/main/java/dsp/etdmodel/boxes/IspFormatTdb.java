package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** ISP format conversion. RAW10 also reads port "scratchPort", RAW12R Integer param "W". */
public class IspFormatTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String ifmapPort = "ifmap";
    public static final String outputPort = "output";
    // params
    public static final String ispModeParam = "ispMode";  // String: IRGBproprietaryRAW12/IRGBproprietaryRAW12R/IRGBproprietaryRAW10

    public IspFormatTdb(String name) {
        super(name);
    }
}
