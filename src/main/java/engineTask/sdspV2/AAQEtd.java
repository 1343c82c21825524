/*
 * Configures a fused residual add plus LUT activation with quantization on the DSPA engine, built
 * from a ReluQResTdb. getConfiguration chooses add-then-LUT (AddLutQDriver) or LUT-then-add
 * (LutAddQDriver) from the "resBeforeReluFlag" parameter. Both paths read the four port mantissas
 * and call setBases, which fills a port-name-to-base map and appends SDMA copy configurations to
 * the shared command. Each path then writes mode and exponent parameters, appends the routine
 * configuration and registers the command. Because setBases runs first, the copy configurations
 * precede the routine configuration inside the command.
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

import drivers.sdspV2.sdspa.AddLutQDriver;
import drivers.sdspV2.sdspa.LutAddQDriver;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.lynx.ReluQResTdb;

import java.util.LinkedHashMap;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV2.sdma.AguCopy;
import routine.sdspV2.sdma.DataManip;

import utils.RoutineDriver;

public class AAQEtd extends EtdBox{

    /**
     * Shared by setBases and both calc methods; it is created once with the object and is not
     * reset inside these methods.
     */
    Command command = new Command();

    public AAQEtd(ReluQResTdb rqrTdb) {
        super(rqrTdb);
    }

    public EtdConfigSet getConfiguration() {
        // The two following ifs are complementary, so exactly one of the two routines is
        // configured on each call.
        boolean resBeforeActivationFlag = getParamData("resBeforeReluFlag").getBoolean();

        if (resBeforeActivationFlag) {
            calcAddLutQConfiguration();
        }

        if (!resBeforeActivationFlag)
        {
            calcLutAddQConfiguration();
        }

        return getFinalEtdConfigList();
    }

    private void calcAddLutQConfiguration() {

        TensorDescriptor ifmapMant   = ((EtensorDescriptor) getPortData(ReluQResTdb.ifmapPort)).getMant();
        TensorDescriptor residueMant = ((EtensorDescriptor) getPortData(ReluQResTdb.resPort)).getMant();
        TensorDescriptor lutMant     = ((EtensorDescriptor) getPortData(ReluQResTdb.lutPort)).getMant();
        TensorDescriptor ofmapMant   = ((EtensorDescriptor) getPortData(ReluQResTdb.ofmapPort)).getMant();
        int padding = getParamData("padding").getInt();

        AddLutQDriver driver = new AddLutQDriver();
        Map<String, Integer> memParams = new LinkedHashMap<String, Integer>();

        // Dimension 2 is the channel axis, the same index setBases slices with. Its size sets how
        // many ifmap ports get real bases and how many residue/ofmap pairs are set up.
        int numberOfInputCh = ifmapMant.getShape().getDimSizes(2);

        setBases(ifmapMant, residueMant, lutMant, ofmapMant, numberOfInputCh, padding, memParams);

        int inputExp = getParamData(ReluQResTdb.convOutputExpParam).getInt();
        int residualExp = getParamData("residualExp").getInt();
        int lutOutExp = getParamData(ReluQResTdb.activationOutExpParam).getInt();
        int ofmapExp = getParamData(ReluQResTdb.ofmapExpParam).getInt();
        String nonLinFuncName = getParamData(ReluQResTdb.nonLinearParam).getString();

        int lutMode;
        // "Relu" maps to 0, "Prelu" to 1 and any other name to 2; a null name makes the String
        // switch throw NullPointerException.
        switch (nonLinFuncName) {
            case "Relu":
                lutMode = 0;
                break;

            case "Prelu":
                lutMode = 1;
                break;

            default:
                lutMode = 2;
        }

        // Always 0 on this path because setBases wires residual ports whenever there is at least
        // one pair.
        setParamData("withoutResidualMode", 0);
        // pipeMode is 1 when the ifmap lives in the PIPE bank, which matches setBases taking ifmap
        // bases from pipe DFM channels in that case.
        if (ifmapMant.getMemBankName().equals(MemBankNames.PIPE) ) {//BUFFER/PIPE
            setParamData("pipeMode", 1);
        } else {
            setParamData("pipeMode", 0);
        }
        setParamData("lutMode", lutMode);
        setParamData("inputExp", inputExp);
        setParamData("residualExp", residualExp);
        // On this path the activation's input and output exponents are both set to the LUT output
        // exponent.
        setParamData("activationInExp", lutOutExp);
        setParamData("activationOutExp", lutOutExp);
        setParamData("ofmapExp", ofmapExp);

        // The parameters are written before getConfig reads getParamData, so the routine
        // configuration sees them.
        command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
        setEtdName("AddLutQ");
        addNewCommand(command);

    }

    private void calcLutAddQConfiguration() {
        TensorDescriptor ifmapMant   = ((EtensorDescriptor) getPortData(ReluQResTdb.ifmapPort)).getMant();
        TensorDescriptor residueMant = ((EtensorDescriptor) getPortData(ReluQResTdb.resPort)).getMant();
        TensorDescriptor lutMant     = ((EtensorDescriptor) getPortData(ReluQResTdb.lutPort)).getMant();
        TensorDescriptor ofmapMant   = ((EtensorDescriptor) getPortData(ReluQResTdb.ofmapPort)).getMant();
        int padding = getParamData("padding").getInt();

        LutAddQDriver driver = new LutAddQDriver();
        Map<String, Integer> memParams = new LinkedHashMap<String, Integer>();

        int numberOfInputCh = ifmapMant.getShape().getDimSizes(2);

        setBases(ifmapMant, residueMant, lutMant, ofmapMant, numberOfInputCh, padding, memParams);

        int inputExp = getParamData(ReluQResTdb.convOutputExpParam).getInt();
        String nonLinFuncName = getParamData(ReluQResTdb.nonLinearParam).getString();
        int lutMode;
        switch (nonLinFuncName) {
            case "Relu":
                lutMode = 0;
                break;

            case "Prelu":
                lutMode = 1;
                break;

            default:
                lutMode = 2;
        }
        // Unlike the add-first path, only these mode flags and inputExp are written here; the
        // residual, activation and ofmap exponent parameters keep whatever values the parameter
        // data already has.
        setParamData("withoutResidualMode", 0);
        if (ifmapMant.getMemBankName().equals(MemBankNames.PIPE) ) {//BUFFER/PIPE
            setParamData("pipeMode", 1);
        } else {
            setParamData("pipeMode", 0);
        }
        setParamData("lutMode", lutMode);
        setParamData("inputExp", inputExp);

        command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
        setEtdName("LutAddQ");
        addNewCommand(command);

    }

    /**
     * Fills memParams with base addresses for four ifmap ports, the LUT port and two
     * residual/ofmap port pairs. For each residue and ofmap channel it appends SDMA copy
     * configurations to the command.
     */
    private void setBases(TensorDescriptor ifmap, TensorDescriptor residue, TensorDescriptor lut, TensorDescriptor ofmap, int numberOfInCh, int padding, Map<String, Integer> memParams) {

        AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        int ifmapPortInd;

        // For each real channel, a PIPE ifmap takes its base from that channel's pipe DFM;
        // otherwise it takes the buffer address of element (0,0,channel).
        for (ifmapPortInd = 0; ifmapPortInd < numberOfInCh; ifmapPortInd++) { // ifmap

            int ifmapBase;
            if (ifmap.getMemBankName().equals(MemBankNames.PIPE)) { // pipe
                DfmPipeChannel dfmRes = getPipeDfm(ifmapPortInd);
                ifmapBase = getDfmPipeChannel(dfmRes);
            } else { // buffer
                ifmapBase = addrManagerSdspa.getAddr(ifmap, new int[]{0, 0, ifmapPortInd});
            }

            memParams.put(RoutineDriver.getIfmapPortName(ifmapPortInd), ifmapBase);

        }

        // Pads ifmap ports up to index 3 with the base of element (0,0,0); with 2 channels, ports
        // 2 and 3 get that base. With 4 or more channels this loop does nothing.
        while (ifmapPortInd < 4) { // empty Ifmap
            int ifmapBase = addrManagerSdspa.getAddr(ifmap, new int[]{0, 0, 0});
            memParams.put(RoutineDriver.getIfmapPortName(ifmapPortInd), ifmapBase);
            ifmapPortInd++;
        }

        int lutBase = addrManagerSdspa.getAddr(lut);
        memParams.put("lutPort", lutBase);


        // Residue and Ofmap of numberOfInCh/2:
        int resPortInd;
        // Integer division pairs channels: 4 channels gives 2 pairs, with residue on engines 0 and
        // 1 and ofmap on engines 2 and 3; 3 channels gives a single pair.
        for (resPortInd = 0; resPortInd < numberOfInCh / 2; resPortInd++){

            //Res:
            IEngines sdmaEngRes = getEng(resPortInd);
            int resIBase = getDfmAddr(sdmaEngRes, EngCapabilities.CopyType.DFM_SRC);
            memParams.put(RoutineDriver.getResidualPortName(resPortInd), resIBase);
            // A one-channel slice at index resPortInd; its global base is set before SetAgu so the
            // AGU is programmed from it.
            TensorDescriptor resSlice = residue.getSlice(2/*C*/, resPortInd, 1, 1);
            AguCopy dfmCpRes = new AguCopy(resSlice, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
            Integer resGlBase = getFlnMemOptInfoBase(resSlice);
            dfmCpRes.setBaseGlobalRef(resGlBase);
            dfmCpRes.SetAgu(resSlice);
            command.add(dfmCpRes.setGetConfigListParamsAndDefaults(sdmaEngRes));

            // A second copy on the same engine writes the slice's total element count into DFM at
            // the high/low split of resIBase, which is the address the routine reads.
            Tuple2<Integer, Integer> resDfmBase = getDfmAddrHigLow(resIBase);
            AguCopy resSnk = new AguCopy(resDfmBase.first, resDfmBase.second, resSlice.getShape().getTotalSize(), SdmaModuls.AGU_SNK);
            command.add(resSnk.setGetConfigListParamsDfm(sdmaEngRes));

            // Ofmap:
            IEngines sdmaEngOfmap = getEng(resPortInd + numberOfInCh / 2);
            // The ofmap engine index is offset by the pair count, so the ofmap engines never
            // coincide with the residue engines.
            int ofmapIBase = getDfmAddr(sdmaEngOfmap, EngCapabilities.CopyType.DFM_SNK);
            memParams.put(RoutineDriver.getOfmapPortName(resPortInd), ofmapIBase);
            TensorDescriptor ofmapSlice = ofmap.getSlice(2/*C*/, resPortInd, 1, 1);
            AguCopy dfmCpOfmap = new AguCopy(ofmapSlice, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
            Integer ofmapGlBase = getFlnMemOptInfoBase(ofmapSlice);
            dfmCpOfmap.setBaseGlobalRef(ofmapGlBase);
            dfmCpOfmap.SetAgu(ofmapSlice);
            command.add(dfmCpOfmap.setGetConfigListParamsAndDefaults(sdmaEngOfmap));

            Tuple2<Integer, Integer> ofmapDfmBase = getDfmAddrHigLow(ofmapIBase);
            // Reverse direction from the residue: this copy reads the routine's output from DFM,
            // and dfmCpOfmap writes it to the ofmap slice.
            AguCopy src = new AguCopy(ofmapDfmBase.first, ofmapDfmBase.second, ofmapSlice.getShape().getTotalSize(), SdmaModuls.AGU_SRC);
            command.add(src.setGetConfigListParamsDfm(sdmaEngOfmap));

            DataManip dataManipSnk = new DataManip(ofmapSlice);
            // Clears the top padding bits of each word: padding 4 gives (0xFFFFFFF0)>>>4 =
            // 0x0FFFFFFF, and padding 0 keeps all bits.
            dataManipSnk.setDataManipMask(-1<<padding>>>padding);
            command.add(dataManipSnk.setGetConfigListParams(sdmaEngOfmap));
        }

        // unused residue and ofmap ports get a zero base
        while (resPortInd < 2) {
            // With 2 or 3 channels only port 1 is filled here, with 0 or 1 channel both ports are,
            // and with 4 or more none are.
            int notInUseVal = 0;
            memParams.put(RoutineDriver.getResidualPortName(resPortInd), notInUseVal);
            memParams.put(RoutineDriver.getOfmapPortName(resPortInd), notInUseVal);
            resPortInd++;
        }

    }
}
