/*
 * Holds a write-enable mask and emits it as two 16-bit sink registers. The mask is -1 when no mask
 * is used. It comes either from a copy-engine descriptor or from an int, and one of the two setGet
 * methods builds the config list for a given engine.
 */
package routine.sdspV1.sdma;

import cfgModel.ConfigList;

import controlResources.common.IEngines;
import controlResources.common.SdmaRegsE;

import dsp.etdmodel.boxes.CopyEngTdb;

public class Wem extends BasicModule {

    private int wemBitMask;

    public Wem(CopyEngTdb copyEngTdb) {

        this.wemBitMask = copyEngTdb.getWemBitMask();
    }

    public Wem(int dataManipMask){

        this.wemBitMask = dataManipMask;
    }

    public int getWemBitMask() {
        return wemBitMask;
    }


    public void setWemBitMask(int dataManipMask) { this.wemBitMask = dataManipMask; }

    @Override
    public void setConfigListParams () {
        // -1 means no mask, and then neither register is written.
        if (wemBitMask != -1) { // if wem is required
            int wemLowMask = wemBitMask & 0xFFFF;
            // >> binds tighter than &, so the shifted value is masked to 16 bits; 0x0001FFFF gives
            // low 0xFFFF and high 0x0001.
            int wemHighMask = wemBitMask >> 16 & 0xFFFF;
            addToCfgList(SdmaRegsE.SNK_WEM_LOW,wemLowMask);
            addToCfgList(SdmaRegsE.SNK_WEM_HIGH, wemHighMask);
        }
    }

    /**
     * Defaults are set first, then the engine, then the mask registers.
     */
    public ConfigList setGetConfigListParamsAndDefaults(IEngines sdmaEng) {

        setDefaultsConfig();
        setEngAlloc(sdmaEng);
        setConfigListParams();
        return getConfigList(sdmaEng);
    }


    /**
     * Same as the variant above, but without setting defaults first.
     */
    public ConfigList setGetConfigListParams( IEngines sdmaEng) {

        setEngAlloc(sdmaEng);
        setConfigListParams();
        return getConfigList(sdmaEng);

    }
}
