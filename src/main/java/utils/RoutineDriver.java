package utils;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;
import utils.acml.AcmlBase;
import utils.acml.sdspType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the routine drivers: turns a box's ports, params and addresses into the routine's
 * argument values. Also fixes the port and param names the boxes and drivers share.
 */
public abstract class RoutineDriver {
    /** Fixed cycle overhead of a routine call. */
    public static final Integer defaultOverhead = 100;

    private final AcmlBase routine;
    private Integer expectedCycles = defaultOverhead;
    private final Map<String, Integer> asipConfiguration = new LinkedHashMap<>();

    protected RoutineDriver(String routineName, sdspType engineType) {
        routine = new AcmlBase(routineName, engineType);
    }

    /**
     * Argument name to (argument id, value). {@code operands} are the box's ports, {@code opParams}
     * its int params and {@code mem} the addresses by port name; none of them is modified.
     */
    public abstract Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                                   Map<String, Integer> opParams,
                                                                   Map<String, Integer> mem);

    public AcmlBase getRoutine() {
        return routine;
    }

    public Integer getExpectedCycles() {
        return expectedCycles;
    }

    protected void setExpectedCycles(int cycles) {
        expectedCycles = cycles;
    }

    /** The ASIP register values filled by getConfig (keys with dots); empty by default. */
    public Map<String, Integer> getAsipConfiguration() {
        return asipConfiguration;
    }

    public String getInPortName(int i) {
        return "input" + i;
    }

    public String getOutPortName(int i) {
        return "output" + i;
    }

    public String getInputPortName(int i) {
        return "input" + i;
    }

    public String getOutputPortName(int i) {
        return "output" + i;
    }

    public String getIsDfmInPortName(int i) {
        return "isDfmInput" + i;
    }

    public String getIsDfmOutPortName(int i) {
        return "isDfmOutput" + i;
    }

    public String getLutPortName(int i) {
        return "lut" + i + "Port";
    }

    public static String getIfmapPortName(int i) {
        return "ifmapPort" + i;
    }

    public static String getOfmapPortName(int i) {
        return "ofmapPort" + i;
    }

    public static String getCoeffPortName(int i) {
        return "coeffPort" + i;
    }

    public static String getResidualPortName(int i) {
        return "residualPort" + i;
    }
}
