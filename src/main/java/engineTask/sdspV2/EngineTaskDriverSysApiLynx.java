/*
 * Provides the LYNX system API for engine tasks: both TDB-to-ETD conversions delegate to Tdb2Etd,
 * and the restart and boot lists are empty CONTROL config lists.
 */
package engineTask.sdspV2;

import cfgModel.ConfigList;

import controlResources.common.EngCapabilities;

import engineTask.sdspCommon.IEngineTaskDriverSysApi;

import java.util.List;

import services.graph.basic.Node;

public class EngineTaskDriverSysApiLynx implements IEngineTaskDriverSysApi {

    @Override
    public Node tdbToEtd(Node src) {
        return Tdb2Etd.calc(src);
    }

    @Override
    public List<Node> tdbToEtd(List<Node> tbdNodes) {
        return Tdb2Etd.calcAll(tbdNodes);
    }

    @Override
    public ConfigList getRestartVal() {
        return new ConfigList(EngCapabilities.EngineType.CONTROL);
    }

    @Override
    public ConfigList getBootA() {
        return new ConfigList(EngCapabilities.EngineType.CONTROL);
    }

    @Override
    public ConfigList getBootC() {
        return new ConfigList(EngCapabilities.EngineType.CONTROL);
    }

}
