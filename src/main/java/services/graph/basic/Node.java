package services.graph.basic;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;

import java.util.LinkedHashMap;
import java.util.Map;

/** A graph node: a name, its ports (tensor descriptors by name) and its params (by name). */
public class Node {
    private final String name;
    private final LinkedHashMap<String, EtensorDescriptor> ports = new LinkedHashMap<>();
    private final LinkedHashMap<String, Param> params = new LinkedHashMap<>();

    public Node(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The node type is the simple class name, e.g. "QReluQResTdb". */
    public String getNodeType() {
        return getClass().getSimpleName();
    }

    /** The port's descriptor, or null if the node has no such port. */
    public EtensorDescriptor getPortData(String portName) {
        return ports.get(portName);
    }

    /** The live port map, in- and out-ports in insertion order. */
    public Map<String, EtensorDescriptor> getPortData() {
        return ports;
    }

    public void setInPort(String portName, EtensorDescriptor data) {
        ports.put(portName, data);
    }

    public void setOutPortData(String portName, EtensorDescriptor data) {
        ports.put(portName, data);
    }

    /** The param, or null if the node has no such param. */
    public Param getParamData(String name) {
        return params.get(name);
    }

    /**
     * A snapshot of the int-valued params in param order; "true"/"false" give 1/0, other values
     * (text, lists, fractions) are left out.
     */
    public Map<String, Integer> getParamData() {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Map.Entry<String, Param> e : params.entrySet()) {
            String v = e.getValue() == null ? null : e.getValue().val;
            if (v == null) {
                continue;
            }
            v = v.trim();
            if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false")) {
                out.put(e.getKey(), v.equalsIgnoreCase("true") ? 1 : 0);
            } else {
                try {
                    out.put(e.getKey(), Integer.parseInt(v));
                } catch (NumberFormatException ignored) {
                    // not an int-valued param
                }
            }
        }
        return out;
    }

    /** The live param map. */
    public Map<String, Param> getParams() {
        return params;
    }

    /** Puts or replaces a param; a {@link Param} value is copied, anything else is kept as text. */
    public void setParamData(String name, Object value) {
        params.put(name, value instanceof Param ? new Param(((Param) value).val) : new Param(value));
    }
}
