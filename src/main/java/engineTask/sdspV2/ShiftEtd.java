/*
 * Configures one shift routine on the DSPA engine. It resolves the input, shift and output port
 * tensors to DSPA addresses, passes the extraShift parameter through, and records a single command
 * built with the Shift1Path driver.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;

import drivers.sdspV2.sdspa.Shift1PathDriver;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.boxes.ShiftTdb;

import java.util.LinkedHashMap;
import java.util.Map;

import routine.acml.RoutineAdapter;

public class ShiftEtd extends EtdBox<ShiftTdb> {

    public ShiftEtd(ShiftTdb tdb) {
        super(tdb);
    }

    @Override
    public EtdConfigSet getConfiguration() {

        calcShift2PathConfiguration();

        return getFinalEtdConfigList();
    }


    private void calcShift2PathConfiguration(){
        EtensorDescriptor ifmap = getPortData(ShiftTdb.inPort);
        EtensorDescriptor shift = getPortData(ShiftTdb.shiftPort);
        EtensorDescriptor ofmap = getPortData(ShiftTdb.outPort);
        int extraShift = getParamData("extraShift").getInt();

        AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

        //set name
        setEtdName("Shift");

        Command command = new Command();
        Shift1PathDriver driver = new Shift1PathDriver();
        Map<String, Integer> memParams = new LinkedHashMap<>();
        // Each address is taken at the tensor's origin index {0,0,0}.
        memParams.put("in",    addrManager.getAddr(ifmap.getMant(), new int[]{0,0,0}));
        memParams.put("out",   addrManager.getAddr(ofmap.getMant(), new int[]{0,0,0}));
        memParams.put("shift", addrManager.getAddr(shift.getMant(), new int[]{0,0,0}));
        // extraShift is written back as a plain int before the whole parameter map is handed to
        // the routine config.
        setParamData("extraShift", extraShift);
        command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
        addNewCommand(command);

    }

}
