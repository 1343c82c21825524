/*
 * Declares the port keys of a box that reads max element, class and vector indices plus SQR and
 * coordinate tensors. It outputs the max class index, the score indices, the max coordinate and
 * the max SQR. It adds no params or state to TdBox.
 */
package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/** Prepares the max vector data for the IOU stage. */
public class MaxVecPrepTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String inMaxElementIndexPort = "inMaxElementIndex";
    public static final String inMaxClassIndexPort = "inMaxClassIndex";
    public static final String inMaxVectorIndexPort = "inMaxVectorIndex";
    public static final String inSQRPort = "inSQR";
    public static final String inCordinatePort = "inCordinate";
    /**
     * The input keys and the output keys are all distinct strings, so each port is stored under
     * its own name.
     */
    public static final String outMaxClassIndexPort = "outMaxClassIndex";
    public static final String outScoresIndicesPort = "outScoresIndices";
    public static final String outMaxCordinatePort = "outMaxCordinate";
    public static final String outMaxSQRPort = "outMaxSQR";

    public MaxVecPrepTdb(String name) {
        super(name);
    }
}
