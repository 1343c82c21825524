/*
 * Builds the engine configuration for a cast box by comparing the input and output mantissa bit
 * widths and picking one of three paths. Equal widths run a cast-and-clip routine, a wider output
 * runs a promote routine that can write two interleaved output slices, and a narrower output runs
 * a two-vectors-to-one quantize routine that reads two interleaved input slices. Each path sets
 * the task name, wires DFM engines through EtdEnginesConfig and appends one Command with
 * addNewCommand. getConfiguration then returns the accumulated list; calcReluConfiguration and
 * getTotalSize are not reached from it.
 */
package engineTask.sdspV1;

import cfgModel.Command;
import cfgModel.EtdConfigSet;
import cfgModel.SizeConstrainEtdBox;

import controlResources.common.IEngines;

import drivers.sdspV1.sdspa.CastNClippingDriver;
import drivers.sdspV1.sdspa.CpDfmDriver;
import drivers.sdspV1.sdspa.PromoteDriver;
import drivers.sdspV1.sdspa.ReluDriver;
import drivers.sdspV1.sdspa.Vquant_2Vec_to_1VecDriver;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.CastTdb;
import dsp.etdmodel.boxes.ReluTdb;

import engineTask.sdspV1.services.EtdEnginesConfig;

import routine.sdspV1.sdma.DataManip;

import utils.RoutineDriver;

public class CastEtd extends SizeConstrainEtdBox {

    @Override
    public EtdConfigSet getConfiguration() {
        EtensorDescriptor ifmap = getPortData(getInPortName(0));
        EtensorDescriptor ofmap = getPortData(getOutPortName());
        int simdIdx = getParamData("simdOutIdx").getInt();
        int bitsIn = ifmap.getMant().getBits();
        int bitsOut = ofmap.getMant().getBits();

        // Only the bit counts decide the mode, so signedness changes alone stay in QUANT_ONLY;
        // e.g. 8-bit in and 16-bit out gives PROMOTE_AND_QUANT, 16-bit in and 8-bit out gives
        // DEMOTE_AND_QUANT.
        final CASTMODE castmode = bitsOut == bitsIn ? CASTMODE.QUANT_ONLY : (bitsOut > bitsIn ? CASTMODE.PROMOTE_AND_QUANT : CASTMODE.DEMOTE_AND_QUANT);
        switch (castmode) {
            case QUANT_ONLY:
                calcCNCConfiguration();
                break;
            case PROMOTE_AND_QUANT:
                calcPromoteConfigurations(ifmap, ofmap);
                break;
            case DEMOTE_AND_QUANT:
                // Demotion packs input elements in pairs, so an input SIMD dimension of 5 splits
                // into slices of 3 and 2, and the last output pair is left half filled; the check
                // below then adds a second command that masks it.
                calcVquantConfigurations(ifmap, ofmap);
                //if ifmap slice is odd, pad last simd slice:
                if (ifmap.getMant().getDimSize(simdIdx) % 2 == 1)
                    getCfgZeroPad(ofmap);

                break;
        }
        return getFinalEtdConfigList();
    }

    //===========================================================
    //cast and clipping mode
    public void calcCNCConfiguration() {
        setEtdName("CastTdb");
        EtensorDescriptor ifmap = getPortData(getInPortName(0));
        EtensorDescriptor ofmap = getPortData(getOutPortName());

        boolean isOfmapUnsigned = ofmap.getMant().getUnsigned();
        // An unsigned input forces the output to be treated as unsigned even when its descriptor
        // is signed, which is what makes the output-side conversion below fire.
        if (!isOfmapUnsigned && ifmap.getMant().getUnsigned())
            isOfmapUnsigned = true;
        RoutineDriver driver = new CastNClippingDriver();

        IEngines sdmaEngInput = getEng(0);
        IEngines sdmaEngOutput = getEng(1);
        Command command = EtdEnginesConfig.DfmIn1SdspDfmOut1(this, sdmaEngInput, sdmaEngOutput, ifmap.getMant(), ofmap.getMant(), driver);

        //handle any unsigned 2 sign coversion
        if (ifmap.getMant().getUnsigned() && !isOfmapUnsigned)
            command.add(DataManip.getUnsigne2SignCfg(ifmap.getMant(), sdmaEngInput));

        // After the forcing above, this adds the conversion on the output engine exactly when the
        // input is unsigned and the output descriptor is signed.
        if (!ofmap.getMant().getUnsigned() && isOfmapUnsigned)
            command.add(DataManip.getUnsigne2SignCfg(ofmap.getMant(), sdmaEngOutput));

        addNewCommand(command);
    }

    public void calcReluConfiguration() {
        setEtdName("ReluTdb");
        EtensorDescriptor ifmap = getPortData(getInPortName(0));
        EtensorDescriptor ofmap = getPortData(getOutPortName());

        boolean isOfmapUnsigned = ofmap.getMant().getUnsigned();
        // The high threshold parameter is written as 0 before the command is built, so the driver
        // setup sees it.
        setParamData(ReluTdb.reluThHigh, 0);
        RoutineDriver driver = new ReluDriver();

        IEngines sdmaEngInput = getEng(0);
        IEngines sdmaEngOutput = getEng(1);
        Command command = EtdEnginesConfig.DfmIn1SdspDfmOut1(this, sdmaEngInput, sdmaEngOutput, ifmap.getMant(), ofmap.getMant(), driver);

        //handle any unsigned 2 sign coversion
        if (ifmap.getMant().getUnsigned() && !isOfmapUnsigned)
            command.add(DataManip.getUnsigne2SignCfg(ifmap.getMant(), sdmaEngInput));

        // The output-side conversion here is keyed on the input being signed while the output
        // descriptor is unsigned.
        if (!ifmap.getMant().getUnsigned() && isOfmapUnsigned)
            command.add(DataManip.getUnsigne2SignCfg(ofmap.getMant(), sdmaEngOutput));

        addNewCommand(command);
    }

    //===========================================================
    //promotion

    public void calcPromoteConfigurations(EtensorDescriptor ifmap, EtensorDescriptor ofmap) {

        int simdIdx = getParamData("simdOutIdx").getInt();
        int simdOutSize = getParamData("simdOutPhySize").getInt();

        //===================
        //create 2 output slices
        TensorDescriptor ofmap0 = ofmap.getMant().getSlice(simdIdx, 0, 2, simdOutSize / 2 + simdOutSize % 2);
        TensorDescriptor ofmap1 = ofmap.getMant().getSlice(simdIdx, 1, 2, simdOutSize / 2);

        setEtdName("PromoteShift");
        RoutineDriver driver = new PromoteDriver();

        IEngines sdmaEngInput = getEng(0);
        IEngines sdmaEngOutput = getEng(1);
        Command command;
        // The second output engine getEng(2) is used only when the output SIMD dimension has more
        // than one entry; otherwise the whole output goes through engine 1.
        if (ofmap.getMant().getShape().getDimSizes(simdIdx) > 1) {

            IEngines sdmaEngOutput1 = getEng(2);
            command = EtdEnginesConfig.DfmIn1SdspDfmOut2(this, sdmaEngInput, sdmaEngOutput, sdmaEngOutput1, ifmap.getMant(), ofmap0, ofmap1, driver);
        } else {
            command = EtdEnginesConfig.DfmIn1SdspDfmOut1(this, sdmaEngInput, sdmaEngOutput, ifmap.getMant(), ofmap.getMant(), driver);
        }

        addNewCommand(command);
    }
//===========================================================
//demotion
//demotion is done as vector quanti

    public void calcVquantConfigurations(EtensorDescriptor ifmap, EtensorDescriptor ofmap) {

        int simdIdx = getParamData("simdOutIdx").getInt();
        int simdOutSize = getParamData("simdOutPhySize").getInt();

        //===================
        //create 2 input slices
        TensorDescriptor ifmap0 = ifmap.getMant().getSlice(simdIdx, 0, 2, simdOutSize / 2 + simdOutSize % 2);
        TensorDescriptor ifmap1 = ifmap.getMant().getSlice(simdIdx, 1, 2, simdOutSize / 2);

        // The slices built from simdOutPhySize are replaced here: with more than one element and a
        // SIMD dimension other than 1, the split uses the input's own SIMD size, e.g. 7 gives 4
        // and 3; otherwise both inputs read the whole tensor.
        if (ifmap.getMant().getShape().getTotalSize() != 1 && ifmap.getMant().getDimSize(simdIdx) != 1) {
            ifmap0 = ifmap.getMant().getSlice(simdIdx, 0, 2, (ifmap.getMant().getDimSize(simdIdx) + 1) / 2);
            ifmap1 = ifmap.getMant().getSlice(simdIdx, 1, 2, (ifmap.getMant().getDimSize(simdIdx)) / 2);
        } else {
            ifmap0 = ifmap.getMant();
            ifmap1 = ifmap.getMant();
        }

        int ifmapNofDim = ifmap.getMant().getShape().getDimSizes().size();
        // The assert runs only when assertions are enabled, so mismatched ranks otherwise pass
        // through.
        assert (ifmapNofDim == ofmap.getMant().getShape().getDimSizes().size()) : "ifmap and ofmap must have the same number of dimensions";

        setEtdName("Vquant2to1Tdb");
        RoutineDriver driver = new Vquant_2Vec_to_1VecDriver();

        // Even-position input is read by engine 0 and odd-position input by engine 2, and engine 1
        // writes the output, matching the engine roles of the other paths.
        IEngines sdmaEngInput0 = getEng(0);
        IEngines sdmaEngInput1 = getEng(2);
        IEngines sdmaEngOutput = getEng(1);

        Command command = EtdEnginesConfig.DfmIn2SdspDfmOut1(this, sdmaEngInput0, sdmaEngInput1, sdmaEngOutput, ifmap0, ifmap1, ofmap.getMant(), driver);
        addNewCommand(command);
    }

    //===========================================================
    //vquant2to1 might leave a zero padded last OFMAP simd - fix it
    public void getCfgZeroPad(EtensorDescriptor ofmap) {
        // Padding elements in the last SIMD slice are 16 for 8-bit data and 8 otherwise.
        int paddingInLastSimd = ofmap.getMant().getBits() == 8 ? 16 : 8;
        int simdIdx = getParamData("simdOutIdx").getInt();
        // This turns elements into a bit count for the mask: 8-bit gives 16×1=16, 16-bit gives
        // 8×2=16, and 32-bit gives 8×4=32.
        paddingInLastSimd = paddingInLastSimd * (ofmap.getMant().getBits() >> 3); //bytes/an element
        IEngines sdmaEngInput = getEng(0);
        IEngines sdmaEngOutput = getEng(1);
        RoutineDriver driver = new CpDfmDriver();

        Shape AguSrcOffset = new Shape(ofmap.getMant().getShape().getDimSizesArray());
        // A single-entry slice at the last index of the SIMD dimension is both source and
        // destination.
        TensorDescriptor slice = ofmap.getMant().getSlice(simdIdx, AguSrcOffset.getDimSizes(simdIdx) - 1, 1, 1);
        //LRF_MODE should be identical to OFMAP mode, since performing
        //physical in-place write
        Command commandPost = EtdEnginesConfig.DfmIn1SdspDfmOut1(this, sdmaEngInput, sdmaEngOutput, slice, slice, driver);

        DataManip dataManipSrc = new DataManip(slice);
        // The copy parameters are added once before the mask is set and again after it, so the
        // command holds both configurations in that order.
        commandPost.add(dataManipSrc.setGetConfigListParams(sdmaEngInput));

        // For 16 the mask is -1>>>16, so the low 16 bits are set and the rest are clear; a count
        // of 32 needs the explicit 0 because Java uses only the low five bits of an int shift
        // count, and -1>>>32 would stay -1.
        if (paddingInLastSimd < 32)
            dataManipSrc.setDataManipMask(-1 >>> paddingInLastSimd);
        else
            dataManipSrc.setDataManipMask(0);
        commandPost.add(dataManipSrc.setGetConfigListParams(sdmaEngInput));

        addNewCommand(commandPost);
    }

    //helper functions
    protected Integer getTotalSize(EtensorDescriptor in, int dimIdx) {
        // Multiplies the sizes of dimensions 0 through dimIdx inclusive; for dims [2,3,4] and
        // dimIdx 1 the result is 6, and a negative dimIdx gives 1.
        int numOfEn = 1;
        for (int i = 0; i <= dimIdx; i++) {
            numOfEn *= in.getMant().getDimSize(i);
        }
        return numOfEn;
    }

    private enum CASTMODE {
        QUANT_ONLY, PROMOTE_AND_QUANT, DEMOTE_AND_QUANT
    }

    public CastEtd(CastTdb castTdb) {
        super(castTdb, 1);
    }
}
