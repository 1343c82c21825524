package dsp.etdmodel.boxes;

/** Reduction of "input0" into "output0". Also reads Integer "simdInIdx", "simdInLogicSize". */
public class ReduceSumTdb extends SizeConstrainsTdb {
    // params
    public static final String funcName = "func";  // String: Sum/Mean/Max
    public static final String dimsList = "dimsList";  // List<Integer> reduced dims
    public static final String expIn = "expIn";  // Integer
    public static final String expOut = "expOut";  // Integer
    public static final String expNF = "expNF";  // Integer
    public static final String normFactor = "normFactor";  // Integer
    public static final String nofElementsSum = "nofElementsSum";  // Integer
    public static final String nofVectorsSum = "nofVectorsSum";  // Integer

    public ReduceSumTdb(String name) {
        super(name);
    }
}
