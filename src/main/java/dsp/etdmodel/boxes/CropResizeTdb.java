/*
 * Names four input ports, one output port and five params of a SizeConstrainsTdb subclass; the
 * constants are lookup keys and the constructor only forwards the name.
 */
package dsp.etdmodel.boxes;

/** Crop and resize. */
public class CropResizeTdb extends SizeConstrainsTdb {
    // ports (EtensorDescriptor)
    public static final String input0Port = "input0";
    public static final String input1Port = "input1";
    public static final String input2Port = "input2";
    public static final String input3Port = "input3";
    public static final String outputPort = "output";
    // params
    public static final String modeNearest = "modeNearest";  // Boolean
    public static final String nItemsInX = "nItemsInX";  // Integer
    public static final String nItemsInY = "nItemsInY";  // Integer
    public static final String nItemsOutX = "nItemsOutX";  // Integer
    public static final String nItemsOutY = "nItemsOutY";  // Integer

    public CropResizeTdb(String name) {
        super(name);
    }
}
