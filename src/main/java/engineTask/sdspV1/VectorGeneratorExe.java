package engineTask.sdspV1;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.EtdBox;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import drivers.sdspV1.sdspa.VectorGeneratorDriver;

import dsp.common.TensorDescriptor;

import java.util.LinkedHashMap;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV1.sdma.AguCopy;
import routine.sdspV1.sdma.Wem;

/**
 * Static helper that, as a side effect, writes paramToDup, ifmapModeType and loopSize into the
 * caller's etd param data.
 */
public class VectorGeneratorExe {

    /**
     * Builds the command that generates a vector of a duplicated parameter into the given port.
     * @param paramToDup value to duplicate
     * @param etd the etd box the command is built for
     * @param port the output port
     * @param valuesToMask number of leading simd values that are written; the rest are masked
     * @return the built command
     */
    public static Command exec(int paramToDup, EtdBox etd, TensorDescriptor port, int valuesToMask) {

        VectorGeneratorDriver driver = new VectorGeneratorDriver();
        Map<String, Integer> memParams = new LinkedHashMap<>();
        Command command = new Command();
        int ifmapModeTypeForRoutine;
        ConfigList cfgList = new ConfigList(EngCapabilities.EngineType.CONTROL);
        IEngines sdmaEng = EtdBox.getEng(0);
        Integer dfmAddr = etd.getDfmAddr(sdmaEng, EngCapabilities.CopyType.DFM_SNK);

        memParams.put("output", dfmAddr);

        // Mode 1 is passed through unchanged, and every other mode is sent to the routine as 3.
        if (port.getModeType() == 1) {
            ifmapModeTypeForRoutine = 1;
        } else {
            ifmapModeTypeForRoutine = 3;
        }

        command.add(cfgList);

        // These must be set before getConfig reads etd.getParamData() below.
        etd.setParamData("paramToDup", paramToDup);
        etd.setParamData("ifmapModeType", ifmapModeTypeForRoutine);
        etd.setParamData("loopSize", port.getShape().getTotalSize());

        command.add(RoutineAdapter.getConfig(driver, etd.getPortData(), etd.getParamData(), memParams));

        // config sdma-to_file, configuration 4
        AguCopy dfmCfg = new AguCopy(port, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
        dfmCfg.SetAgu(port, false);
        command.add(dfmCfg.setGetConfigListParamsAndDefaults(sdmaEng));

        // configuration 4.1 - If needed mask the last values of the last word in the port
        int mask = 0;
        // A set bit masks the value at an index >= valuesToMask. For example, with simd 4 and
        // valuesToMask 3, mode 1 gives 0xC0 and other modes give 0x8. valuesToMask >= simd gives
        // 0. In mode 1 the mask fits an int only up to simd 16, and in other modes only up to 32.
        if (port.getModeType() == 1) {
            // two mask bits per value
            for (int i = 0; i < port.getSimd(); i++) {
                if (i >= valuesToMask) {
                    mask |= (1 << (2 * i));
                    mask |= (1 << (2 * i + 1));
                }
            }
        } else {
            for (int i = 0; i < port.getSimd(); i++) {
                if (i >= valuesToMask) {
                    mask |= (1 << i);
                }
            }
        }

        Wem wemSdmaCfg = new Wem(mask);
        command.add(wemSdmaCfg.setGetConfigListParams(sdmaEng));

        return command;
    }
}
