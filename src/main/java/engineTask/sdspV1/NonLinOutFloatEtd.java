/*
 * Configures the OneDivSqrt routine on the DSPA engine, reading a variance tensor through a LUT
 * and writing mantissa and exponent output tensors at separate bases. getConfiguration reads the
 * three ports and the epsilon and input-exponent parameters, then fills the routine registers with
 * DSPA addresses. It adds one command and returns the accumulated list. No SDMA copies are set up,
 * so every tensor is addressed directly.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.boxes.NonLinOutFloatTdb;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.OneDivSqrt;

public class NonLinOutFloatEtd extends EtdBox {
	
	public NonLinOutFloatEtd(NonLinOutFloatTdb tdb) {
		super(tdb);
	}

	@SuppressWarnings("static-access")
	public EtdConfigSet getConfiguration() {
			
		EtensorDescriptor ifmap = (EtensorDescriptor)getPortData(NonLinOutFloatTdb.inputPort);
		EtensorDescriptor lut = (EtensorDescriptor)getPortData(NonLinOutFloatTdb.lutPort);
		EtensorDescriptor ofmap = (EtensorDescriptor)getPortData(NonLinOutFloatTdb.outputPort);
		AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
		
		int epsilon = getParamData(NonLinOutFloatTdb.epsilonParam).getInt();
		int expIn   = getParamData(NonLinOutFloatTdb.inputExpParam).getInt();

		// The 32-bit epsilon is passed as two 16-bit halves, for example 0x00012345 gives high 1
		// and low 0x2345. The >> shift is arithmetic, so a negative epsilon yields a negative high
		// half.
		int epsilon_low = epsilon  & 0xFFFF;
		int epsilon_high = epsilon >> 16 ;

		
		setEtdName("NonLinOutFloatTdb");
		OneDivSqrt routine = new OneDivSqrt();
		Command command = new Command();
		
		routine.set("LOOP_SIZE",ifmap.getMant().getShape().getTotalSize());
		// Integer division, so 7 elements give a predicate of 3.
		routine.set("OFMAP_PREDICAT",ifmap.getMant().getShape().getTotalSize()/2);
		routine.set("LUT_BASE", addrManagerSdspa.getAddr(lut.getMant()));
		routine.set("LUT_MODE_TYPE",1);
		routine.set("VARIANCE_BASE",addrManagerSdspa.getAddr(ifmap.getMant()));
		routine.set("OFMAP_MANT_BASE",addrManagerSdspa.getAddr(ofmap.getMant()));
		routine.set("OFMAP_EXP_BASE",addrManagerSdspa.getAddr(ofmap.getExp()));

		routine.set("EPSILON_16BIT_HIGH",epsilon_high);
		routine.set("EPSILON_16BIT_LOW",epsilon_low);
		routine.set("IN_EXP",expIn - 2); 
		
		command.add(RoutineAdapter.getConfigList(routine));

        addNewCommand(command);
		return getFinalEtdConfigList();
	}
}
