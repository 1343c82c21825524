/*
 * Builds the configuration for a fully connected layer on the DSPA engine. Four copy engines each
 * stream one slice of the coefficient mantissa through a DFM source copy and a decompression
 * stage. A FullyConnected routine then multiplies the input vector against those four streams.
 * getConfiguration runs the calculation, which appends one Command holding every copy,
 * data-manipulation, decompression and routine config list, and then returns the set collected by
 * the base class.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.EnginesTigerCaracal;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.FullyConnectedTdb;

import java.util.ArrayList;
import java.util.List;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.FullyConnected;
import routine.sdspV1.sdma.AguCopy;
import routine.sdspV1.sdma.DataManip;
import routine.sdspV1.sdma.Decompression;

public class FullyConnectedEtd extends EtdBox {

	public FullyConnectedEtd(FullyConnectedTdb tdb) {
		super(tdb);
	}

	@Override
	public EtdConfigSet getConfiguration() {
		calcFullyConnectedConfiguration();
		return getFinalEtdConfigList();
	}

	private void calcFullyConnectedConfiguration() {
		EtensorDescriptor ifmap = (EtensorDescriptor) getPortData(FullyConnectedTdb.inPort);
		EtensorDescriptor coeff = (EtensorDescriptor) getPortData(FullyConnectedTdb.coeffPort);
		EtensorDescriptor ofmap = (EtensorDescriptor) getPortData(FullyConnectedTdb.outPort);
		// The same lookup table is handed to each of the four decompression stages below.
		List<Integer> decompressionLut = getParamData("decompression_lut").getIntList();
		
		AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

		Command command = new Command();

		setEtdName("FullyConnected");
		
		FullyConnected routine = new FullyConnected();
		// Engines 0 to 3, in this order, feed IN_VECA_COEFF_L, IN_VECA_COEFF_R, IN_VECB_COEFF_L
		// and IN_VECB_COEFF_R, so list order must match both slice order and the routine base
		// addresses below.
		List<IEngines> copyEng = new ArrayList<IEngines>();
		copyEng.add(getEng(Integer.valueOf(0)));
		copyEng.add(getEng(Integer.valueOf(1)));
		copyEng.add(getEng(Integer.valueOf(2)));
		copyEng.add(getEng(Integer.valueOf(3)));
		
		/* ************ COEFF_MAT memory resources logic ****************** */
		TensorDescriptor coeffMant = coeff.getMant();
		int Cout = coeffMant.getDimSize(3);
		int coeffBits = coeffMant.getBits();
		int Cin = coeffMant.getDimSize(2);
		// The mantissa is reshaped to (2, Cin/2, Cout), which splits the input channels across a
		// leading dimension of size 2. Cin/2 truncates. The mem increments are recomputed from the
		// new shape so that slicing follows this layout.
		coeffMant.setShape(Shape.of(2,Cin/2,Cout));
		coeffMant.setMeminc(coeffMant.getShape().getDimDistances());
		Shape offset0 = Shape.of(0,0,0);
		Shape offset1 = Shape.of(1,0,0);
		// Slices 2 and 3 take output column 1 beside column 0. With a single output column there
		// is no index 1, so they reuse column 0 and are masked by the DataManip stages below.
		Shape offset2 = Shape.of(0,0, ((Cout==1) ? 0:1));
		Shape offset3 = Shape.of(1,0, ((Cout==1) ? 0:1));
		Shape inc = Shape.of(1,1,1);
		// Each slice is one half (leading index 0 or 1) of one output column, 1 x Cin/2 x 1
		// elements; for example, Cin 64 gives 32 elements per slice.
		Shape size = Shape.of(1,Cin/2,1);
		TensorDescriptor slice0 = coeff.mant.getSlice(offset0, inc, size);
		TensorDescriptor slice1 = coeff.mant.getSlice(offset1, inc, size);
		TensorDescriptor slice2 = coeff.mant.getSlice(offset2, inc, size);
		TensorDescriptor slice3 = coeff.mant.getSlice(offset3, inc, size);
		
		Integer coeffGlBase = this.getFlnMemOptInfoBase(coeff.mant);
		// Both bases come from the same call, so the local base is always zero and every copy
		// addresses relative to the global base.
		Integer coeffLocalBase = this.getFlnMemOptInfoBase(coeff.mant) - coeffGlBase;
		
		AguCopy dfmCpSrc0 = new AguCopy(slice0, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
		AguCopy dfmCpSrc1 = new AguCopy(slice1, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
		AguCopy dfmCpSrc2 = new AguCopy(slice2, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
		AguCopy dfmCpSrc3 = new AguCopy(slice3, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
		
		dfmCpSrc0.setBaseGlobalRef(coeffGlBase);
		dfmCpSrc1.setBaseGlobalRef(coeffGlBase);
		dfmCpSrc2.setBaseGlobalRef(coeffGlBase);
		dfmCpSrc3.setBaseGlobalRef(coeffGlBase);
		
		dfmCpSrc0.setBaseLocalRef(coeffLocalBase);
		dfmCpSrc1.setBaseLocalRef(coeffLocalBase);
		dfmCpSrc2.setBaseLocalRef(coeffLocalBase);
		dfmCpSrc3.setBaseLocalRef(coeffLocalBase);
		
		dfmCpSrc0.SetAgu(slice0);
		dfmCpSrc1.SetAgu(slice1);
		dfmCpSrc2.SetAgu(slice2);
		dfmCpSrc3.SetAgu(slice3);
		
		// Each copy config list is bound to the engine with the same index as its slice, which the
		// routine's coefficient base addresses rely on.
		command.add(dfmCpSrc0.setGetConfigListParamsAndDefaults(copyEng.get(0), EnginesTigerCaracal.SDSP_A));
		command.add(dfmCpSrc1.setGetConfigListParamsAndDefaults(copyEng.get(1), EnginesTigerCaracal.SDSP_A));
		command.add(dfmCpSrc2.setGetConfigListParamsAndDefaults(copyEng.get(2), EnginesTigerCaracal.SDSP_A));
		command.add(dfmCpSrc3.setGetConfigListParamsAndDefaults(copyEng.get(3), EnginesTigerCaracal.SDSP_A));

		// With one output column, engines 2 and 3 still copy column 0, so a data-manipulation mask
		// of zero is applied on those two engines. OFMAP_PREDICATE is also set to 0 further down
		// for this case.
		if(Cout ==1) {
			DataManip dataManipSlice2 = new DataManip(slice2, false);
			dataManipSlice2.setDataManipMask(0);
			command.add(dataManipSlice2.setGetConfigListParams(copyEng.get(2)));

			DataManip dataManipSlice3 = new DataManip(slice3, false);
			dataManipSlice3.setDataManipMask(0);
			command.add(dataManipSlice3.setGetConfigListParams(copyEng.get(3)));
		}

		/* ******* ETD constructor for dsp Decompression (Local) ******** */
		Decompression decompression0 = new Decompression(coeff.getMant(), decompressionLut);
		// Each engine decompresses against the full coefficient mantissa descriptor with the
		// shared lookup table, after its own copy config.
		command.add(decompression0.setGetConfigListParams(copyEng.get(0)));
		Decompression decompression1 = new Decompression(coeff.getMant(), decompressionLut);
		command.add(decompression1.setGetConfigListParams(copyEng.get(1)));
		Decompression decompression2 = new Decompression(coeff.getMant(), decompressionLut);
		command.add(decompression2.setGetConfigListParams(copyEng.get(2)));
		Decompression decompression3 = new Decompression(coeff.getMant(), decompressionLut);
		command.add(decompression3.setGetConfigListParams(copyEng.get(3)));
		
		/************ ROUTINE  ****************/
	    int loopSize = (Cin * 8	/ coeffBits) >> 1;
		
		/** CONFIGURATION **/
		int rpt1 = 8 / coeffBits;
		
		routine.set("INPUT_INC1", 1);
		routine.set("INPUT_RPT1", rpt1);
		// With rpt1 equal to 2, the outer step is 4 and INPUT_RPT2 is 32/4 = 8, so 8 outer repeats
		// of step 4 span 32 input elements.
		routine.set("INPUT_INC2", 2 * rpt1);
		routine.set("INPUT_RPT2", 32 / (2 * rpt1));
		routine.set("INPUT1_OFFSET", rpt1);
		routine.set("S2V_SHIFT_MOD", 1);
		routine.set("ACCU_MOD", 1); // replacing the storage in otherwise mode
		routine.set("ACCU_SIL", 0);
		routine.set("ACCU_SIZE_OUT", 0);
		// Input reads are enabled for 1 cycle in every SIMD/2 cycles.
		routine.set("IFMAP_READ_DIS_CYC", ifmap.getMant().getSimd() / 2 - 1);
		routine.set("IFMAP_READ_EN_CYC", 1);
		routine.set("OFMAP_READ_DIS_CYC", 65535); // [safe] Will not access
														// write register in the
														// routine lifetime
		routine.set("OFMAP_READ_EN_CYC", loopSize);
		// Unsigned input sets bit 1 of the mode (0b10); signed input leaves the mode at zero.
		routine.set("INVERT_MSB_MODE", (ifmap.getMant().getUnsigned()) ? 0b10 : 0b00);
		routine.set("IN_VEC_BASE", addrManager.getAddr(ifmap.getMant()));
		// These are the DFM source buffers that engines 0 to 3 fill, so each routine coefficient
		// input matches the copy and decompression bound to that engine above.
		routine.set("IN_VECA_COEFF_L_BASE", getDfmAddr(copyEng.get(0), EngCapabilities.CopyType.DFM_SRC));
		routine.set("IN_VECA_COEFF_R_BASE", getDfmAddr(copyEng.get(1), EngCapabilities.CopyType.DFM_SRC));
		routine.set("IN_VECB_COEFF_L_BASE", getDfmAddr(copyEng.get(2), EngCapabilities.CopyType.DFM_SRC));
		routine.set("IN_VECB_COEFF_R_BASE", getDfmAddr(copyEng.get(3), EngCapabilities.CopyType.DFM_SRC));
		routine.set("LOOP_SIZE", loopSize);
		// The four output bases sit at offsets 0, 2, 4 and 6 along the third coordinate of the
		// ofmap mantissa.
		routine.set("OUT_VEC0_BASE", addrManager.getAddr(ofmap.getMant(), new int[] { 0, 0, 0 }));
		routine.set("OUT_VEC1_BASE", addrManager.getAddr(ofmap.getMant(), new int[] { 0, 0, 2 }));
		routine.set("OUT_VEC2_BASE", addrManager.getAddr(ofmap.getMant(), new int[] { 0, 0, 4 }));
		routine.set("OUT_VEC3_BASE", addrManager.getAddr(ofmap.getMant(), new int[] { 0, 0, 6 }));
		if(Cout ==1)
			routine.set("OFMAP_PREDICATE", 0);
		else
			routine.set("OFMAP_PREDICATE", 2);
		routine.set("S2VU_MOD", 0); // 16bit/32bit mode - not supported
		routine.set("V2SU_MOD", 0); // 16bit/32bit mode - not supported
		routine.set("VALU_ML_OUT", 0); // result values are in lsb half of
										// vector VRs
		routine.set("VALU_MOD", 1); // valu_mod folowing cross-lane type
									// functionality
		routine.set("VMULU_MOD", 0); // 16/32-bit mode - not supported
		// IFMAP_PREDICATE is loopSize divided by 16, rounded up: 64 gives 4, and 65 gives 5.
		routine.set("IFMAP_PREDICATE", (loopSize + 15) >> 4);

		// The routine config list is appended after all copy and decompression lists, and the
		// whole command is registered once.
		command.add(RoutineAdapter.getConfigList(routine));

		/************ finalization ****************/
		addNewCommand(command);
	}

}
