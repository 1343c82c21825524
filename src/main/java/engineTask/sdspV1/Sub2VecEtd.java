/*
 * Configures a single SubTwoVecsNew routine over two two-dimensional input tensors. It sets their
 * base pointers, per-dimension increments with broadcasting, negated shifts, repeat counts taken
 * from the output shape, and the output target. The output goes either to a local DSPA address or,
 * when the constructor found the output in the L2 bank, to engine 0's DFM sink. In the L2 case an
 * AguCopy sink config is added to move the DFM stream into the L2 tensor. Everything is packed
 * into one command.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.EnginesTigerCaracal;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.Sub2VecsTdb;

import java.util.List;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.SubTwoVecsNew;
import routine.sdspV1.sdma.AguCopy;
import routine.sdspV1.sdma.CfgServices;

public class Sub2VecEtd extends EtdBox{
	/**
	 * Fixed at construction from the output bank; the configuration branches on it twice, for the
	 * output pointers and for the extra sink copy.
	 */
	private boolean dfmOutMode = false;

    public Sub2VecEtd(Sub2VecsTdb tdb) {
        super(tdb);

        // Only an output in the L2 bank selects DFM output; any other bank keeps the direct DSPA
        // address.
        if(((EtensorDescriptor) tdb.getPortData(Sub2VecsTdb.outPort)).getMant().getMemBankName().equals(MemBankNames.L2)) {
        	this.dfmOutMode = true;
        }
    }

    @Override
    public EtdConfigSet getConfiguration() {
    	
    	calcAddTwoVecsConfiguration();
    	
        return getFinalEtdConfigList();
    }
    
	private void calcAddTwoVecsConfiguration() {

		EtensorDescriptor ifmap0 = getPortData(Sub2VecsTdb.inPort0);
		EtensorDescriptor ifmap1 = getPortData(Sub2VecsTdb.inPort1);
		EtensorDescriptor ofmap = getPortData(Sub2VecsTdb.outPort);

		int shift0 = getParamData(Sub2VecsTdb.shift0).getInt();
		int shift1 = getParamData(Sub2VecsTdb.shift1).getInt();

		AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

		setEtdName("Sub2Vec");
		
		SubTwoVecsNew routine = new SubTwoVecsNew();
		
		int ifmap0Base,ifmap1Base,ofmapBase,ofmapInc;
		IEngines dfmSnkEng = getEng(0);
		
		Command command = new Command();
		
		List<Integer> indices0 = Calc.getConstList(ifmap0.getMant().getNofDim(), 0);

		ifmap0Base = addrManager.getAddr(ifmap0.getMant(), indices0);
		ifmap1Base = addrManager.getAddr(ifmap1.getMant(), indices0);
		routine.set("IFMAP_ch0_BASE_PTR", ifmap0Base);
		routine.set("IFMAP_ch1_BASE_PTR", ifmap1Base);

		Shape ifmap0Shape = ifmap0.getMant().getShape();
		Shape ifmap1Shape = ifmap1.getMant().getShape();
		Shape ofmapShape = ofmap.getMant().getShape();

		// A size-1 input dimension against a larger one gets increment 0, so the same element is
		// reused. Example: shapes [1,8] and [4,8] give IFMAPA_INC0 0, with input B stepping
		// normally.
		if (ifmap0Shape.getDimSizes(0) == 1 && ifmap1Shape.getDimSizes(0) > 1) {
			routine.set("IFMAPA_INC0_PTR",0);
		} else {
			routine.set("IFMAPA_INC0_PTR", ifmap0.getMant().getMeminc().get(0));
		}

		if (ifmap0Shape.getDimSizes(1) == 1 && ifmap1Shape.getDimSizes(1) > 1) {
			routine.set("IFMAPA_INC1_PTR",0);
		} else {
			routine.set("IFMAPA_INC1_PTR", ifmap0.getMant().getMeminc().get(1));
		}

		if (ifmap1Shape.getDimSizes(0) == 1 && ifmap0Shape.getDimSizes(0) > 1) {
			routine.set("IFMAPB_INC0_PTR",0);
		} else {
			routine.set("IFMAPB_INC0_PTR", ifmap1.getMant().getMeminc().get(0));
		}

		if (ifmap1Shape.getDimSizes(1) == 1 && ifmap0Shape.getDimSizes(1) > 1) {
			routine.set("IFMAPB_INC1_PTR",0);
		} else {
			routine.set("IFMAPB_INC1_PTR", ifmap1.getMant().getMeminc().get(1));
		}

		// Repeats come from the output shape, so broadcasting is expressed only through the zeroed
		// input increments.
		routine.set("IFMAP_RPT0_PTR", ofmapShape.getDimSizes(0));
		routine.set("IFMAP_RPT1_PTR", ofmapShape.getDimSizes(1));

		// Both shift parameters are stored negated.
		routine.set("SHIFT_A_PTR", -shift0);
		routine.set("SHIFT_B_PTR", -shift1);

		// The loop covers every output element, e.g. 4*8=32 for a [4,8] output.
		routine.set("LOOP_SIZE_PTR", ofmapShape.getTotalSize());

		routine.set("MODE_TYPE_PTR", CfgServices.getModeType(ofmap.getMant()));

		IEngines sdmaEng = EnginesTigerCaracal.SDMA_A0;
		
		if (this.dfmOutMode == false ) {
			ofmapBase = addrManager.getAddr(ofmap.getMant(), indices0);
			ofmapInc = ofmap.getMant().getDimInc(0);
		} else {
			// In DFM mode the routine writes to engine 0's DFM sink address with increment 0,
			// leaving the addressing to the AguCopy sink below.
			sdmaEng = getEng(0);
			ofmapBase = getDfmAddr(sdmaEng, EngCapabilities.CopyType.DFM_SNK);
			ofmapInc	= 0;
		}
		
		routine.set("OFMAP_BASE_PTR", ofmapBase);
		routine.set("OFMAP_INC_PTR", ofmapInc);
		routine.set("OFMAP_MOD_PTR", 0);
		
		command.add(RoutineAdapter.getConfigList(routine));
		
		// This sink copy must follow the routine config in the same command so that the DFM stream
		// is written into ofmap in L2.
		if(this.dfmOutMode == true) {
			AguCopy dfmCpSnk = new AguCopy(ofmap.getMant(),SdmaModuls.AGU_SNK,EngCapabilities.CopyType.DFM_SNK);
			dfmCpSnk.SetAgu(ofmap.getMant());
			ConfigList cfgList = dfmCpSnk.setGetConfigListParamsAndDefaults(dfmSnkEng);
			
			command.add(cfgList);
		}
		
        addNewCommand(command);
	}
}
