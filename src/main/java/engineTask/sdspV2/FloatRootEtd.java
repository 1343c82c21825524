/*
 * Builds the hardware configuration for a task with two inputs and a four-part lookup table,
 * producing one command that holds optional DFM copies followed by a driver configuration.
 * getConfiguration first resolves DSPA addresses for the ports. When data sits in L2, it swaps in
 * DFM addresses and adds copy commands. It then records the bank choices and exponent values as
 * parameters and passes ports, parameters and addresses to RoutineAdapter.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdConfigSet;
import cfgModel.SizeConstrainEtdBox;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;

import drivers.sdspV2.sdspa.FloatRootDriver;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.TightAndSqrtTdb;

import engineTask.sdspV2.services.EtdEnginesConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import routine.acml.RoutineAdapter;

public class FloatRootEtd extends SizeConstrainEtdBox {

    public FloatRootEtd(TightAndSqrtTdb tdb) {
        super(tdb);
        // The override below ignores its argument and always sets two fixed input names and one
        // output name, so calling it here fills the port name lists before any getter reads them.
        setInputsAndOutpusNames(2);
    }

    @Override
    protected void setInputsAndOutpusNames(int nofInputs) {
        inPortNames = List.of("input0", "input1");
        outPortNames = List.of("output");
    }

    @Override
    public EtdConfigSet getConfiguration() {
        setEtdName("TightAndSqrtTdb");
        EtensorDescriptor ifmap0 = (EtensorDescriptor) getPortData(getInPortName(0));
        EtensorDescriptor ifmap1 = (EtensorDescriptor) getPortData(getInPortName(1));
        EtensorDescriptor lut = (EtensorDescriptor) getPortData("lut");
        EtensorDescriptor outMant = (EtensorDescriptor) getPortData("outMant");

        // The lut port is cut along dimension 2 into four five-wide slices starting at 0, 5, 10
        // and 15, covering entries 0 to 19.
        EtensorDescriptor lut0 = lut.getSlice(2, 0, 1, 5);
        EtensorDescriptor lut1 = lut.getSlice(2, 5, 1, 5);
        EtensorDescriptor lut2 = lut.getSlice(2, 10, 1, 5);
        EtensorDescriptor lut3 = lut.getSlice(2, 15, 1, 5);

        FloatRootDriver driver = new FloatRootDriver();

        AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        Map<String, Integer> memParams = new LinkedHashMap<>();

        IEngines sdmaEngInput0 = getEng(0);
        IEngines sdmaEngInput1 = getEng(1);
        IEngines sdmaEngOutput = getEng(2);
        Command command = new Command();
        // set address manager for port data
        int ifmapBase0 = addrManagerSdspa.getAddr(ifmap0.getMant());
        int ifmapBase1 = addrManagerSdspa.getAddr(ifmap1.getMant());
        int ofmapBase1 = addrManagerSdspa.getAddr(outMant.getMant());
        // Only input0's bank is tested, so both inputs switch to DFM together and input1 is
        // handled as if it sits in the same bank.
        if (ifmap0.getMant().memBankName == MemBankNames.L2) {
            ifmapBase0 = getDfmAddr(sdmaEngInput0, EngCapabilities.CopyType.DFM_SRC);
            ifmapBase1 = getDfmAddr(sdmaEngInput1, EngCapabilities.CopyType.DFM_SRC);
            command.add(EtdEnginesConfig.GetDfmInCommand(this, sdmaEngInput0, ifmap0.getMant()));
            command.add(EtdEnginesConfig.GetDfmInCommand(this, sdmaEngInput1, ifmap1.getMant()));
        }
        if (outMant.getMant().memBankName == MemBankNames.L2) {
            ofmapBase1 = getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK);
            command.add(EtdEnginesConfig.GetDfmOutCommand(this, sdmaEngOutput, outMant.getMant()));
        }

        memParams.put("input0", ifmapBase0);
        memParams.put("input1", ifmapBase1);
        memParams.put("outMant", ofmapBase1);
        memParams.put("lut0Port", addrManagerSdspa.getAddr(lut0.getMant()));
        memParams.put("lut1Port", addrManagerSdspa.getAddr(lut1.getMant()));
        memParams.put("lut2Port", addrManagerSdspa.getAddr(lut2.getMant()));
        memParams.put("lut3Port", addrManagerSdspa.getAddr(lut3.getMant()));

        // The same bank tests are stored as 0/1 flags, so the driver configuration sees whether
        // DFM windows replaced the direct addresses.
        setParamData("isDfmInput", ifmap0.getMant().memBankName == MemBankNames.L2 ? 1 : 0);
        setParamData("isDfmOutput", outMant.getMant().memBankName == MemBankNames.L2 ? 1 : 0);

        // The exponent values are copied under the names the driver reads; this has to happen
        // before getConfig, which takes the parameter data as it stands.
        setParamData("nluOutExp", getParamData("expNF"));
        setParamData("expOut", getParamData("expS"));

        command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
        addNewCommand(command);
        return getFinalEtdConfigList();
    }
}
