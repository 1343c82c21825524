package cfgModel;

import controlResources.common.EngCapabilities;
import controlResources.common.EnginesCommon;
import controlResources.common.IEngines;

import java.util.ArrayList;
import java.util.List;

/** One engine program: the ordered writes for one engine, with its routine name and needs. */
public class ConfigList {
    private final EngCapabilities.EngineType engineType;
    private IEngines engAlloc = EnginesCommon.UNDEFINED;
    private String routineName;
    private Integer expectedCycles;
    private List<Config> cfgList = new ArrayList<>();
    private final EngCapabilities engRequirements = new EngCapabilities();

    /** The type may be null when the caller's engine kind has no engine type. */
    public ConfigList(EngCapabilities.EngineType type) {
        this.engineType = type;
    }

    public ConfigList(EngCapabilities.EngineType type, IEngines engAlloc) {
        this(type);
        this.engAlloc = engAlloc;
    }

    /** An empty program for the given engine and routine. */
    public ConfigList(EngCapabilities.EngineType type, IEngines engAlloc, String routineName) {
        this(type, engAlloc);
        this.routineName = routineName;
    }

    public void add(Config c) {
        cfgList.add(c);
    }

    public void add(int addr, String addrStr, int value) {
        cfgList.add(new Config(addr, addrStr, value));
    }

    /** Flattens: the other list's configs are appended in order and its requirements merged. */
    public void add(ConfigList other) {
        cfgList.addAll(other.getCfgList());
        engRequirements.addAll(other.getEngRequirements());
    }

    /** The live list. */
    public List<Config> getCfgList() {
        return cfgList;
    }

    public void setCfgList(List<Config> list) {
        this.cfgList = list;
    }

    public int size() {
        return cfgList.size();
    }

    public EngCapabilities.EngineType getEngineType() {
        return engineType;
    }

    public IEngines getEngAlloc() {
        return engAlloc;
    }

    public void setEngAlloc(IEngines engAlloc) {
        this.engAlloc = engAlloc;
    }

    public String getRoutineName() {
        return routineName;
    }

    public void setRoutineName(String routineName) {
        this.routineName = routineName;
    }

    public Integer getExpectedCycles() {
        return expectedCycles;
    }

    public void setExpectedCycles(Integer expectedCycles) {
        this.expectedCycles = expectedCycles;
    }

    /** The live requirement set of this program. */
    public EngCapabilities getEngRequirements() {
        return engRequirements;
    }
}
