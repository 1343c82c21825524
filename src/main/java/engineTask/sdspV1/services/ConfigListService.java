/*
 * Static lookups for an enable-region list, SDMA register values, a breakpoint register and DFM
 * addresses by engine and copy type; each method here returns null whatever arguments it receives.
 */
package engineTask.sdspV1.services;

import cfgModel.ConfigList;
import cfgModel.ResourceAllocEngine;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaRegsE;

import java.util.List;

public class ConfigListService {
 public static ConfigList getEnRgnList(List<ResourceAllocEngine> demell)
{
return null;
}

  public static Integer getSdmaReg(SdmaRegsE regId)
{
	return null;
}
  public static Integer getBreakPointReg()
{
	return null;
}
  public static Integer getDfmAddr(IEngines eng, EngCapabilities.CopyType ct)
{
	return null;
}
}
