/*
 * Connects the Caracal system to the engine-task driver interface. tdbToEtd for one node or a list
 * goes to Tdb2Etd, restart values come from RestartValCaracal, and both boot config lists come
 * from BootAEtd and BootCEtd.
 */
package engineTask.sdspV1;

import cfgModel.ConfigList;

import engineTask.sdspCommon.IEngineTaskDriverSysApi;

import java.util.List;

import services.graph.basic.Node;

public class EngineTaskDriverSysApiCaracal implements IEngineTaskDriverSysApi {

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
    return RestartValCaracal.getCmndStartProcedure();
  }

  @Override
  public ConfigList getBootA() {
    return BootAEtd.getCfgList();
  }

  @Override
  public ConfigList getBootC() {
    return BootCEtd.getCfgList();
  }
}
