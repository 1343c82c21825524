package routine.sdspV2.sdma;

import cfgModel.ConfigList;

import controlResources.common.IEngines;
import controlResources.common.SdmaRegsE;

import dsp.etdmodel.boxes.CopyEngTdb;

/**
 * Write-enable mask, split across two 16-bit sink registers.
 */
public class Wem extends BasicModule{
    private int wemBitMask;

    public Wem (CopyEngTdb copyEngTdb) {
        this.wemBitMask = copyEngTdb.getWemBitMask();
    }

    public Wem (int dataManipMask) {
        this.wemBitMask = dataManipMask;
    }

    public int getWemBitMask() {
        return this.wemBitMask;
    }

    public void setWemBitMask(int dataManipMask) {
        this.wemBitMask = dataManipMask;
    }

    @Override
    public void setConfigListParams()
    {
        // -1 means write neither register, so an all-ones mask is never programmed.
        if (wemBitMask != -1) {
            int wemLowMask = (wemBitMask & 0xffff);
            // The & 0xffff drops the sign bits that >> carries in. 0x12345678 gives low 0x5678 and
            // high 0x1234.
            int wemHighMask = ((wemBitMask >> 16) & 0xffff);

            addToCfgList(SdmaRegsE.SNK_WEM_LOW, wemLowMask);
            addToCfgList(SdmaRegsE.SNK_WEM_HIGH, wemHighMask);
        }
    }

    /**
     @brief         Set other wem & up dma sync config parameters, also set wem mask config parameters and return config list for hardware engines
     @param sdmaEng sdma engine assigned to wem module
     @return        config list for assigned sdma engine
     */
    public ConfigList setGetConfigListParamsAndDefaults(IEngines sdmaEng) {
        // Defaults are added first, so the mask entries come after them in the list.
        setDefaultsConfig();
        setEngAlloc(sdmaEng);
        setConfigListParams();
        return getConfigList(sdmaEng);
    }

    /**
     @brief         Set wem config parameters and return config list for hardware engines
     @param sdmaEng sdma engine assigned to wem module
     @return        config list for assigned sdma engine
     */
    public ConfigList setGetConfigListParams(IEngines sdmaEng) {
        setEngAlloc(sdmaEng);
        setConfigListParams();
        return getConfigList(sdmaEng);
    }
}
