/*
 * Stands in as the API while no chip system is chosen. Each method reports a failed "Chip is not
 * defined" assertion through TestOptions, then returns an empty Node, an empty list or an empty
 * CONTROL ConfigList, so a caller that keeps running still gets a non-null value.
 */
package engineTask.sdspCommon;

import cfgModel.ConfigList;

import controlResources.common.EngCapabilities;

import dsp.common.TestOptions;

import java.util.ArrayList;
import java.util.List;

import services.graph.basic.Node;

public class EngineTaskDriverSysApiUndefined implements IEngineTaskDriverSysApi {

    @Override
    public Node tdbToEtd(Node src) {
        TestOptions.getInstance().assertion(false, "Chip is not defined");
        return new Node("");
    }

    @Override
    public List<Node> tdbToEtd(List<Node> tbdNodes) {
        TestOptions.getInstance().assertion(false, "Chip is not defined");
        return new ArrayList<Node>();
    }

    @Override
    public ConfigList getRestartVal() {
        TestOptions.getInstance().assertion(false, "Chip is not defined");
        return new ConfigList(EngCapabilities.EngineType.CONTROL);
    }

    @Override
    public ConfigList getBootA() {
        TestOptions.getInstance().assertion(false, "Chip is not defined");
        return new ConfigList(EngCapabilities.EngineType.CONTROL);
    }

    @Override
    public ConfigList getBootC() {
        TestOptions.getInstance().assertion(false, "Chip is not defined");
        return new ConfigList(EngCapabilities.EngineType.CONTROL);
    }

}
