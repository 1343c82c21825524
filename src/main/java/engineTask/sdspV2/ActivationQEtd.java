/*
 * Builds the command list for a quantized activation stage that runs through a lookup-table
 * driver. getConfiguration calls setLutQEtd. setLutQEtd first has setBases fill an ordered map of
 * port addresses and append SDMA copy and data-manipulation configs to the shared command field.
 * It then picks a driver from the nonlinear function name, writes the exponent and mode
 * parameters, and appends that driver's config. The finished command is registered under the name
 * LutAddQ, with the SDMA configs ahead of the driver config inside it.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;
import addrSpace.lynx.DfmPipeChannel;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import drivers.sdspV2.sdspa.AddLutQOnePathSumLutsDriver;
import drivers.sdspV2.sdspa.LutAddQDriver;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.lynx.ReluQTdb;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV2.sdma.AguCopy;
import routine.sdspV2.sdma.DataManip;

import utils.RoutineDriver;

public class ActivationQEtd extends EtdBox {
    /**
     * Shared by setBases and setLutQEtd: setBases appends SDMA configs here, and setLutQEtd then
     * appends the driver config and registers the whole command.
     */
    Command command = new Command();


    public ActivationQEtd(ReluQTdb reluQTdb) {
        super(reluQTdb);
    }

    @Override
    public EtdConfigSet getConfiguration() {
        setLutQEtd();
        return getFinalEtdConfigList();
    }

    private void setLutQEtd() {
        TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData(ReluQTdb.ifmapPort)).getMant();
        TensorDescriptor lutMant = ((EtensorDescriptor) getPortData(ReluQTdb.lutPort)).getMant();
        TensorDescriptor ofmapMant = ((EtensorDescriptor) getPortData(ReluQTdb.ofmapPort)).getMant();

        int padding = getParamData("padding").getInt();


        // Insertion-ordered, so port addresses reach RoutineAdapter.getConfig in the order
        // setBases and the LUT branch put them.
        Map<String, Integer> memParams = new LinkedHashMap<>();

        // Dim 2 of the ifmap mantissa is the channel dim. Its size decides how many ifmap ports
        // get real addresses and how many ofmap ports and SDMA engines setBases sets up.
        int numberOfInputCh = ifmapMant.getShape().getDimSizes(2);

        // Must run before the driver branch, because it fills memParams and puts the SDMA configs
        // into command first.
        setBases(ifmapMant, lutMant, ofmapMant, numberOfInputCh,padding, memParams);

        int inputExp = getParamData(ReluQTdb.convOutputExpParam).getInt();

        String nonLinFuncName = getParamData(ReluQTdb.nonLinearParam).getString();
        int activationOutExp = getParamData(ReluQTdb.activationOutExpParam).getInt();
        int activationInExp = getParamData(ReluQTdb.activationInExpParam).getInt();
        int ofmapExp = getParamData(ReluQTdb.ofmapExpParam).getInt();

        // Update lutMode
        int lutMode;
        // Relu copies activationOutExp into activationInExp so both exponents match in mode 0.
        // Prelu selects mode 1, and any other name, including an unknown one, falls to mode 2. A
        // null name throws from the String switch.
        switch (nonLinFuncName) {
            case "Relu": activationInExp = activationOutExp; lutMode = 0; break;
            case "Prelu": lutMode = 1; break;
            default: lutMode = 2; break;        // LUT
        }


        /** LutMode = 0, the parallel mode                 - use LutAddQDriver     */
        /** LutMode = 1, 2                                 - use AddLutQOnePathSumLutsDriver  */
        if (lutMode > 0){
            AddLutQOnePathSumLutsDriver driver = new AddLutQOnePathSumLutsDriver();
            // Pipe mode is 1 only when the ifmap sits in the PIPE bank, which matches setBases: in
            // that case it took the ifmap addresses from DFM pipe channels.
            if (ifmapMant.getMemBankName().equals(MemBankNames.PIPE)) {
                setParamData("pipeMode", 1);
            }
            else {
                setParamData("pipeMode", 0);
            }
            setParamData("withoutResidualMode",1);
            setParamData("lutMode", lutMode);
            setParamData("inputExp", inputExp);
            // Residual input is turned off through withoutResidualMode, so its exponent is fixed
            // to 0. The LutAddQDriver branch does not set it.
            setParamData("residualExp", 0);
            setParamData("activationInExp",activationInExp);
            setParamData("activationOutExp", activationOutExp);
            setParamData("ofmapExp", ofmapExp);

            // set 4 lut addresses
            int lutNofDim = lutMant.getShape().getDimSizes().size();
            // The four LUT ports point into the same LUT tensor at dim-0 offsets 0, 5, 10 and 15,
            // with every other dim left at 0. For example, a 2-D LUT gives offsets [5,0], [10,0]
            // and [15,0].
            List<Integer> lut1Offset = Calc.getConstList(lutNofDim,0); lut1Offset.set(0, 5);
            List<Integer> lut2Offset = Calc.getConstList(lutNofDim,0); lut2Offset.set(0, 10);
            List<Integer> lut3Offset = Calc.getConstList(lutNofDim,0); lut3Offset.set(0, 15);

            AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

            memParams.put("lut0Port", addrManagerSdspa.getAddr(lutMant));
            memParams.put("lut1Port", addrManagerSdspa.getAddr(lutMant, lut1Offset));
            memParams.put("lut2Port", addrManagerSdspa.getAddr(lutMant, lut2Offset));
            memParams.put("lut3Port", addrManagerSdspa.getAddr(lutMant, lut3Offset));
            // Appended after the SDMA configs that setBases already placed in command.
            command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));

        }

        /** LutMode = 0, the parallel mode                 - use LutAddQDriver     */
        else {
            LutAddQDriver driver = new LutAddQDriver();
            if (ifmapMant.getMemBankName().equals(MemBankNames.PIPE)) {
                setParamData("pipeMode", 1);
            }
            else {
                setParamData("pipeMode", 0);
            }
            setParamData("withoutResidualMode",1);
            setParamData("lutMode", lutMode);
            setParamData("inputExp", inputExp);
            setParamData("activationInExp",activationInExp);
            setParamData("activationOutExp", activationOutExp);
            setParamData("ofmapExp", ofmapExp);

            command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
        }


        setEtdName("LutAddQ");
        addNewCommand(command);
    }


    /**
     * Fills memParams with ifmap, LUT and ofmap port addresses for the DSPA engine, and appends
     * one SDMA copy group to command per used ofmap port. Ifmap ports are padded up to four names
     * and ofmap ports up to two, so the driver sees each port name.
     */
    private void setBases(TensorDescriptor ifmap, TensorDescriptor lut, TensorDescriptor ofmap,
                          int numberOfInCh, int padding, Map<String, Integer> memParams) {
        AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

        /**============================================================================================================*
         *                                                  Ifmap ports                                                 *
         *-------------------------------------------------------------------------------------------------------------*/
        int ifmapPortInd;
        for (ifmapPortInd = 0; ifmapPortInd < numberOfInCh; ifmapPortInd++) {
            int ifmapBase;
            // A PIPE ifmap is read through the DFM pipe channel of this port index. Otherwise the
            // address points at channel ifmapPortInd along dim 2.
            if (ifmap.getMemBankName().equals(MemBankNames.PIPE)) {
                DfmPipeChannel dfmRes = getPipeDfm(ifmapPortInd);
                ifmapBase = getDfmPipeChannel(dfmRes);
            }
            else {
                ifmapBase = addrManagerSdspa.getAddr(ifmap, new int[]{0, 0, ifmapPortInd});
            }
            memParams.put(RoutineDriver.getIfmapPortName(ifmapPortInd), ifmapBase);
        }

        // Set the notUsedIfmapsnk
        for (; ifmapPortInd < 4; ifmapPortInd++) {
            // Ports from numberOfInCh up to 3 reuse channel 0's address. With four or more
            // channels this loop does nothing.
            int ifmapBase = addrManagerSdspa.getAddr(ifmap, new int[]{0, 0, 0});
            memParams.put(RoutineDriver.getIfmapPortName(ifmapPortInd), ifmapBase);
        }

        /**============================================================================================================*
         *                                                  Lut port                                                    *
         *-------------------------------------------------------------------------------------------------------------*/
        memParams.put("lutPort", addrManagerSdspa.getAddr(lut));


        /**============================================================================================================*
         *                                                  Ofmap ports                                                 *
         *-------------------------------------------------------------------------------------------------------------*/
        int ofmapPortInd;
        // Snk dfm setBases
        for (ofmapPortInd = 0; ofmapPortInd < numberOfInCh / 2; ofmapPortInd++) {
            // There is one ofmap port per pair of input channels, each on engine numberOfInCh / 2
            // + port index. With 4 channels, ports 0 and 1 use engines 2 and 3; with 3 channels
            // only port 0 exists, on engine 1.
            IEngines sdmaEng = getEng(numberOfInCh / 2 + ofmapPortInd);
            // The engine's DFM sink address becomes the ofmap port address handed to the driver.
            int ofmapIBase = getDfmAddr(sdmaEng, EngCapabilities.CopyType.DFM_SNK);
            memParams.put(RoutineDriver.getOfmapPortName(ofmapPortInd), ofmapIBase);

            // Copy from DMEM to DFM
            TensorDescriptor ofmapSlice = ofmap.getSlice(2, ofmapPortInd, 1, 1);
            AguCopy dfmCpOfmap = new AguCopy(ofmapSlice, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
            Integer ofmapGlBase = getFlnMemOptInfoBase(ofmapSlice);
            dfmCpOfmap.setBaseGlobalRef(ofmapGlBase);
            dfmCpOfmap.SetAgu(ofmapSlice);
            command.add(dfmCpOfmap.setGetConfigListParamsAndDefaults(sdmaEng));

            // Copy from DFM To DMEM
            Tuple2<Integer, Integer> ofmapDfmBase = getDfmAddrHigLow(ofmapIBase);
            AguCopy src = new AguCopy(ofmapDfmBase.first,ofmapDfmBase.second,
                    ofmapSlice.getShape().getTotalSize(), SdmaModuls.AGU_SRC);
            command.add(src.setGetConfigListParamsDfm(sdmaEng));

            // DataManip
            DataManip dataManipSnk = new DataManip(ofmapSlice);
            // The mask clears the top padding bits: padding 8 gives 0x00FFFFFF, and padding 0
            // leaves all 32 bits set. Java uses only the low five bits of the shift count, so
            // padding 32 also gives 0xFFFFFFFF.
            dataManipSnk.setDataManipMask((0xFFFFFFFF) >>> padding);
            command.add(dataManipSnk.setGetConfigListParams(sdmaEng));
        }

        // Set the notUsedOfmapsnk
        for (; ofmapPortInd < 2; ofmapPortInd++) {
            // Remaining ofmap ports below 2 get the DFM sink address of engine numberOfInCh / 2,
            // with no copy commands. With 2 channels, port 1 shares engine 1 with port 0; with 1
            // channel, both ports use engine 0.
            IEngines sdmaEng = getEng(numberOfInCh / 2);
            int ofmapIBase = getDfmAddr(sdmaEng, EngCapabilities.CopyType.DFM_SNK);
            memParams.put(RoutineDriver.getOfmapPortName(ofmapPortInd), ofmapIBase);
        }

    }

}
