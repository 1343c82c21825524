package dsp.etdmodel.boxes;

import java.util.ArrayList;
import java.util.List;

import dsp.common.Param;
import dsp.etdmodel.general.TdBox;

/**
 * SDMA copy of port "in" to port "out". The copy options are params, read by the getters below
 * under the getter's name without "get" (e.g. "interleaverFlag", "offsetSrc"); an absent param
 * gives the plain-copy default. Flags are Boolean, lists List&lt;Integer&gt; (one entry per AGU
 * dim), the rest Integer. Also read: "padValue" (Integer, optional), GeneralParams.unsigned2Signed
 * (Boolean, with the data manipulator) and "processIdx" (Integer, SCPU copy).
 */
public class CopyEngTdb extends TdBox {
    // ports (EtensorDescriptor)
    public static final String inPort = "in";
    public static final String outPort = "out";
    // params
    public static final String decompression_lut = "decompression_lut";  // List<Integer>, read with the decompression flag

    public CopyEngTdb(String name) {
        super(name);
    }

    private boolean flag(String name) {
        Param p = getParamData(name);
        return p != null && p.getBoolean();
    }

    private int intParam(String name, int dflt) {
        Param p = getParamData(name);
        return p == null ? dflt : p.getInt();
    }

    /** The list param as a new mutable list; empty when absent. */
    private List<Integer> listParam(String name) {
        Param p = getParamData(name);
        return p == null ? new ArrayList<>() : p.getIntList();
    }

    // interleaver: type 0 and masks -1 by default
    public boolean getInterleaverFlag() { return flag("interleaverFlag"); }
    public int getInterleaverType() { return intParam("interleaverType", 0); }
    public int getInterleaverMaskIn() { return intParam("interleaverMaskIn", -1); }
    public int getInterleaverMaskOut() { return intParam("interleaverMaskOut", -1); }

    // zero-pad slice: pad elements per dim
    public boolean getZpadSliceFlag() { return flag("zpadSliceFlag"); }
    public List<Integer> getBeforePad() { return listParam("beforePad"); }
    public List<Integer> getAfterPad() { return listParam("afterPad"); }

    // source AGU pattern; IncSrc is logical (zero-padded input), MemIncSrc physical
    public boolean getAguSrcFlag() { return flag("aguSrcFlag"); }
    public List<Integer> getOffsetSrc() { return listParam("offsetSrc"); }
    public List<Integer> getIncSrc() { return listParam("incSrc"); }
    public List<Integer> getMemIncSrc() { return listParam("memIncSrc"); }
    public List<Integer> getLengthSrc() { return listParam("lengthSrc"); }

    // sink AGU pattern; IncSnk holds logical distances in the output shape
    public boolean getAguSnkFlag() { return flag("aguSnkFlag"); }
    public List<Integer> getOffsetSnk() { return listParam("offsetSnk"); }
    public List<Integer> getIncSnk() { return listParam("incSnk"); }
    public List<Integer> getLengthSnk() { return listParam("lengthSnk"); }

    // data manipulator: mask -1 and shift 0 by default
    public boolean getDataManipFlag() { return flag("dataManipFlag"); }
    public int getDataManipMask() { return intParam("dataManipMask", -1); }
    public int getMantShift() { return intParam("mantShift", 0); }

    /** Write-enable bit mask; -1 means no WEM. */
    public int getWemBitMask() { return intParam("wemBitMask", -1); }

    public boolean getDecompressionFlag() { return flag("decompressionFlag"); }

    // dims along which the copy may be split over parallel engines; never null
    public List<Integer> getParallelEngSrcDims() { return listParam("parallelEngSrcDims"); }
    public List<Integer> getParallelEngSnkDims() { return listParam("parallelEngSnkDims"); }
}
