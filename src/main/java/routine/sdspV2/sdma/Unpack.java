package routine.sdspV2.sdma;

import cfgModel.ConfigList;

import controlResources.common.IEngines;
import controlResources.common.SdmaRegsE;

public class Unpack extends BasicModule
{

    /**
     * Bit positions in UNPACK_CFG. Bit 0 is never set here.
     */
    private final int CFG_BYPASS_POS  =0;
    private final int CFG_NUM_PACK_POS=1;
    private final int CFG_MODE_POS=3;

    private int   numPack;
    private int   packMode;

    private boolean decompressionFlag;

   public Unpack(SdmaConst.PackModesEnum mode, Integer NumberOfPack)
    {
        setNumPack(NumberOfPack);
        setMode(mode);
    }


  /**
   * @brief Set unpack ConfigList parameters
   */

  @Override
  public void setConfigListParams()
  {
        // numPack occupies bits 1 to 2, so values above 3 spill into the mode field. With numPack
        // 2 and mode ordinal 1: 4 + 8 = 12.
        addToCfgList(SdmaRegsE.UNPACK_CFG,(getNumPack() << (CFG_NUM_PACK_POS))+(getPackMode() << (CFG_MODE_POS)));



  }

    /**
     @brief         Set unpack config parameters and return config list for hardware engines
     @param sdmaEng sdma engine assigned to unpack module
     @return        config list for assigned sdma engine
     */

    public ConfigList setGetConfigListParams(IEngines sdmaEng) {
        setEngAlloc(sdmaEng);
        setConfigListParams();
        return getConfigList(sdmaEng);
    }


    private void setNumPack(int numPack) {
        this.numPack = numPack;
    }
    private int getNumPack() {
        return this.numPack;
    }

    public void setMode(SdmaConst.PackModesEnum mode) {
        // Stored as the enum ordinal, so reordering PackModesEnum changes the written value.
        packMode = mode.ordinal();
    }
    private int getPackMode() {
        return this.packMode;
    }



}
