/*
 * Declares the chip-specific operations: converting TDB nodes to ETD nodes, one at a time or as a
 * list, and supplying restart and boot configuration lists.
 */
package engineTask.sdspCommon;

import cfgModel.ConfigList;

import java.util.List;

import services.graph.basic.Node;

public interface IEngineTaskDriverSysApi {
    Node tdbToEtd(Node src);
    List<Node> tdbToEtd(List<Node> tbdNodes);
    ConfigList getRestartVal();

    ConfigList getBootA();

    ConfigList getBootC();
}
