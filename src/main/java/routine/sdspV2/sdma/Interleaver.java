/*
 * Collects an interleaver type and 32-bit input and output masks, either from a copy-engine box or
 * from a bare mode. When enabled, it writes the type and each mask, split into 16-bit halves, into
 * five SDMA registers.
 */
package routine.sdspV2.sdma;

import controlResources.common.EngCapabilities;
import controlResources.common.SdmaRegsE;

import dsp.etdmodel.boxes.CopyEngTdb;

public class Interleaver extends BasicModule {

	private boolean interleaverFlag;
	private int interleaverType;
	private int interleaverMaskIn;
	private int interleaverMaskOut;

	/**
	 * extract interleaving information from copyEngineTdb
	 * 
	 * @param copyEngTdb
	 */
	public Interleaver(CopyEngTdb copyEngTdb) {
		interleaverFlag = copyEngTdb.getInterleaverFlag();

		if (interleaverFlag) {
			interleaverType = copyEngTdb.getInterleaverType();
			interleaverMaskIn = copyEngTdb.getInterleaverMaskIn();
			interleaverMaskOut = copyEngTdb.getInterleaverMaskOut();
		} else {
			// A mask of -1 has every bit set, so both halves come out as 0xFFFF, matching
			// SdmaConst's default interleaver masks.
			interleaverType = 0;
			interleaverMaskIn = -1;
			interleaverMaskOut = -1;
		}
	}

	/**
	 * extract interleaving information from interleavingMode
	 * 
	 * @param interleaverMode
	 */
	public Interleaver(int interleaverMode) {
		// A mode given directly always enables the interleaver, with all-ones masks.
		interleaverFlag = true;
		interleaverType = interleaverMode;
		interleaverMaskIn = -1;
		interleaverMaskOut = -1;
	}
		
	public boolean isInterleaverFlag() {
		return interleaverFlag;
	}
	public void setInterleaverFlag(boolean interleaverFlag) {
		this.interleaverFlag = interleaverFlag;
	}

	public int getInterleaverType() {
		return interleaverType;
	}
	public void setInterleaverType(int interleaverType) {
		this.interleaverType = interleaverType;
	}

	public int getInterleaverMaskIn() {
		return interleaverMaskIn;
	}
	public void setInterleaverMaskIn(int interleaverMaskIn) {
		this.interleaverMaskIn = interleaverMaskIn;
	}

	public int getInterleaverMaskOut() {
		return interleaverMaskOut;
	}
	public void setInterleaverMaskOut(int interleaverMaskOut) {
		this.interleaverMaskOut = interleaverMaskOut;
	}
	
	@Override
	public void setConfigListParams() {
		if (isInterleaverFlag()) {
			/** add sdma capabilities to eng requirement */
			addEngRequirement(EngCapabilities.Functionality.Interleaver);

			// The high half is shifted and then masked, so a negative mask still yields 0..0xFFFF;
			// e.g. 0x12345678 splits into low 0x5678 and high 0x1234.
			int MaskLowIn = getInterleaverMaskIn() & 0xFFFF;
			int MaskHighIn = (getInterleaverMaskIn() >> 16) & 0xFFFF;

			int MaskLowOut = getInterleaverMaskOut() & 0xFFFF;
			int MaskHighOut = (getInterleaverMaskOut() >> 16) & 0xFFFF;

			// Values are read when this method runs, so setter changes only reach the registers if
			// made before the call.
			addToCfgList(SdmaRegsE.CORE_0_INTLV_CFG, getInterleaverType());
			addToCfgList(SdmaRegsE.CORE_0_INTLV_MASK_IN_LOW, MaskLowIn);
			addToCfgList(SdmaRegsE.CORE_0_INTLV_MASK_IN_HIGH, MaskHighIn);
			addToCfgList(SdmaRegsE.CORE_0_INTLV_MASK_OUT_LOW, MaskLowOut);
			addToCfgList(SdmaRegsE.CORE_0_INTLV_MASK_OUT_HIGH, MaskHighOut);
		}

	}
}
