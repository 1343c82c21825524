/*
 * Turns a copy engine's interleaver settings into SDMA interleaver register writes. The
 * constructor captures the flag, type and input and output masks. When the flag is set,
 * setConfigListParams records the interleaver capability requirement and writes the type plus each
 * 32-bit mask split into 16-bit low and high registers.
 */
package routine.sdspV1.sdma;

import controlResources.common.EngCapabilities;
import controlResources.common.SdmaRegsE;

import dsp.etdmodel.boxes.CopyEngTdb;

public class Interleaver extends BasicModule {
    private boolean interleaverFlag;
    private int interleaverType;
    private int interleaverMaskIn;
    private int interleaverMaskOut;

    
    //interleaver
    public Interleaver(CopyEngTdb copyEng) {     
        interleaverFlag = copyEng.getInterleaverFlag();
        if (interleaverFlag == true) {
            interleaverType = copyEng.getInterleaverType();
            interleaverMaskIn = copyEng.getInterleaverMaskIn();
            interleaverMaskOut = copyEng.getInterleaverMaskOut();
        } else {
            // Disabled defaults are type 0 and masks of -1, meaning all 32 bits set, the same bits
            // as SdmaConst's default interleaver masks.
            interleaverType = 0;
            interleaverMaskIn = -1;
            interleaverMaskOut = -1;
       }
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
        if (isInterleaverFlag() == true) {
            this.addEngRequirement(EngCapabilities.Functionality.Interleaver);
            final int MaskLowIn = getInterleaverMaskIn() & (int)(0xFFFF);
            // The arithmetic shift copies the sign bit, so the 0xFFFF mask is needed to keep only
            // 16 bits. A mask of -1 yields 0xFFFF for both halves, and 0x12345678 yields 0x5678
            // low and 0x1234 high.
            final int MaskHighIn = (getInterleaverMaskIn() >> 16) & (int)(0xFFFF);
            final int MaskLowOut = getInterleaverMaskOut() & (int)(0xFFFF);
            final int MaskHighOut = (getInterleaverMaskOut() >> 16) & (int)(0xFFFF);
            addToCfgList(SdmaRegsE.CORE_0_INTLV_CFG, getInterleaverType());
            addToCfgList(SdmaRegsE.CORE_0_INTLV_MASK_IN_LOW, MaskLowIn);
            addToCfgList(SdmaRegsE.CORE_0_INTLV_MASK_IN_HIGH, MaskHighIn);
            addToCfgList(SdmaRegsE.CORE_0_INTLV_MASK_OUT_LOW, MaskLowOut);
            addToCfgList(SdmaRegsE.CORE_0_INTLV_MASK_OUT_HIGH, MaskHighOut);
        }
    }
}
