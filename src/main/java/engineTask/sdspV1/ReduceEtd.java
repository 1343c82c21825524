/*
 * Configures an L2-norm reduction on the DSPA engine. One input tensor is read in by a DMA source
 * engine and reduced by the L2Norm16In16OutDriver routine, which uses a lookup table held in DSPA
 * memory. The result is written out by a DMA sink engine, and the routine plus both copies go into
 * one Command before the final set is returned.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdConfigSet;
import cfgModel.SizeConstrainEtdBox;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import drivers.sdspV1.sdspa.L2Norm16In16OutDriver;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.boxes.ReduceTdb;

import java.util.LinkedHashMap;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV1.sdma.AguCopy;

public class ReduceEtd extends SizeConstrainEtdBox {

    public ReduceEtd(ReduceTdb reduceTdb) {
        super(reduceTdb, 1);
    }

    @Override
    public EtdConfigSet getConfiguration() {
        setEtdName("ReduceTdb");

        //IO
        EtensorDescriptor ifmap = (EtensorDescriptor) getPortData(getInPortName(0));
        EtensorDescriptor lut = (EtensorDescriptor) getPortData("lut");
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData(getOutPortName());
        // Parameters are copied under the names the driver reads, and must be set before getConfig
        // reads getParamData.
        setParamData("sil", getParamData("nofVectorsSum").getInt());
        setParamData("lutExpOut", getParamData("expNF").getInt());

        //routine
        L2Norm16In16OutDriver driver = new L2Norm16In16OutDriver();

        //memParams
        AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        Map<String, Integer> memParams = new LinkedHashMap<>();
        // The LUT is addressed directly in DSPA space, so no DMA copy is set up for it.
        memParams.put("lut", addrManagerSdspa.getAddr(lut.getMant()));

        // Engine 1 reads the input and engine 0 writes the output; their DFM buffers become the
        // driver's input0 and output0 addresses.
        IEngines sdmaEngInput = getEng(1);
        IEngines sdmaEngOutput = getEng(0);

        Command command = new Command();
        memParams.put("input0", getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
        memParams.put("output0", getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK));
        command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));

        // Both copies run on the engines whose buffer addresses were given to the driver above.
        command.add(AguCopy.getAguCopyCfg(ifmap.getMant(), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC,
                sdmaEngInput, true, false));
        command.add(AguCopy.getAguCopyCfg(ofmap.getMant(), SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK,
                sdmaEngOutput, true, false));

        //join
        addNewCommand(command);

        return getFinalEtdConfigList();
    }
}
