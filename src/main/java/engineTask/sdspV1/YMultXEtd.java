/*
 * Configures a YMultX task. It takes the X mantissa, X exponent and Y input addresses from the
 * DSPA address space and the DFM sink address for the output. It records derived parameters on the
 * box (an unsigned-output flag, a relu high threshold and whether channels sit in the simd
 * dimension), then passes ports, parameters and addresses to a YMultXDriver via RoutineAdapter.
 * Because getConfig reads getParamData, those parameters must be set first. An AGU sink copy from
 * DFM to the output, built on a copy of the output descriptor, follows in the same command.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import drivers.sdspV1.sdspa.YMultXDriver;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.boxes.YMultXTdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV1.sdma.AguCopy;

/*
 * YmultX Tdb-to-routine wrapper.
 */
public class YMultXEtd extends EtdBox {

    public YMultXEtd(YMultXTdb tdb) {
        super(tdb);
    }

    @Override
    public EtdConfigSet getConfiguration() {
        setEtdName("YMultX");

        // Get the ports data in terms of EtensorDescriptor
        EtensorDescriptor ifmapX = (EtensorDescriptor) getPortData(YMultXTdb.inputXPort);
        EtensorDescriptor ifmapY = (EtensorDescriptor) getPortData(YMultXTdb.inputYPort);
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData(YMultXTdb.outputPort);

        YMultXDriver driver = new YMultXDriver();

        IEngines sdmaEngOutput = getEng(0);
        AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        int ifmapXBase = addrManagerSdspa.getAddr(ifmapX.getMant());
        int ifmapXExpBase = addrManagerSdspa.getAddr(ifmapX.getExp());
        int ifmapYBase = addrManagerSdspa.getAddr(ifmapY.getMant());
        // The driver writes to the DFM sink of engine 0, and the AGU copy below moves the data
        // from there to the output tensor.
        int ofmapBase = getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK);
        Command command = new Command();

        // Set parameters
        Map<String, Integer> memParams = new LinkedHashMap<>();
        // A LinkedHashMap keeps the entries in insertion order: inputY, inputX, ifmapXExpPort,
        // output.
        memParams.put("inputY", ifmapYBase);
        memParams.put("inputX", ifmapXBase);
        memParams.put("ifmapXExpPort", ifmapXExpBase);
        memParams.put("output", ofmapBase);
        boolean outputUnsigned = ofmap.getMant().getUnsigned();
        // Stored as 1 or 0 rather than a boolean.
        setParamData("outputUnsigned", outputUnsigned ? 1 : 0);
        // relu threshold is 0 for signed ofmap and the 16 bit maximum for unsigned ofmap
        int reluThHigh = outputUnsigned ? (1<<15)-1 : 0;
        setParamData("reluThHigh", reluThHigh);

        int chIdx = getParamData(YMultXTdb.chIdxParam).getInt();
        int simdIdx = getParamData(YMultXTdb.simdIdxParam).getInt();
        // Equal indices set the flag. For example, chIdx 0 and simdIdx 0 give channelsInSimd = 1,
        // while chIdx 1 and simdIdx 0 give 0.
        if (chIdx == simdIdx){
            // channels lie in the simd dimension
            setParamData("channelsInSimd", 1);
        } else {
            setParamData("channelsInSimd", 0);
        }
        // Set the parameters in the command
        command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));

        //----- SDMA
        // Flip the output dimensions when the channel dim is the second one
        EtensorDescriptor ofmapFlip = new EtensorDescriptor(ofmap);
        // The permutation [1, 0] swaps dimensions 0 and 1. For any chIdx other than 1, the copy
        // keeps the output's dimension order unchanged.
        if (chIdx == 1){
            ofmapFlip.permute(new ArrayList<>(Arrays.asList(1, 0)));
        }
        // AGU copy, dfm --> ddr
        command.add(AguCopy.getAguCopyCfg(ofmapFlip.getMant(), SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK, sdmaEngOutput, true,false));

        // The command holds the driver configuration first and the AGU copy second.
        addNewCommand(command);
        return getFinalEtdConfigList();
    }
}
