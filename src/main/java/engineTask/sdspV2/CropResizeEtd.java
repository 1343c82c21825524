/*
 * Builds one DSPA command for a crop-resize driver. getConfiguration passes the nearest-mode flag
 * to the private step, which stores it as 0 or 1, adds a zero-filled 32-bit tensor at address 3072
 * as an extra input port, maps each driver memory name to an address and lets EtdEnginesConfig
 * produce the command and its configuration list; getFinalEtdConfigList then returns what was
 * added.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.EtdConfigSet;
import cfgModel.SizeConstrainEtdBox;

import controlResources.common.EngCapabilities;

import drivers.sdspV2.sdspa.CropResize3DDriver;

import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.etdmodel.boxes.CropResizeTdb;

import engineTask.sdspCommon.EtdEnginesConfig;

import java.util.LinkedHashMap;
import java.util.Map;

public class CropResizeEtd extends SizeConstrainEtdBox {

    public CropResizeEtd(CropResizeTdb tdb) {
        super(tdb);
    }

    @Override
    public EtdConfigSet getConfiguration() {
        getConfiguration_CropResize(getParamData(CropResizeTdb.modeNearest).getBoolean());
        return this.getFinalEtdConfigList();
    }

    private void getConfiguration_CropResize(boolean modeNearest) {

        // Port tensors
        this.setEtdName("CropResize");
        AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

        EtensorDescriptor input = (EtensorDescriptor) getPortData(CropResizeTdb.input0Port);
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData(CropResizeTdb.outputPort);

        // The shape is 1 by 40 ints of 32 bits, all zero, with a 1 by 1 exponent; it is fixed and
        // not derived from the input.
        Shape ShapeNco = Shape.of(1, 4 * 10);
        Shape ShapeNcoExp = Shape.of(1, 1);
        EtensorDescriptor nco = Etensor.getDescriptor(new Etensor(ShapeNco, new int[ShapeNco.getTotalSize()],
                32, ShapeNcoExp, new int[ShapeNcoExp.getTotalSize()], 32));
        // Must match the nco_inoutVec address put into memParams below, or the port and the driver
        // point at different addresses.
        nco.getMant().setBase(3072);

        this.setParamData("isModeNearest", modeNearest ? 1 : 0);
        this.setParamData("ncoMode", 0);
        this.setParamData("isSimulatorMode", 0);

        CropResize3DDriver driver = new CropResize3DDriver();

        this.setInPort("nco_inoutVec", nco);

        Map<String, Integer> memParams = new LinkedHashMap<>();
        // All four input vectors map to the same input mantissa address; LinkedHashMap keeps this
        // insertion order for the driver.
        memParams.put("inVec_A", addrManager.getAddr(input.getMant()));
        memParams.put("inVec_B", addrManager.getAddr(input.getMant()));
        memParams.put("inVec_C", addrManager.getAddr(input.getMant()));
        memParams.put("inVec_D", addrManager.getAddr(input.getMant()));
        memParams.put("nco_inoutVec", 3072);
        memParams.put("outPort", addrManager.getAddr(ofmap.getMant()));

        Command command = EtdEnginesConfig.Sdsp(this, memParams, driver);
        ConfigList cfgList = EtdEnginesConfig.SdspConfig(this, memParams, driver);
        command.add(cfgList);
        addNewCommand(command);
    }

}
