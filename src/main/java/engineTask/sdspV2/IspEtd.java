/*
 * Chooses the ISP format conversion from the string mode parameter: each recognised mode passes
 * this box to a static calculator that queues its commands, and then the collected configuration
 * list is returned.
 */
package engineTask.sdspV2;

import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import dsp.etdmodel.boxes.IspFormatTdb;

import engineTask.sdspV2.ispModes.Isp10BitTo16Bit;
import engineTask.sdspV2.ispModes.Isp12BitTo16Bit;
import engineTask.sdspV2.ispModes.Isp16BitTo12Bit;

public class IspEtd extends EtdBox {

	public IspEtd(IspFormatTdb ispFormatTdb) {
		super(ispFormatTdb);
	}
	
	@Override
	public EtdConfigSet getConfiguration() {
		String ispMode = getParamData(IspFormatTdb.ispModeParam).getString();
		switch (ispMode) {
		case "IRGBproprietaryRAW12":
			Isp12BitTo16Bit.calcConfiguration(this);
			break;
		case "IRGBproprietaryRAW12R":
			Isp16BitTo12Bit.calcConfiguration(this);
			break;
		case "IRGBproprietaryRAW10":
			Isp10BitTo16Bit.calcConfiguration(this);
			break;
		default:
			// Unknown modes fail only when assertions are enabled; otherwise the list is returned
			// with no mode commands.
			assert(false):"no isp mode for " + ispMode;
		}

		return getFinalEtdConfigList();
	}
	
	
}
