/*
 * Declares the port names of a TdBox subclass; the constants are only lookup keys, and the
 * constructor just passes the name to TdBox.
 */
package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Covariance matrix of oriented boxes. Double param "mlAngles". */
public class CalcCMatrixTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String cordinatePort = "cordinate";
    public static final String anglesPort = "angles";
    public static final String const2Port = "const2";
    public static final String const0833Port = "const0833";
    public static final String lutSinPort = "lutSin";
    public static final String lutCosPort = "lutCos";
    /**
     * The four output port names share the outSqr_ prefix and differ only in the suffix a, b, c or
     * scov.
     */
    public static final String outSqrPort_a = "outSqr_a";
    public static final String outSqrPort_b = "outSqr_b";
    public static final String outSqrPort_c = "outSqr_c";
    public static final String outSqrPort_scov = "outSqr_scov";

    public CalcCMatrixTdb(String name) {
        super(name);
    }
}
