/*
 * Configures an InterSTwoLines routine on the DSPA engine. It reads two coordinate streams from
 * DFM source buffers and two max-coordinate points from DSPA memory, and writes an intersection
 * result through a DFM sink. When the coordinate tensor sits in L2, engines 0 and 1 each copy one
 * input channel into DFM, and engine 2 carries the sink copy. The copy configs and then the
 * routine config go into one Command, and getConfiguration returns the collected set.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.InterSTwoLinesTdb;

import java.util.ArrayList;
import java.util.List;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.InterSTwoLines;
import routine.sdspV1.sdma.AguCopy;

public class InterSTwoLinesEtd extends EtdBox {

	public InterSTwoLinesEtd(InterSTwoLinesTdb tdb) {
		super(tdb);
	}

	@Override
	public EtdConfigSet getConfiguration() {
		calcInterSTwoLinesConfiguration();
		return getFinalEtdConfigList();
	}

	private void calcInterSTwoLinesConfiguration() {
		EtensorDescriptor inMaxCordinate = (EtensorDescriptor) getPortData(InterSTwoLinesTdb.inMaxCordinatePort);
		EtensorDescriptor inCordinate = (EtensorDescriptor) getPortData(InterSTwoLinesTdb.inCordinatePort);
		EtensorDescriptor outIntersection = (EtensorDescriptor) getPortData(InterSTwoLinesTdb.outIntersectionPort);

		AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

		setEtdName("calcInterSTwoLinesConfigurationTdb");
		InterSTwoLines routine = new InterSTwoLines();
		List<IEngines> copyEng = new ArrayList<IEngines>();
		if (inCordinate.getMant().getMemBankName() == MemBankNames.L2) {
			copyEng.add(getEng(Integer.valueOf(0)));
			copyEng.add(getEng(Integer.valueOf(1)));
		}
		IEngines dfmSnkEng = getEng(2);
		AddrSpaceApi addrManagerCopy = new AddrSpaceApi(EngCapabilities.EngineType.COPY);
		Command command = new Command();

		// The routine loops once per entry of dimension 0 of the coordinate tensor, the same
		// length each per-channel copy uses.
		int numOfBoxesVectors = inCordinate.getMant().getShape().getDimSizes(0);
		routine.set("LOOP_SIZE_PTR", numOfBoxesVectors);
		routine.set("MEM_READ_INC_PTR", 0);
		routine.set("MEM_READ_MOD_PTR", 0); // TODO check if needed ?
		routine.set("MEM_WRITE_INC_PTR", 0);
		routine.set("MEM_WRITE_MOD_PTR", 0); // TODO check if needed ?

		// Point A (right) reads the buffer filled by engine 1 and point B (left) the one filled by
		// engine 0, so coordinate channel 1 maps to the right point and channel 0 to the left.
		routine.set("IN_VEC_RIGHT_POINT_A_PTR", getDfmAddr(copyEng.get(1), EngCapabilities.CopyType.DFM_SRC));
		routine.set("IN_VEC_LEFT_POINT_B_PTR", getDfmAddr(copyEng.get(0), EngCapabilities.CopyType.DFM_SRC));
		routine.set("OUT_VEC_INTERS_RESULT_PTR", getDfmAddr(dfmSnkEng, EngCapabilities.CopyType.DFM_SNK));
		// Both max points come from row 0 of the max-coordinate tensor: column 1 for the right
		// point and column 0 for the left.
		routine.set("IN_VEC_MAX_RIGHT_POINT_PTR", addrManager.getAddr(inMaxCordinate.getMant(), new int[] { 0, 1 }));
		routine.set("IN_VEC_MAX_LEFT_POINT_PTR", addrManager.getAddr(inMaxCordinate.getMant(), new int[] { 0, 0 }));

		routine.set("INC_IN", 0); // TODO check if needed ?
		routine.set("INC_OUT", 0); // TODO check if needed ?

		/***********************************************************************
		 * SDMA copy configuration per input channel
		 **********************************************************************/

		int numberOfActualIch = inCordinate.getMant().getDimSize(2);
		if (inCordinate.getMant().getMemBankName() == MemBankNames.L2) {
			// One source copy is built per input channel, with channel ich bound to engine ich.
			for (int ich = 0; ich < inCordinate.getMant().getDimSize(2); ich++) {

					AguCopy dfmCpSrc = new AguCopy(SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);

					// Only AGU dimension 0 walks data, using the tensor's first memory increment
					// and its dimension-0 size.
					dfmCpSrc.setAguIncDimIdx(inCordinate.getMant().getMeminc().get(0), 0); 
					dfmCpSrc.setAguLengthDimIdx(inCordinate.getMant().getDimSize(0), 0); 

					// The channel's address in the copy address space is made relative by
					// subtracting both base references. Address dimension 0 then holds this
					// offset, and dimensions 1 and 2 hold the local and global references.
					int addrSrc = addrManagerCopy.getAddr(inCordinate.getMant(), new int[] { 0, 0, ich % numberOfActualIch })
							- dfmCpSrc.getBaseGlobalRef() - dfmCpSrc.getBaseLocalRef();
					
					
					dfmCpSrc.setAguAddrDimIdx(addrSrc, 0);
					dfmCpSrc.setAguAddrDimIdx(dfmCpSrc.getBaseLocalRef(), 1);
					dfmCpSrc.setAguAddrDimIdx(dfmCpSrc.getBaseGlobalRef(), 2);

					command.add(dfmCpSrc.setGetConfigListParamsAndDefaults(copyEng.get(ich)));

			}
		}

		/*******************************
		 * ETD constructor for sdma copy
		 ******************************/

		AguCopy dfmCpSnk = new AguCopy(outIntersection.getMant(), SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);

		// The sink copy covers the whole intersection output mantissa on engine 2, whose DFM sink
		// address is the routine's result pointer.
		dfmCpSnk.SetAgu(outIntersection.getMant());
		ConfigList cfgListSnk = dfmCpSnk.setGetConfigListParamsAndDefaults(dfmSnkEng);

		command.add(cfgListSnk);

		// routine configuration
		command.add(RoutineAdapter.getConfigList(routine));

		// The routine config list was added after every copy list, and the command is registered
		// once.
		addNewCommand(command);

	}

}
