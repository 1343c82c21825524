package cfgModel;

import addrSpace.lynx.DfmPipeChannel;

import controlResources.common.EngCapabilities;
import controlResources.common.EnginesCommon;
import controlResources.common.EnginesTigerCaracal;
import controlResources.common.IEngines;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.common.enums.ProcTypes;
import dsp.etdmodel.general.TdBox;

import hwDescManager.common.HwDescApi;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import logger.Logger;

import services.graph.basic.Node;

/**
 * Engine task box: the configuration side of a task-description box. The constructor copies the
 * box's ports and params into this node's own maps; getConfiguration computes the commands.
 */
public class EtdBox<T extends TdBox> extends Node {
    // Allocation slot i -> i-th SDMA engine of EnginesTigerCaracal, in declaration order.
    private static final List<IEngines> SLOT_ENGINES = new ArrayList<>();
    static {
        for (EnginesTigerCaracal e : EnginesTigerCaracal.values()) {
            if (e.name().startsWith("SDMA")) {
                SLOT_ENGINES.add(e);
            }
        }
    }
    /** L2 buffer regions of the current FLN; filled by the code that lays out the FLN. */
    private static final List<TensorDescriptor> optMemOptList = new ArrayList<>();

    private final T tdb;
    private final List<Command> commands = new ArrayList<>();
    private String etdName;
    private String etdInfo;
    private ProcTypes procType;
    protected List<ResourceAllocEngine> allocEngines = new ArrayList<>();

    public EtdBox(T tdb) {
        super(tdb.getName());
        this.tdb = tdb;
        this.etdName = getNodeType();
        // Copies, so that the Etd's edits of its ports leave the caller's box as it was; ports that
        // share one descriptor share its copy.
        Map<EtensorDescriptor, EtensorDescriptor> copies = new IdentityHashMap<>();
        tdb.getPortData().forEach((name, port) ->
                getPortData().put(name, port == null ? null : copies.computeIfAbsent(port, EtensorDescriptor::new)));
        getParams().putAll(tdb.getParams());
    }

    public EtdBox(T tdb, ProcTypes procType) {
        this(tdb);
        this.procType = procType;
    }

    /** A box without a tdb (no ports, no params). */
    public EtdBox(String tag, ProcTypes procType) {
        super(tag);
        this.tdb = null;
        this.etdName = getNodeType();
        this.procType = procType;
    }

    /** Default: the commands added so far (none for a box without its own configuration). */
    public EtdConfigSet getConfiguration() {
        return getFinalEtdConfigList();
    }

    /** Commands are kept in the order of the calls. */
    public void addNewCommand(Command command) {
        commands.add(command);
    }

    public EtdConfigSet getFinalEtdConfigList() {
        return new EtdConfigSet(commands, etdName, etdInfo);
    }

    public void setEtdName(String name) {
        this.etdName = name;
    }

    public void setEtdInfo(String info) {
        this.etdInfo = info;
    }

    /** The engines this box asks to allocate (live list). */
    public List<ResourceAllocEngine> getEnginesList() {
        return allocEngines;
    }

    /** The copy engine of allocation slot idx; distinct slots give distinct engines. */
    public static IEngines getEng(int idx) {
        if (idx < 0 || idx >= SLOT_ENGINES.size()) {
            throw new IllegalArgumentException("No copy engine for allocation slot " + idx
                    + " (" + SLOT_ENGINES.size() + " slots)");
        }
        return SLOT_ENGINES.get(idx);
    }

    /** The fixed DFM address of engine eng for the given DFM side (hardware description). */
    public Integer getDfmAddr(IEngines eng, EngCapabilities.CopyType type) {
        return HwDescApi.getInstance().getAddrManagerApi().getDfmAddr(eng, type);
    }

    /** (low, high): only high gets the virtualEngineAddressLowMask bits. */
    public Tuple2<Integer, Integer> getDfmAddrHigLow(Integer dfmAddr) {
        return new Tuple2<>(dfmAddr, dfmAddr | EnginesCommon.virtualEngineAddressLowMask);
    }

    /** The base of the last listed L2 region that fully contains t, or 0 when none does. */
    public Integer getFlnMemOptInfoBase(TensorDescriptor t) {
        Integer base = 0;
        for (TensorDescriptor r : optMemOptList) {
            if (r.getMemBankName() == MemBankNames.L2 && t.getMemBankName() == MemBankNames.L2
                    && r.getBase() <= t.getBase()
                    && r.getBase() + r.getShape().getTotalSize() >= t.getBase() + t.getShape().getTotalSize()) {
                base = r.getBase();
            }
        }
        return base;
    }

    /** The live list of L2 buffer regions of the current FLN. */
    public static List<TensorDescriptor> getOptMemOptList() {
        return optMemOptList;
    }

    /** The LYNX DFM pipe channel idx. */
    public static DfmPipeChannel getPipeDfm(int idx) {
        return DfmPipeChannel.values()[idx];
    }

    /** The DFM address of a pipe channel; its writer and its reader use the same value. */
    public int getDfmPipeChannel(DfmPipeChannel ch) {
        return HwDescApi.getInstance().getAddrManagerApi().getDfmPipeChannelAddr(ch);
    }

    /** The FLN index of this box (param "flnId", 0 when not given). */
    public int getFlnId() {
        Param p = getParamData("flnId");
        return p == null ? 0 : p.getInt();
    }

    /** The number of ends of this box (param "nEnd", 1 when not given). */
    public int getnEnd() {
        Param p = getParamData("nEnd");
        return p == null ? 1 : p.getInt();
    }

    /** A CONTROL program writing the unique hw id (FLN low byte above hwId) to the breakpoint. */
    public ConfigList getUniqIdCfg(int hwId, String label) {
        int id = ((0xFF & getFlnId()) << 8) | hwId;
        ConfigList list = new ConfigList(EngCapabilities.EngineType.CONTROL);
        list.add(HwDescApi.getInstance().getAddrManagerApi().getBreakPoint(), "BREAKPOINT", id);
        Logger.getInstance().addHwId(id, "FLN[" + getFlnId() + "], " + etdName + label);
        return list;
    }
}
