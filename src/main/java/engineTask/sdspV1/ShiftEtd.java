/*
 * Configures a shift operation that reads an input tensor and a shift tensor and writes an output
 * tensor. getConfiguration first sets the routine's parameters and records one command, then
 * returns the collected configuration, so the command must exist before the final list is read.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.boxes.ShiftTdb;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.Shift1Path;

public class ShiftEtd extends EtdBox {

	public ShiftEtd(ShiftTdb tdb) {
		super(tdb);
	}

	@Override
	public EtdConfigSet getConfiguration() {
		// This must run before getFinalEtdConfigList; otherwise the returned set would not contain
		// the shift command.
		calcShift2PathConfiguration();
		return getFinalEtdConfigList();
	}

	private void calcShift2PathConfiguration(){

		EtensorDescriptor ifmap = (EtensorDescriptor) getPortData(ShiftTdb.inPort);
		EtensorDescriptor shift = (EtensorDescriptor) getPortData(ShiftTdb.shiftPort);
		EtensorDescriptor ofmap = (EtensorDescriptor) getPortData(ShiftTdb.outPort);
		// A signed parameter; its sign decides which of the two EXTRA_SHIFT fields below is
		// nonzero.
		int extraShift		   	= getParamData("extraShift").getInt();

		AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

		setEtdName("Shift");

		Shift1Path routine1 = new Shift1Path();
		Command cmd = new Command();

		// Each pointer is the address of the tensor's element at index {0,0,0}, which is where the
		// routine begins.
		routine1.set("IFMAP_PTR"		, addrManager.getAddr( ifmap.getMant(), new int[] {0,0,0}));
		routine1.set("OFMAP_PTR"		, addrManager.getAddr( ofmap.getMant(), new int[] {0,0,0}));
		routine1.set("SHIFT_PTR"		, addrManager.getAddr(shift.getMant(),  new int[] {0,0,0}));
		routine1.set("VALU_ML_OUT_PTR"	, 0);
		routine1.set("VALU_MOD_PTR"		, 2);
		// The loop count is the total element count of the input; for example, a 2x3x4 input runs
		// 24 iterations.
		routine1.set("LOOP_SIZE_PTR"	, ifmap.getMant().getShape().getTotalSize());
		// a signed extra shift is split into its positive and negative parts
		routine1.set("EXTRA_SHIFT_POS"	, Math.max(0,extraShift));
		// For extraShift = -3, POS is 0 and NEG is 3; for extraShift = 5, POS is 5 and NEG is 0;
		// for 0, both are 0.
		routine1.set("EXTRA_SHIFT_NEG"	, Math.max(0,-extraShift));

		cmd.add(RoutineAdapter.getConfigList(routine1));
		addNewCommand(cmd);
	}

}
