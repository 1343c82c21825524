/*
 * Configures a one-axis box-decode routine addressed in DSPA space. It reads eight port tensors
 * and writes into the routine the addresses of the LUTs, anchors, input and intermediate buffers.
 * It also sets loop sizes, quantization shifts and thresholds, then emits the routine config list.
 * Two copy engines carry the result out: engine slot 0 takes the even indices of dimension 1 of
 * the output and slot 1 the odd ones, both with the same data manipulation. Everything goes into
 * one command, registered before getConfiguration collects the final list.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.BoxDecode1AxisTdb;
import dsp.etdmodel.boxes.SliceTdb;

import engineTask.sdspV2.services.EtdEnginesConfig;

import routine.acml.RoutineAdapter;
import routine.sdspV2.api.sdspa.BoxDecoding;
import routine.sdspV2.sdma.CfgServices;
import routine.sdspV2.sdma.DataManip;

public class BoxDecodingEtd extends EtdBox {
    public BoxDecodingEtd(BoxDecode1AxisTdb boxDecode1AxisTdb) {
        super(boxDecode1AxisTdb);
    }

    @Override
    public EtdConfigSet getConfiguration() {

        // The helper has to register its command before the final list is collected, which is why
        // it runs first.
        calcBoxDecodeConfiguration();

        return getFinalEtdConfigList();
    }

    private void calcBoxDecodeConfiguration() {
        EtensorDescriptor ifmap = (EtensorDescriptor) getPortData(BoxDecode1AxisTdb.ifmapPort);
        EtensorDescriptor anchors = (EtensorDescriptor) getPortData(BoxDecode1AxisTdb.anchorsPort);
        EtensorDescriptor lut   = (EtensorDescriptor) getPortData(BoxDecode1AxisTdb.lutPort  );
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData(BoxDecode1AxisTdb.ofmapPort);
        EtensorDescriptor loop1c3c = (EtensorDescriptor) getPortData(BoxDecode1AxisTdb.loops1c3cPort);
        EtensorDescriptor loop1w3w = (EtensorDescriptor) getPortData(BoxDecode1AxisTdb.loops1w3wPort);
        EtensorDescriptor loop2Qtx4low = (EtensorDescriptor) getPortData(BoxDecode1AxisTdb.loops2Qtx4lowPort);
        EtensorDescriptor loop2ExpLut4hgh = (EtensorDescriptor) getPortData(BoxDecode1AxisTdb.loops2ExpLut4hghPort);


        AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

        setEtdName("BoxDecode1AxisTdb");
        BoxDecoding boxDecoding = new BoxDecoding();

        IEngines sdmaEngLow  = this.getEng(0);
        IEngines sdmaEngHigh = this.getEng(1);

        Command command = new Command();

        // The four LUT base addresses sit 5 apart along dimension 2 of the LUT tensor (0, 5, 10,
        // 15), the same step as INIT_LUT_LOOP_SIZE.
        boxDecoding.set("INIT_LUT_LOOP_SIZE", 5);
        boxDecoding.set("LUT_MODE", 9);
        boxDecoding.set("LUT_INC", 1);
        boxDecoding.set("LUT0_BASE", addrManager.getAddr(lut.getMant(), new int[]{0,0,0}));
        boxDecoding.set("LUT1_BASE", addrManager.getAddr(lut.getMant(), new int[]{0,0,5}));
        boxDecoding.set("LUT2_BASE", addrManager.getAddr(lut.getMant(), new int[]{0,0,10}));
        boxDecoding.set("LUT3_BASE", addrManager.getAddr(lut.getMant(), new int[]{0,0,15}));
        // Anchors and ifmap each get two bases, at index 0 and index 1 of dimension 1.
        boxDecoding.set("B0_BASE", addrManager.getAddr(anchors.getMant(), new int[]{0,0}));
        boxDecoding.set("B2_BASE", addrManager.getAddr(anchors.getMant(), new int[]{0,1}));
        boxDecoding.set("TX_BASE", addrManager.getAddr(ifmap.getMant(), new int[]{0,0}));
        boxDecoding.set("TW_BASE", addrManager.getAddr(ifmap.getMant(), new int[]{0,1}));
        // The final results go to the DFM sink addresses of the two copy engines, so
        // FINAL_LOW_BASE pairs with engine slot 0 and FINAL_HIGH_BASE with engine slot 1.
        boxDecoding.set("FINAL_LOW_BASE",  this.getDfmAddr(sdmaEngLow,  EngCapabilities.CopyType.DFM_SNK));
        boxDecoding.set("FINAL_HIGH_BASE", this.getDfmAddr(sdmaEngHigh, EngCapabilities.CopyType.DFM_SNK));
        boxDecoding.set("MIDDLEB_C_BASE", addrManager.getAddr(loop1c3c.getMant(),  new int[]{0, 0}));
        boxDecoding.set("MIDDLEB_W_BASE", addrManager.getAddr(loop1w3w.getMant(),  new int[]{0, 0}));
        boxDecoding.set("MIDDLET_X_BASE", addrManager.getAddr(loop2Qtx4low.getMant(),  new int[]{0, 0}));
        boxDecoding.set("MIDDLET_W_BASE", addrManager.getAddr(loop2ExpLut4hgh.getMant(),  new int[]{0, 0}));
        // The MIDDLEP bases point at the same loop1c3c and loop1w3w buffers as the MIDDLEB bases.
        // The REVERSE bases below point at the buffers of the MIDDLET bases, so these scratch
        // tensors are shared between those pointer pairs.
        boxDecoding.set("MIDDLEP_C_BASE", addrManager.getAddr(loop1c3c.getMant(),  new int[]{0, 0}));
        boxDecoding.set("MIDDLEP_W_BASE", addrManager.getAddr(loop1w3w.getMant(),  new int[]{0, 0}));

        boxDecoding.set("REVERSE_LOW_BASE",  addrManager.getAddr(loop2Qtx4low.getMant(),  new int[]{0, 0}));
        boxDecoding.set("REVERSE_HIGH_BASE", addrManager.getAddr(loop2ExpLut4hgh.getMant(),  new int[]{0, 0}));

        // The loop always runs at least 16 times, while LOOP_PREDICATE carries the real row count.
        // With 10 rows, LOOP_SIZE is 16 and LOOP_PREDICATE is 10; with 40 rows both are 40.
        final int MIN_ITER_THR = 16;
        boxDecoding.set("LOOP_SIZE", Math.max(MIN_ITER_THR, ifmap.getMant().getDimSize(0)));
        boxDecoding.set("LOOP_PREDICATE", ifmap.getMant().getDimSize(0));
        boxDecoding.set("ZERO_OR_ONE"  , 0);
        boxDecoding.set("ZERO_OR_ONE2" , 0);
        boxDecoding.set("FACTOR_TX", getParamData("factorX").getInt());
        boxDecoding.set("FACTOR_TW", getParamData("factorWX").getInt());
        boxDecoding.set("THRESH_LOW", getParamData("thrXlow").getInt());
        boxDecoding.set("THRESH_HIGH",getParamData("thrXhigh").getInt() );
        boxDecoding.set("VQUANTU_SHIFT_X", 9);
        // The W shift is 7 plus the input exponent, so expIn=3 gives 10. Of the two C output
        // shifts at most one is nonzero: expIn=2 gives POS 3 and NEG 0, expIn=-3 gives POS 0 and
        // NEG 2, and expIn=-1 makes both 0.
        int expShiftW = getParamData("expIn").getInt();
        boxDecoding.set("VQUANTU_SHIFT_W", 9 + expShiftW - 2);
        boxDecoding.set("VQUANTU_SHIFT_C_OUT_POS", Math.max( 1 + expShiftW, 0));
        boxDecoding.set("VQUANTU_SHIFT_C_OUT_NEG", Math.max(-(1 + expShiftW), 0));
        boxDecoding.set("VQUANTU_SHIFT_W_OUT", 7);
        boxDecoding.set("FINAL_AGU_WR_INC", 0);

        command.add(RoutineAdapter.getConfigList(boxDecoding));

        // Output data manipulation: shift by the exponent delta, forced type, mode from the output tensor
        int dataMantShift = getParamData("expDelta").getInt();
        DataManip dataManipOut = new DataManip(ofmap.getMant());
        dataManipOut.setDataShift(dataMantShift);
        dataManipOut.setDataManipTypeForce(16);
        dataManipOut.setDataManipType(CfgServices.getModeType(ofmap.getMant()));
        new SliceTdb("sliceOut", loop2Qtx4low.getMant().getShape(), new Shape(new int[]{0, 0}), ofmap);

        // Engine slot 0 receives the even indices of dimension 1 of the output, with the count
        // being half that dimension by integer division. For a size of 6 this is indices 0, 2 and
        // 4; the high slice below takes 1, 3 and 5.
        TensorDescriptor tensorDescDfmLow = ofmap.getSlice(1, 0, 2, ofmap.getMant().shape.getDimSizes(1) / 2).getMant();
        command.add(EtdEnginesConfig.GetDfmOutCommand(this, sdmaEngLow, tensorDescDfmLow));
        // The one DataManip object configures both engines, so both halves get the same shift,
        // forced type and mode.
        command.add(dataManipOut.setGetConfigListParams(sdmaEngLow));

        new SliceTdb("sliceOut", loop2Qtx4low.getMant().getShape(), new Shape(new int[]{0, 1}), ofmap);
        TensorDescriptor tensorDescDfmHgh = ofmap.getSlice(1, 1, 2, ofmap.getMant().shape.getDimSizes(1) / 2).getMant();
        command.add(EtdEnginesConfig.GetDfmOutCommand(this, sdmaEngHigh, tensorDescDfmHgh));
        command.add(dataManipOut.setGetConfigListParams(sdmaEngHigh));

        // The routine config and the copy and manipulation configs are registered together as a
        // single command.
        addNewCommand(command);
    }
}
