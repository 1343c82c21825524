/*
 * Builds depthwise convolution commands that pair an sdspc convolution with an sdspa partial-sum
 * stage. getConfiguration chooses the driver from the ifmap bit width and the kernel size. It
 * fills the port address map through setBases and stores the driver's config list. It then calls
 * calcPsumConfiguration, which reads the stored lists together with the per-execution port count
 * and deltaQInfo offsets. These fields are indexed in step, so they must be filled before the psum
 * stage runs.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;
import addrSpace.lynx.PsumEngine;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;

import drivers.sdspV2.sdspc.ConvDW3x3_4x4bDriver;
import drivers.sdspV2.sdspc.ConvDW3x3_8x8bDriver;
import drivers.sdspV2.sdspc.ConvDW5x5_4x4bDriver;
import drivers.sdspV2.sdspc.ConvDW5x5_8x8bDriver;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.ConvPsumTdb;
import dsp.etdmodel.boxes.lynx.ConvDwFsumOutTdb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV2.psum.Psum;

import utils.RoutineDriver;

/**
 * Compute conv2D depthWise configurations (sdspc conv - sdspa psum).
 * This class concatenates all the sdspc and sdspa commands to a single configurations
 */
public class ConvDwEtd extends EtdBox {
    /**
     * One entry per convolution execution; its size also sets how many parts the ofmap and bias
     * are split into.
     */
    private final List<ConfigList> convDWCmdList = new ArrayList<>();
    /**
     * Set to 4 on the 8b path and 8 otherwise; it tells setBases how many ofmap ports get their
     * own psum address, and it is passed to every Psum.
     */
    private int numOfConvOutPortsPerExec;
    /**
     * Offset into deltaQInfo for each convolution execution, indexed in parallel with
     * convDWCmdList; every entry added here is 0.
     */
    private final List<Integer> deltaQInfoOffset = new ArrayList<>();

    public ConvDwEtd(ConvDwFsumOutTdb convDwFsumOutTdb) {
        super(convDwFsumOutTdb);
    }

    /**
     * Calculate the etd configuration for the depthWise convolution operation
     * @return etdConfigSet obj that contain a configuration commands and memory info
     */
    public EtdConfigSet getConfiguration() {

        // get ports tensors
        TensorDescriptor coeffMant = ((EtensorDescriptor) getPortData("coeff")).getMant();
        TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData("ifmap")).getMant();
        int kernelSize = getParamData("kernelSize").getInt();
        // Only 8 selects the 8b path; any other bit width falls through to the 4b drivers.
        int nofBits = ifmapMant.bits;

        // The assert only runs with assertions enabled; otherwise any kernel size other than 3
        // selects the 5x5 driver.
        assert((kernelSize == 3) || (kernelSize == 5)) : "ConvDW supports 3x3 and 5x5 modes";

        Map<String, Integer> memParams = new LinkedHashMap<>();

        int[] coeffOffsetTable = new int[8];
        if (nofBits == 8) {
            // Calculate offsets between coeff ports in 8b modes
            int offset = 0;
            // Coefficient ports are 8 apart in 8b mode: 0, 8, 16, up to 56.
            for (int coefPortIndex = 0; coefPortIndex < coeffOffsetTable.length; coefPortIndex++) {
                coeffOffsetTable[coefPortIndex] = offset;
                offset += 8;
            }
            numOfConvOutPortsPerExec = 4;
            deltaQInfoOffset.add(0);
            // The address map must be complete before the driver config is built, because
            // getConfig reads it.
            setBases(ifmapMant, coeffMant, numOfConvOutPortsPerExec, coeffOffsetTable, memParams);

            if (kernelSize == 3) {
                setEtdName("ConvDW3x3k_8x8b");
                ConvDW3x3_8x8bDriver driver = new ConvDW3x3_8x8bDriver();
                convDWCmdList.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
            } else {
                setEtdName("ConvDW5x5k_8x8b");
                ConvDW5x5_8x8bDriver driver = new ConvDW5x5_8x8bDriver();
                convDWCmdList.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
            }
        } else {  //nofBits == 4
            // Calculate padding between coeff ports in 4b modes
            int offset = 0;
            // Coefficient ports are 16 apart in 4b mode: 0, 16, 32, up to 112.
            for (int coefPortIndex = 0; coefPortIndex < coeffOffsetTable.length; coefPortIndex++) {
                coeffOffsetTable[coefPortIndex] = offset;
                offset += 16;
            }
            numOfConvOutPortsPerExec = 8;
            deltaQInfoOffset.add(0);
            setBases(ifmapMant, coeffMant, numOfConvOutPortsPerExec, coeffOffsetTable, memParams);

            if (kernelSize == 3) {
                setEtdName("ConvDW3x3k_4x4b");
                ConvDW3x3_4x4bDriver driver = new ConvDW3x3_4x4bDriver();
                convDWCmdList.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
            } else {
                setEtdName("ConvDW5x5k_4x4b");
                ConvDW5x5_4x4bDriver driver = new ConvDW5x5_4x4bDriver();
                convDWCmdList.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
            }
        }
        // Runs last, because it consumes the convolution list built above.
        calcPsumConfiguration();
        return getFinalEtdConfigList();
    }

    /**
     * Calculate all the psum configuration commands
     */
    public void calcPsumConfiguration() {
        EtensorDescriptor deltaQInfo = (EtensorDescriptor) getPortData("deltaQInfo");
        EtensorDescriptor bias = (EtensorDescriptor) getPortData("bias");
        EtensorDescriptor psum = (EtensorDescriptor) getPortData("psum");
        int psumModeOp = 0;
        boolean RMWen = false;
        TensorDescriptor ofmapMant = ((EtensorDescriptor) getPortData("ofmap")).getMant();
        // One convolution config is added per getConfiguration call, so the ofmap and bias are
        // split into that many parts along dimension 2.
        int numOfConvOp = convDWCmdList.size();
        boolean storToLeftorRight = false;
        List<TensorDescriptor> ofmapList = ofmapMant.split(2, numOfConvOp);
        List<TensorDescriptor> biasList = new ArrayList<>();
        // With no bias port, the list holds a single null so that index 0 passes null to Psum.
        if (bias != null)
            biasList = bias.getMant().split(2, numOfConvOp);
        else
            biasList.add(null);
        int preScale = getParamData(ConvPsumTdb.backOffOptim).getInt();

        // Each command holds convolution config i followed by its psum config, so a convolution
        // and its accumulation are issued together.
        for (int i = 0; i < numOfConvOp; i++) {
            Command command = new Command();
            command.add(convDWCmdList.get(i));
            // Left/right storing, read-modify-write and psum mode are fixed off or zero here; i is
            // passed as the execution index.
            Psum psumCfg = new Psum(this, deltaQInfo, biasList.get(i), psum, ofmapList.get(i), numOfConvOutPortsPerExec, storToLeftorRight,
                    RMWen, psumModeOp, deltaQInfoOffset.get(i), i, preScale);
            command.add(psumCfg.getConfigList());
            addNewCommand(command);
        }
    }

    /**
     * Calculate all the memory ports Bases for the convolution operation
     *
     * @param ifmap               the ifmap EtensorDescriptor (input tensor)
     * @param coeff               the kernel EtensorDescriptor (kernel weights tensor)
     * @param numberOfOutPorts    the number of active output ports
     * @param coeffOffset         the offset between the coeff ports
     * @param memParams           the Map to hold the return values
     */
    private void setBases(TensorDescriptor ifmap, TensorDescriptor coeff, int numberOfOutPorts, int[] coeffOffset,
                                         Map<String, Integer> memParams) {
        AddrSpaceApi addrManagerSdspc = new AddrSpaceApi(EngCapabilities.EngineType.DSPC);
        AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

        // calculate ifmap Base
        int ifmapBase = addrManagerSdspc.getAddr(ifmap);
        // The ifmap base comes from the DSPC address space, while the coefficient bases below come
        // from DSPA.
        memParams.put("ifmap", ifmapBase);

        // coeff ports - coeffBase[0] + coeffOffset[]
        for (int coeffPortInd = 0; coeffPortInd < 8; coeffPortInd++) {
            // Each port's base is the coefficient origin {0,0,0,0} plus its table offset, e.g. 8b
            // port 3 gets origin + 24.
            int coeffBaseI = addrManagerSdspa.getAddr(coeff, new int[]{0, 0, 0, 0}) + coeffOffset[coeffPortInd];
            memParams.put(RoutineDriver.getCoeffPortName(coeffPortInd), coeffBaseI);
        }

        // output ports; unused ports are mapped to port 0
        int ofmapPortInd;
        // The first numberOfOutPorts ofmap ports each get their own psum engine port address.
        for (ofmapPortInd = 0; ofmapPortInd < numberOfOutPorts; ofmapPortInd++) {
            int ofmapIBase = PsumEngine.getPsumEngPortAddr(ofmapPortInd);
            memParams.put(RoutineDriver.getOfmapPortName(ofmapPortInd), ofmapIBase);
        }
        // The remaining ports up to 8 reuse port 0's address, so the map always has eight ofmap
        // entries; in 8b mode ports 4 to 7 share port 0.
        for (; ofmapPortInd < 8; ofmapPortInd++) {
            int ofmapIBase = PsumEngine.getPsumEngPortAddr(0);
            memParams.put(RoutineDriver.getOfmapPortName(ofmapPortInd), ofmapIBase);
        }
    }

}
