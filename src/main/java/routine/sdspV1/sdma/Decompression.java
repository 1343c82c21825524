/*
 * Configures SDMA decompression for inputs narrower than 8 bits, either as linear decompression or
 * through a lookup table packed two entries per register. A constructor decides the flag and
 * normalizes the table. setConfigListParams emits CFG_0, CFG_1 and, in table mode, the LUT pairs.
 * setGetConfigListParams binds an engine, emits these and returns the engine's ConfigList.
 */
package routine.sdspV1.sdma;

import cfgModel.ConfigList;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaRegsE;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.CopyEngTdb;

import java.util.ArrayList;
import java.util.List;

public class Decompression extends BasicModule {
    /**
     * Bit positions inside CFG_0 and CFG_1 for the linear flag, the logical input width and the
     * output block amount.
     */
    private final int CFG_0_LINEAR_DECOMP_POS = 10;
    private final int CFG_0_LOGICAL_INPUT_WIDTH_POS = 12;
    private final int CFG_1_OUT_BLOCK_AMOUNT_POS = 0;
    private int bits;
    private boolean linearDecompression;
    private List<Integer> decompressionLut;
    private boolean decompressionFlag;

    public Decompression(TensorDescriptor tensor, List<Integer> decompressionLut) {
        setBits(tensor.getBits());
        // Decompression is enabled only for widths below 8, but the table is processed even when
        // it is not.
        setDecompressionFlag(tensor.getBits() < 8);
        setDecompression(decompressionLut);
    }
    
    public void setDecompressionFlag(boolean decompressionFlag) {
        this.decompressionFlag = decompressionFlag;
    }
    

    /**
     * Here the flag comes from the engine and the table is read only when the flag is set.
     * Otherwise linearDecompression stays false and no table is stored.
     */
    public Decompression(CopyEngTdb copyEng) {
        decompressionFlag = copyEng.getDecompressionFlag();
        setBits(((EtensorDescriptor) copyEng.getPortData(CopyEngTdb.inPort)).getMant().getBits());

        if (decompressionFlag == true) {
            setDecompression(copyEng.getParamData(CopyEngTdb.decompression_lut).getIntList());
        }
    }    

    public boolean isDecompressionFlag() {
        return decompressionFlag;
    }

    @Override
    public void setConfigListParams() {
        if (isDecompressionFlag() == true) {
            this.addEngRequirement(EngCapabilities.Functionality.Decompression);
            // Worked value: 4-bit table mode gives CFG_0 = 4<<12 = 0x4000 and CFG_1 = 4*4 = 16,
            // since * binds tighter than <<. Linear mode adds 1<<10, making CFG_0 0x4400.
            final int linearDecompressionCfg = (linearDecompression == true) ? 1<<CFG_0_LINEAR_DECOMP_POS : 0x0;
            final int inputBitsCfg = bits<<CFG_0_LOGICAL_INPUT_WIDTH_POS;
            final int decompressionCfg0 = inputBitsCfg | linearDecompressionCfg;
            addToCfgList(SdmaRegsE.CORE_0_DECOMP_CFG_0, decompressionCfg0);
            final int outBlockAmountCfg = 4*bits<<CFG_1_OUT_BLOCK_AMOUNT_POS;
            addToCfgList(SdmaRegsE.CORE_0_DECOMP_CFG_1, outBlockAmountCfg);
            if (linearDecompression == false) {
                // Each register holds entry 2k in its low byte and entry 2k+1 in its high byte.
                // Widths other than 4 write only entries 0 to 3, while 4-bit input writes all 16,
                // so the table must be at least that long or get throws IndexOutOfBoundsException.
                addToCfgList(SdmaRegsE.CORE_0_DECOMP_LUT_0_1, (int) decompressionLut.get(0) | ((int) decompressionLut.get(1)<<8));
                addToCfgList(SdmaRegsE.CORE_0_DECOMP_LUT_2_3, (int) decompressionLut.get(2) | ((int) decompressionLut.get(3)<<8));
                if (bits==4) {
                    addToCfgList(SdmaRegsE.CORE_0_DECOMP_LUT_4_5, (int) decompressionLut.get(4) | ((int) decompressionLut.get(5)<<8));
                    addToCfgList(SdmaRegsE.CORE_0_DECOMP_LUT_6_7, (int) decompressionLut.get(6) | ((int) decompressionLut.get(7)<<8));
                    addToCfgList(SdmaRegsE.CORE_0_DECOMP_LUT_8_9, (int) decompressionLut.get(8) | ((int) decompressionLut.get(9)<<8));
                    addToCfgList(SdmaRegsE.CORE_0_DECOMP_LUT_10_11, (int) decompressionLut.get(10) | ((int) decompressionLut.get(11)<<8));
                    addToCfgList(SdmaRegsE.CORE_0_DECOMP_LUT_12_13, (int) decompressionLut.get(12) | ((int) decompressionLut.get(13)<<8));
                    addToCfgList(SdmaRegsE.CORE_0_DECOMP_LUT_14_15, (int) decompressionLut.get(14) | ((int) decompressionLut.get(15)<<8));
                }
            }
        }
    }
    
    public ConfigList setGetConfigListParams(IEngines sdmaEng) {
        setEngAlloc(sdmaEng);
        setConfigListParams();
        return getConfigList(sdmaEng);
    } 
    
    private void setDecompression(List<Integer> decompressionLut) {
        // A null or empty table selects linear decompression and leaves the table field as it was.
        if (decompressionLut == null || decompressionLut.size() == 0) {
            linearDecompression = true;
        } else {
            linearDecompression = false;
            this.decompressionLut = new ArrayList<>();
            for (Integer lutValue : decompressionLut) {
                // Negative entries are read as signed bytes and mapped into 0 to 255, so -1
                // becomes 255 and fits the 8-bit slot it is packed into.
                this.decompressionLut.add(lutValue < 0 ? lutValue + 256 : lutValue);
            }
        } 
    }
    
    private void setBits(int bits) {
        this.bits = bits;
    }
}
