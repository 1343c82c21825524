/*
 * Builds the engine command list for one convolution box by choosing a conv routine driver from
 * the coefficient tensor's mantissa shape and pairing each conv command with a partial-sum
 * command. getConfiguration is the entry point: it calls one calc*Configuration method, then
 * calcPsumConfiguration, then returns the accumulated list. Each calc method fills the shared
 * fields convCmdList and deltaQInfoOffset with one entry per conv command and sets the port
 * counts, so it must run before calcPsumConfiguration reads them. setBases builds the memory base
 * map for the ifmap, coeff and ofmap ports that each driver configuration needs.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;
import addrSpace.lynx.PsumEngine;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;

import drivers.sdspV2.sdspc.Conv1x1k_4x4b_2x8cDriver;
import drivers.sdspV2.sdspc.Conv1x1k_8x8b_1x8cDriver;
import drivers.sdspV2.sdspc.Conv1x1k_8x8b_2x4cDriver;
import drivers.sdspV2.sdspc.Conv2x2k_8x8b_1x1c_2pDriver;
import drivers.sdspV2.sdspc.Conv2x2k_8x8b_1x2cDriver;
import drivers.sdspV2.sdspc.Conv3x3k_8x8b_1x1cDriver;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.ConvPsumTdb;
import dsp.etdmodel.boxes.lynx.ConvFsumOutTdb;
import dsp.etdmodel.boxes.lynx.ConvPsumInFsumOutTdb;
import dsp.etdmodel.boxes.lynx.ConvPsumOutTdb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV2.psum.Psum;

import utils.RoutineDriver;

public class ConvEtd extends EtdBox {
    /**
     * Conv command lists in execution order; its size is the number of conv ops that
     * calcPsumConfiguration pairs with psum commands.
     */
    private final List<ConfigList> convCmdList = new ArrayList<>();
    /**
     * Output ports each conv command writes per execution: 4, 8, 2 or 1 depending on the mode. It
     * is reused as the ofmap port count in setBases and passed to every Psum.
     */
    private int numOfConvOutPortsPerExec;
    private int numOfConvInPortsPerExec;
    /**
     * Parallel to convCmdList: entry i is the deltaQInfo offset handed to the Psum for conv op i,
     * so each calc method adds exactly one value per conv command it appends.
     */
    private final List<Integer> deltaQInfoOffset = new ArrayList<>();

    /**
     * The four constructors accept different box types and only hand the box to EtdBox, so port
     * and parameter data come from whichever box was given.
     */
    public ConvEtd(ConvPsumTdb convPsumTdb) {
        super(convPsumTdb);
    }

    public ConvEtd(ConvPsumInFsumOutTdb convPsumInFsumOutTdb) {
        super(convPsumInFsumOutTdb);
    }

    public ConvEtd(ConvFsumOutTdb convFsumOutTdb) {
        super(convFsumOutTdb);
    }

    public ConvEtd(ConvPsumOutTdb convPsumOutTdb) {
        super(convPsumOutTdb);
    }

    /**
     * Reads the coeff and ifmap mantissas, dispatches on the exact coeff shape, then appends the
     * psum stage. The result is built from commands added through addNewCommand in
     * calcPsumConfiguration.
     */
    public EtdConfigSet getConfiguration() {
        TensorDescriptor coeffMant = ((EtensorDescriptor) getPortData("coeff")).getMant();
        TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData("ifmap")).getMant();
        // Shapes in this first group are not handled here and fall to the assertion in the else
        // branch. All other shapes go to the shape-by-shape dispatch below.
        if (!coeffMant.getShape().isEqual(Shape.of(1, 1, 4, 16)) &&
                !coeffMant.getShape().isEqual(Shape.of(1, 1, 3, 16)) &&
                !coeffMant.getShape().isEqual(Shape.of(1, 1, 2, 16)) &&
                !coeffMant.getShape().isEqual(Shape.of(1, 1, 4, 1)) &&
                !coeffMant.getShape().isEqual(Shape.of(1, 1, 1, 16))) {
            // A coeff shape of (1,1,2,32) and a shape of (1,1,1,32) both use the same 2x4c driver.
            // They differ only in their coefficient offsets and in the singleIfmapPort flag.
            if (coeffMant.getShape().isEqual(Shape.of(1, 1, 2, 32))) {
                calcConv1x1x2x4Configuration();
            } else if (coeffMant.getShape().isEqual(Shape.of(1, 1, 1, 32))) {
                calcConv1x1x1x4Configuration();
            } else if (coeffMant.getShape().isEqual(Shape.of(1, 1, 1, 8))) {
                assert false : "unsupported LYNX conv etd mode need to add routine driver for this mode";
            }
            else if (coeffMant.getShape().isEqual(Shape.of(2, 2, 1, 32))) {
                // A 2x2 kernel picks the two-path routine only when ifmap dimension 2 has size 4;
                // any other size uses the single-path 1x2c driver.
                if (ifmapMant.getDimSize(2) == 4) {
                    calcConv2x2k_8x8b_1x1c_2PathConfiguration();
                } else {
                    calcConv2x2k_8x8b_1x4cConfiguration();
                }
            } else if (coeffMant.getShape().isEqual(Shape.of(3, 3, 1, 8))) {
                assert false : "unsupported LYNX conv etd mode need to add routine driver for this mode";
            } else if (coeffMant.getShape().isEqual(Shape.of(5, 1, 1, 8))) {
                assert false : "unsupported LYNX conv etd mode need to add routine driver for this mode";
            } else if (coeffMant.getShape().isEqual(Shape.of(1, 5, 1, 8))) {
                assert false : "unsupported LYNX conv etd mode need to add routine driver for this mode";
            } else if (coeffMant.getShape().isEqual(Shape.of(7, 1, 1, 8))) {
                assert false : "unsupported LYNX conv etd mode need to add routine driver for this mode";
            } else if (coeffMant.getShape().isEqual(Shape.of(1, 7, 1, 8))) {
                assert false : "unsupported LYNX conv etd mode need to add routine driver for this mode";
            } else if (coeffMant.getShape().isEqual(Shape.of(1, 1, 2, 64))) {
                calcConv1x1x2x8Configuration();
            } else if (coeffMant.getShape().isEqual(Shape.of(3, 3, 1, 32))) {
                calcConv3x3x1x32Configuration();
            } else if (coeffMant.getShape().isEqual(Shape.of(1, 1, 1, 64))) {
                calcConv1x1x1x8Configuration();
            } else {
                // Any coeff shape not named in either list is rejected before any command is
                // built.
                throw new IllegalArgumentException("No support for shape size=" + coeffMant.getShape());
            }
        } else {
            assert false : "unsupported LYNX conv etd mode need to add routine driver for this mode";

        }

        // Must follow the calc call because it reads convCmdList, deltaQInfoOffset and
        // numOfConvOutPortsPerExec set there.
        calcPsumConfiguration();
        return getFinalEtdConfigList();
    }

    /**
     * Produces one conv command for coeff shape (1,1,1,32): four output ports and one ifmap port,
     * with the same ifmap feeding all of them (singleIfmapPort 1).
     */
    private void calcConv1x1x1x4Configuration() {
        TensorDescriptor coeffMant = ((EtensorDescriptor) getPortData("coeff")).getMant();
        TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData("ifmap")).getMant();
        Conv1x1k_8x8b_2x4cDriver driver = new Conv1x1k_8x8b_2x4cDriver();
        Map<String, Integer> memParams = new LinkedHashMap<>();
        // Coeff ports 2 and 3 repeat the bases of ports 0 and 1. With coeff base B, the ports get
        // B, B+32, B, B+32.
        int[] coeffOffsetTable = new int[]{0, 32, 0, 32};
        numOfConvOutPortsPerExec = 4;
        numOfConvInPortsPerExec = 1;
        deltaQInfoOffset.add(0);
        setBases(ifmapMant, coeffMant, numOfConvOutPortsPerExec, numOfConvInPortsPerExec, coeffOffsetTable, memParams);
        int kh = coeffMant.getShape().getDimSizes(0);
        int kw = coeffMant.getShape().getDimSizes(1);
        int outShiftVal = getParamData("numOfShifts").getInt();
        setParamData("kh", kh);
        setParamData("kw", kw);
        setParamData("takeLeftCh", 0);
        setParamData("outShiftVal", outShiftVal);
        // outShiftVal is copied from the box's numOfShifts parameter, while kh and kw come from
        // coeff dimensions 0 and 1, both 1 here.
        setParamData("singleIfmapPort", 1);
        setParamData("coeffInc", 2);
        convCmdList.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
        setEtdName("Conv1x1k_8x8b_2x4c");
    }

    /**
     * Same driver and port counts as the (1,1,1,32) case, but all four coeff ports are distinct
     * and singleIfmapPort is 0.
     */
    private void calcConv1x1x2x4Configuration() {
        TensorDescriptor coeffMant = ((EtensorDescriptor) getPortData("coeff")).getMant();
        TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData("ifmap")).getMant();
        Conv1x1k_8x8b_2x4cDriver driver = new Conv1x1k_8x8b_2x4cDriver();
        Map<String, Integer> memParams = new LinkedHashMap<>();
        // With coeff base B the four coeff ports start at B, B+32, B+1 and B+33.
        int[] coeffOffsetTable = new int[]{0, 32, 1, 33};
        numOfConvOutPortsPerExec = 4;
        numOfConvInPortsPerExec = 1;
        deltaQInfoOffset.add(0);
        setBases(ifmapMant, coeffMant, numOfConvOutPortsPerExec, numOfConvInPortsPerExec, coeffOffsetTable, memParams);
        int kh = coeffMant.getShape().getDimSizes(0);
        int kw = coeffMant.getShape().getDimSizes(1);
        int outShiftVal = getParamData("numOfShifts").getInt();
        setParamData("kh", kh);
        setParamData("kw", kw);
        setParamData("takeLeftCh", 0);
        setParamData("outShiftVal", outShiftVal);
        setParamData("singleIfmapPort", 0);
        setParamData("coeffInc", 2);
        convCmdList.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
        setEtdName("Conv1x1k_8x8b_2x4c");
    }

    /**
     * Splits a (3,3,1,32) kernel into four conv commands of one output port each, so
     * calcPsumConfiguration later sees four ops. The commands use deltaQInfo offsets 0 to 3.
     */
    private void calcConv3x3x1x32Configuration() {
        TensorDescriptor coeffMant = ((EtensorDescriptor) getPortData("coeff")).getMant();
        TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData("ifmap")).getMant();
        Conv3x3k_8x8b_1x1cDriver driver = new Conv3x3k_8x8b_1x1cDriver();
        Map<String, Integer> memParams = new LinkedHashMap<>();
        // The first three coeff ports step by 3 and port 3 reuses port 0's base: with base B they
        // get B, B+3, B+6, B.
        int[] coeffOffsetTable = new int[]{0, 3, 6, 0};
        numOfConvOutPortsPerExec = 1;
        numOfConvInPortsPerExec = 1;

        int kh = coeffMant.getShape().getDimSizes(0);
        int kw = coeffMant.getShape().getDimSizes(1);
        setParamData("kh", kh);
        setParamData("kw", kw);
        setParamData("outShiftVal", getParamData("numOfShifts").getInt());
        setParamData("takeLeftCh", 0);
        // These parameters are set once before all four getConfig calls, so every command sees the
        // same kh, kw, shift and coeff increment/repeat values.
        setParamData("coeff_inc1", 9);
        setParamData("coeff_rpt1", 8);
        setParamData("coeff_inc2", 1);
        setParamData("coeff_rpt2", 3);

        // The first command uses the whole coeff tensor. Each later one passes a coeff slice whose
        // second argument grows by 8, and setBases rewrites the same memParams keys before each
        // getConfig call.
        deltaQInfoOffset.add(0);
        setBases(ifmapMant, coeffMant, numOfConvOutPortsPerExec, numOfConvInPortsPerExec, coeffOffsetTable, memParams);
        convCmdList.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));

        deltaQInfoOffset.add(1);
        setBases(ifmapMant, coeffMant.getSlice(3, 8, 1, 8), numOfConvOutPortsPerExec,
                numOfConvInPortsPerExec, coeffOffsetTable, memParams);
        convCmdList.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));

        deltaQInfoOffset.add(2);
        setBases(ifmapMant, coeffMant.getSlice(3, 16, 1, 8), numOfConvOutPortsPerExec,
                numOfConvInPortsPerExec, coeffOffsetTable, memParams);
        convCmdList.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));

        deltaQInfoOffset.add(3);
        setBases(ifmapMant, coeffMant.getSlice(3, 24, 1, 8), numOfConvOutPortsPerExec,
                numOfConvInPortsPerExec, coeffOffsetTable, memParams);
        convCmdList.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
        setEtdName("Conv3x3k_8x8b_1x1c");
    }

    /**
     * One conv command for coeff shape (1,1,2,64) using the 4x4b driver with eight output ports.
     * Unlike the 8x8b modes it sets no outShiftVal.
     */
    private void calcConv1x1x2x8Configuration() {
        TensorDescriptor coeffMant = ((EtensorDescriptor) getPortData("coeff")).getMant();
        TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData("ifmap")).getMant();
        Conv1x1k_4x4b_2x8cDriver driver = new Conv1x1k_4x4b_2x8cDriver();
        Map<String, Integer> memParams = new LinkedHashMap<>();
        // With coeff base B the coeff ports start at B, B+1, B+64 and B+65.
        int[] coeffOffsetTable = new int[]{0, 1, 64, 65};
        numOfConvOutPortsPerExec = 8;
        numOfConvInPortsPerExec = 1;
        deltaQInfoOffset.add(0);
        setBases(ifmapMant, coeffMant, numOfConvOutPortsPerExec, numOfConvInPortsPerExec, coeffOffsetTable, memParams);
        int kh = coeffMant.getShape().getDimSizes(0);
        int kw = coeffMant.getShape().getDimSizes(1);
        setParamData("kh", kh);
        setParamData("kw", kw);
        setParamData("coeffInc", 2);
        convCmdList.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
        setEtdName("Conv1x1k_4x4b_2x8c");

    }

    /**
     * One conv command for coeff shape (1,1,1,64) on eight output ports.
     */
    private void calcConv1x1x1x8Configuration() {
        TensorDescriptor coeffMant = ((EtensorDescriptor) getPortData("coeff")).getMant();
        TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData("ifmap")).getMant();
        Conv1x1k_8x8b_1x8cDriver driver = new Conv1x1k_8x8b_1x8cDriver();
        Map<String, Integer> memParams = new LinkedHashMap<>();
        // Coeff ports are spaced 16 apart: B, B+16, B+32, B+48.
        int[] coeffOffsetTable = new int[]{0, 16, 32, 48};
        numOfConvOutPortsPerExec = 8;
        numOfConvInPortsPerExec = 1;
        deltaQInfoOffset.add(0);
        setBases(ifmapMant, coeffMant, numOfConvOutPortsPerExec, numOfConvInPortsPerExec, coeffOffsetTable, memParams);
        int kh = coeffMant.getShape().getDimSizes(0);
        int kw = coeffMant.getShape().getDimSizes(1);
        setParamData("kh", kh);
        setParamData("kw", kw);
        convCmdList.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
        setEtdName("Conv1x1k_8x8b_1x8c");
    }

    /**
     * Handles a (2,2,1,32) kernel with two conv commands over two halves of the coeff slice, each
     * driving two output ports from the same full ifmap.
     */
    private void calcConv2x2k_8x8b_1x4cConfiguration() {
        TensorDescriptor coeffMant = ((EtensorDescriptor) getPortData("coeff")).getMant();
        TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData("ifmap")).getMant();
        Conv2x2k_8x8b_1x2cDriver driver = new Conv2x2k_8x8b_1x2cDriver();
        Map<String, Integer> memParams = new LinkedHashMap<>();
        int[] coeffOffsetTable = new int[]{0, 1, 2, 3};
        numOfConvOutPortsPerExec = 2;
        numOfConvInPortsPerExec = 1;
        // The first command's bases come from the coeff slice starting at 0. The second call below
        // uses the slice starting at 16 and overwrites the same memParams keys.
        setBases(ifmapMant, coeffMant.getSlice(3, 0, 1, 16), numOfConvOutPortsPerExec,
                numOfConvInPortsPerExec, coeffOffsetTable, memParams);

        int kh = coeffMant.getShape().getDimSizes(0);
        int kw = coeffMant.getShape().getDimSizes(1);
        setParamData("kh", kh);
        setParamData("kw", kw);
        setParamData("outShiftVal", getParamData("numOfShifts").getInt());
        setParamData("coeffInc", 4);
        deltaQInfoOffset.add(0);
        convCmdList.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));

        // The deltaQInfo offsets for the two commands are 0 and 2.
        deltaQInfoOffset.add(2);
        setBases(ifmapMant, coeffMant.getSlice(3, 16, 1, 16), numOfConvOutPortsPerExec,
                numOfConvInPortsPerExec, coeffOffsetTable, memParams);
        convCmdList.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
        setEtdName("Conv2x2k_8x8b_1x2c");
    }

    /**
     * Two-path variant of the 2x2 kernel: the ifmap is split in two and each conv command reads
     * its own part through two ifmap ports.
     */
    private void calcConv2x2k_8x8b_1x1c_2PathConfiguration() {
        TensorDescriptor coeffMant = ((EtensorDescriptor) getPortData("coeff")).getMant();
        TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData("ifmap")).getMant();
        Conv2x2k_8x8b_1x1c_2pDriver driver = new Conv2x2k_8x8b_1x1c_2pDriver();
        Map<String, Integer> memParams = new LinkedHashMap<>();
        int[] coeffOffsetTable = new int[]{0, 1, 2, 3};
        numOfConvOutPortsPerExec = 2;
        numOfConvInPortsPerExec = 2;
        // The first part of the split feeds the first command and the second part feeds the
        // second. Each part is paired with the coeff slice at the matching position, 0 or 16.
        List<TensorDescriptor> ifmapList = ifmapMant.split(2, 2);
        setBases(ifmapList.get(0), coeffMant.getSlice(3, 0, 1, 16), numOfConvOutPortsPerExec,
                numOfConvInPortsPerExec, coeffOffsetTable, memParams);

        int kh = coeffMant.getShape().getDimSizes(0);
        int kw = coeffMant.getShape().getDimSizes(1);
        setParamData("kh", kh);
        setParamData("kw", kw);
        setParamData("outShiftVal", getParamData("numOfShifts").getInt());
        setParamData("coeffInc", 4);
        deltaQInfoOffset.add(0);
        convCmdList.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));

        deltaQInfoOffset.add(2);
        // Only the ifmap part and coeff slice change here. The parameter data set above is reused
        // unchanged for the second command.
        setBases(ifmapList.get(1), coeffMant.getSlice(3, 16, 1, 16), numOfConvOutPortsPerExec,
                numOfConvInPortsPerExec, coeffOffsetTable, memParams);
        convCmdList.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
        setEtdName("Conv2x2k_8x8b_1x1c_2p");
    }

    /**
     * Turns each conv command into a Command that also carries a Psum configuration for its share
     * of the output. Each output share is taken from the ofmap, bias and deltaQInfo data.
     */
    public void calcPsumConfiguration() {

        EtensorDescriptor deltaQInfo = (EtensorDescriptor) getPortData("deltaQInfo");
        EtensorDescriptor bias = (EtensorDescriptor) getPortData("bias");
        EtensorDescriptor psum = (EtensorDescriptor) getPortData("psum");
        int psumModeOp = getParamData("psumModeOp").getInt();
        boolean RMWen = getParamData("RMWen").getBoolean();
        TensorDescriptor ofmapMant = ((EtensorDescriptor) getPortData("ofmap")).getMant();
        // The op count drives how ofmap and bias are divided; every list indexed below must hold
        // at least this many entries.
        int numOfConvOp = convCmdList.size();

        boolean storToLeftorRight = false;
        List<TensorDescriptor> ofmapList;
        if ((numOfConvOp == 4) && (psumModeOp != 1)) {
            // With four conv ops, the output is split in halves: the first half is used
            // by the first two ops and the second half by the last two.
            ofmapList = ofmapMant.split(2,2);
            // Tracing the list: split gives [h0, h1], the four adds make [h0, h1, h0, h0, h1, h1],
            // and the two removals from the front leave [h0, h0, h1, h1].
            ofmapList.add(ofmapMant.split(2, 2).get(0));
            ofmapList.add(ofmapMant.split(2, 2).get(0));
            ofmapList.add(ofmapMant.split(2, 2).get(1));
            ofmapList.add(ofmapMant.split(2, 2).get(1));
            ofmapList.remove(0);
            ofmapList.remove(0);
        } else {
            // Otherwise the ofmap is cut along dimension 2 into as many parts as there are conv
            // ops, one per op.
            ofmapList = ofmapMant.split(2, numOfConvOp);
        }

        List<TensorDescriptor> biasList = new ArrayList<>();
        // Without a bias port the list is padded with nulls so biasList.get(i) stays valid for
        // every op.
        if (bias != null) {
            biasList = bias.getMant().split(2, numOfConvOp);
        } else {
            for (int i = 0; i < numOfConvOp; i++) {
                biasList.add(null);
            }
        }
        // The backOffOptim parameter of ConvPsumTdb is read once and given to every Psum as its
        // prescale.
        int preScale = getParamData(ConvPsumTdb.backOffOptim).getInt();
        for (int i = 0; i < numOfConvOp; i++) {
            Command command = new Command();
            command.add(convCmdList.get(i));          // create convCmd
            // Each Psum gets op index i, that op's output part, bias part and deltaQInfo offset,
            // plus the current left/right flag.
            Psum psumCfg = new Psum(this, deltaQInfo, biasList.get(i), psum, ofmapList.get(i),
                    numOfConvOutPortsPerExec, storToLeftorRight, RMWen, psumModeOp, deltaQInfoOffset.get(i), i , preScale
            );

            command.add(psumCfg.getConfigList());
            addNewCommand(command);

            // Only in the four-op case does the store side alternate, giving false, true, false,
            // true across ops 0 to 3. In every other case it stays false.
            if (numOfConvOp == 4) {
                storToLeftorRight = !storToLeftorRight;
            }
        }
    }

    /**
     * Fills memParams with driver port base addresses. Ifmap bases come from the DSPC address
     * space, coeff bases from the DSPA address space and ofmap bases from the psum engine port
     * addresses.
     */
    private void setBases(TensorDescriptor ifmap, TensorDescriptor coeff, int numberOfOutCh,
                          int numberOfInCh, int[] coeffOffset, Map<String, Integer> memParams) {
        AddrSpaceApi addrManagerSdspc = new AddrSpaceApi(EngCapabilities.EngineType.DSPC);
        AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

        // Ifmap port k takes the address of index {0, 0, k} in the given ifmap, so the two-path
        // mode reads two adjacent positions of its ifmap part.
        for (int ifmapPortInd = 0; ifmapPortInd < numberOfInCh; ifmapPortInd++) {
            int ifmapBase = addrManagerSdspc.getAddr(ifmap, new int[]{0, 0, ifmapPortInd});
            memParams.put(RoutineDriver.getIfmapPortName(ifmapPortInd), ifmapBase);
        }
        // All four coeff ports are always written regardless of the mode, so each coeffOffset
        // table needs four entries. Each base is the coeff tensor's origin address plus that
        // port's offset.
        for (int coeffPortInd = 0; coeffPortInd < 4; coeffPortInd++) {
            int coeffBaseI = addrManagerSdspa.getAddr(coeff, new int[]{0, 0, 0, 0}) + coeffOffset[coeffPortInd];
            memParams.put(RoutineDriver.getCoeffPortName(coeffPortInd), coeffBaseI);
        }
        int ofmapPortInd = 0;
        // Taken together, the two loops give all eight ofmap ports a psum engine address (unused
        // ones port 0's), so port names 0 to 7 are always present in memParams.
        for (; ofmapPortInd < numberOfOutCh; ofmapPortInd++) {
            int ofmapIBase = PsumEngine.getPsumEngPortAddr(ofmapPortInd);
            memParams.put(RoutineDriver.getOfmapPortName(ofmapPortInd), ofmapIBase);
        }
        for (; ofmapPortInd < 8; ofmapPortInd++) {
            // Unused output ports are mapped to port 0.
            int ofmapIBase = PsumEngine.getPsumEngPortAddr(0);
            memParams.put(RoutineDriver.getOfmapPortName(ofmapPortInd), ofmapIBase);
        }
    }
}
