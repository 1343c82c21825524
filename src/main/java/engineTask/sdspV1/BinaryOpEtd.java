/*
 * Builds the configuration for one element-wise operation on two input tensors (Add, Mul, Sub,
 * Equal, Div, Min or Max) on the DSPA engine. The constructor reads the port descriptors once. It
 * decides which inputs and whether the output travel through SDMA engines in DFM mode instead of
 * sitting in addressable memory, and it numbers those engines in a fixed order. getConfiguration
 * then runs calcBinaryOpConfiguration, which resolves base addresses and increments, selects a
 * routine or driver by operation, bit widths and exponent mode, and appends AGU copy and
 * data-manipulation settings for each DFM engine. Div runs that pass twice, with control flags 0
 * and 1, and each pass registers one command before the final list is returned.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.EtdConfigSet;
import cfgModel.SizeConstrainEtdBox;

import controlResources.common.EngCapabilities;
import controlResources.common.EnginesCommon;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import drivers.sdspV1.sdspa.AddTwoVecs16bitsDriver;
import drivers.sdspV1.sdspa.AddTwoVecs16bitsVecExpDriver;
import drivers.sdspV1.sdspa.AddTwoVecs8bitsDriver;
import drivers.sdspV1.sdspa.AddTwoVecs8bitsVecExpDriver;
import drivers.sdspV1.sdspa.DivTwoVecs16bitsDriver;
import drivers.sdspV1.sdspa.MaxTwoVecs16bitsDriver;
import drivers.sdspV1.sdspa.MaxTwoVecs16bitsVecExpDriver;
import drivers.sdspV1.sdspa.MinTwoVecs16bitsDriver;
import drivers.sdspV1.sdspa.MinTwoVecs16bitsVecExpDriver;
import drivers.sdspV1.sdspa.MulTwoVecs16In32BitOutVecExpDriver;
import drivers.sdspV1.sdspa.MulTwoVecs16bitsDriver;
import drivers.sdspV1.sdspa.MulTwoVecs16bitsVecExpDriver;
import drivers.sdspV1.sdspa.SubTwoVecs16bitsDriver;
import drivers.sdspV1.sdspa.SubTwoVecs16bitsVecExpDriver;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.BinaryOpTdb;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.AddSimd32With16VecExp;
import routine.sdspV1.api.sdspa.AddTwoVecsNew;
import routine.sdspV1.api.sdspa.DivTwoVecs8bits;
import routine.sdspV1.api.sdspa.DivTwoVecs8bitsVecExp;
import routine.sdspV1.api.sdspa.EqualTwoVecs8bits;
import routine.sdspV1.api.sdspa.EqualTwoVecs8bitsVecExp;
import routine.sdspV1.api.sdspa.MaxTwoVecs;
import routine.sdspV1.api.sdspa.MaxTwoVecs8bitsVecExp;
import routine.sdspV1.api.sdspa.MinTwoVecs;
import routine.sdspV1.api.sdspa.MinTwoVecs8bitsVecExp;
import routine.sdspV1.api.sdspa.MulTwoVecs;
import routine.sdspV1.api.sdspa.MulTwoVecs8In16BitOutVecExp;
import routine.sdspV1.api.sdspa.MulTwoVecs8bitsVecExp;
import routine.sdspV1.api.sdspa.SubTwoVecs8bits;
import routine.sdspV1.api.sdspa.SubTwoVecs8bitsVecExp;
import routine.sdspV1.sdma.AguCopy;
import routine.sdspV1.sdma.DataManip;
import routine.sdspV1.sdma.Wem;

import utils.RoutineDriver;

/**
 * Mode flags and engine ids are fixed at construction, while unsignedA and unsignedB stay mutable
 * because several vector-exponent branches swap them during a pass.
 */
public class BinaryOpEtd extends SizeConstrainEtdBox {


    /**
     * True when the output mantissa lives in the L2 bank; the output is then written through a
     * sink SDMA engine at its DFM address with increment 0 instead of walking memory.
     */
    private final boolean dfmOutMode;
    /**
     * Fixed in the constructor. When all widths agree it is true for an 8- or 16-bit input even
     * outside L2, so such inputs always stream through a source engine; in the mixed-width case
     * only an L2 input is DFM.
     */
    private final boolean dfmInAMode;
    private final boolean dfmInBMode;
    /**
     * Signedness of each input mantissa, used to pick 15 (unsigned) or 16 (signed) as the base
     * input shift. The Sub, Equal, Min and Max vector-exponent branches swap these two when
     * indicator is 1, and since they are fields the swap remains after the pass returns.
     */
    private boolean unsignedA;
    private boolean unsignedB;
    /**
     * Engine indices handed out by the constructor and resolved with getEng during a pass; an
     * index stays 0 when its stream is not DFM, and it is only looked up when the matching mode
     * flag or indicator is set.
     */
    private int allocEngineA = 0;
    private int allocEngineB = 0;
    private int allocEngineC = 0;   // vector exponent
    private int allocEngineOut = 0;
    /**
     * Any positive value gives the exponent tensor its own engine C; in the DMA step value 1
     * selects the exponent of input 0 and any other positive value that of input 1.
     */
    private final int vectorExponentIndicator = getParamData(BinaryOpTdb.vectorExponentIndicator).getInt(); // 0: scalar Exp, 1: vector Exp first input, 2: vector Exp second input
    /**
     * Only the value 2 is tested anywhere here: it moves input B ahead of input A when engine ids
     * are numbered.
     */
    private final int simdBroadcastIndicator = getParamData(BinaryOpTdb.simdBroadcastIndicator).getInt(); // 0: no simd broadcast, 1: simd broadcast first input, 2: simd broadcast second input

    /**
     * Reads every mode flag from the port descriptors and then numbers SDMA engines consecutively
     * from 0 for each stream that needs one, so ids are dense and their order depends on which
     * streams are DFM.
     */
    public BinaryOpEtd(BinaryOpTdb tdb) {
        super(tdb, 2); // there are two inputs

        // Cached from the two input mantissa descriptors so the routine branches can read and,
        // where needed, swap them without re-reading the ports.
        unsignedA = ((EtensorDescriptor)tdb.getPortData(getInPortName(0))).getMant().getUnsigned();
        unsignedB = ((EtensorDescriptor)tdb.getPortData(getInPortName(1))).getMant().getUnsigned();

        // determine if output is in l2
        dfmOutMode = ((EtensorDescriptor) tdb.getPortData(getOutPortName())).getMant().getMemBankName().equals(MemBankNames.L2);

        // special case for batch norm: the bit widths of the inputs and the output differ
        boolean isBatchNormSpecialCase = (((EtensorDescriptor)tdb.getPortData(getInPortName(0))).getMant().getBits() != ((EtensorDescriptor)tdb.getPortData(getInPortName(1))).getMant().getBits())
                || (((EtensorDescriptor)getPortData(getOutPortName())).getMant().getBits() != ((EtensorDescriptor)tdb.getPortData(getInPortName(1))).getMant().getBits());

        // determine if input is in l2
        dfmInAMode = !isBatchNormSpecialCase ?
                ( ((EtensorDescriptor)tdb.getPortData(getInPortName(0))).getMant().getBits() == 8 || ((EtensorDescriptor)tdb.getPortData(getInPortName(0))).getMant().getBits() == 16 || ((EtensorDescriptor) tdb.getPortData(getInPortName(0))).getMant().getMemBankName().equals(MemBankNames.L2)) :
                ( ((EtensorDescriptor) tdb.getPortData(getInPortName(0))).getMant().getMemBankName().equals(MemBankNames.L2));
        // Same rule as for input A. Without the width mismatch an 8- or 16-bit input is always
        // DFM; with the mismatch only an input placed in L2 is.
        dfmInBMode = !isBatchNormSpecialCase ?
                (((EtensorDescriptor)tdb.getPortData(getInPortName(1))).getMant().getBits() == 8 || ((EtensorDescriptor)tdb.getPortData(getInPortName(1))).getMant().getBits() == 16 || ((EtensorDescriptor) tdb.getPortData(getInPortName(1))).getMant().getMemBankName().equals(MemBankNames.L2)) :
                ( ((EtensorDescriptor) tdb.getPortData(getInPortName(1))).getMant().getMemBankName().equals(MemBankNames.L2));

        // get sdma engine id's
        int curSdmaEngId = 0;

        // order is as follows: ifmap_exp -> ifmapA -> ifmapB -> ofmap (ifmapB before ifmapA for simd broadcast of the second input)
        if (vectorExponentIndicator > 0) {
            // The exponent vector always takes the first id. Example: exponent vector, both inputs
            // and output all DFM with no broadcast give C=0, A=1, B=2, Out=3; with
            // simdBroadcastIndicator 2 the ids become C=0, B=1, A=2, Out=3.
            allocEngineC = curSdmaEngId++;
        }
        // Broadcast of the second input swaps the order so input B gets the lower id; any other
        // value keeps A before B.
        if (simdBroadcastIndicator == 2) {
            if (dfmInBMode) {
                allocEngineB = curSdmaEngId++;
            }
            if (dfmInAMode) {
                allocEngineA = curSdmaEngId++;
            }
        }
        else {
            if (dfmInAMode) {
                allocEngineA = curSdmaEngId++;
            }
            if (dfmInBMode) {
                allocEngineB = curSdmaEngId++;
            }
        }
        if (dfmOutMode) {
            // The output takes the next free id without incrementing, since nothing is allocated
            // after it; with no DFM input and no exponent vector that id is 0.
            allocEngineOut = curSdmaEngId;
        }

    }

    /**
     * Each configuration pass appends its own command through addNewCommand, so Div ends with two
     * commands and every other operation with one.
     */
    public EtdConfigSet getConfiguration() {
        calcBinaryOpConfiguration(0);

        String binaryOpType = getParamData(BinaryOpTdb.binaryOpType).getString();

        // Only the exact string Div triggers the second pass; the comparison is case-sensitive.
        if (binaryOpType.equals("Div")) {
            // second pass with control flag 1 (cyclic shift of 16 and the other write mask)
            calcBinaryOpConfiguration(1);
        }

        // Returns everything the passes registered, so both calls above must finish first.
        return getFinalEtdConfigList();
    }

    /**
     * Builds one command from the current ports and parameters: resolves addresses for both
     * inputs, the optional exponent vector and the output, selects a routine by operation, widths
     * and exponent mode, then adds DMA setup for every DFM stream. controlFlag only changes Div,
     * where it picks the cyclic shift and the write mask.
     */
    private void calcBinaryOpConfiguration(int controlFlag) {
        EtensorDescriptor ifmap0 = (EtensorDescriptor)getPortData(getInPortName(0));
        EtensorDescriptor ifmap1 = (EtensorDescriptor)getPortData(getInPortName(1));
        EtensorDescriptor lut = (EtensorDescriptor)getPortData(BinaryOpTdb.lutPort);
        EtensorDescriptor ofmap = (EtensorDescriptor)getPortData(getOutPortName());

        String binaryOpType = getParamData(BinaryOpTdb.binaryOpType).getString();

        // Input and output shifts come straight from parameters; several branches adjust the local
        // shiftOut copy before splitting it into non-negative positive and negative parts with
        // Math.max.
        int shiftInA = getParamData(BinaryOpTdb.input0Shift).getInt();
        int shiftInB = getParamData(BinaryOpTdb.input1Shift).getInt();
        int shiftOut = getParamData(BinaryOpTdb.outputShift).getInt();

        // Output exponent used to turn reluThHigh into a fixed-point threshold; the 8-bit Min and
        // Max routines use maxExp for that instead.
        int outExp = getParamData("ofmapQinfoLog2Ml").getInt();
        double reluThHigh = getParamData("reluThHigh").getDouble();
        int maxExp = 0;
        // maxExp is read only for these two operations, so the others do not need that parameter
        // and keep it at 0.
        if (binaryOpType.equals("Max") || binaryOpType.equals("Min")) {
            maxExp = getParamData("maxExp").getInt();
        }

        // A fresh address manager each pass; getAddr on it resolves a mantissa descriptor,
        // optionally with an index list, to a memory address.
        AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        // A zero-filled index list with ifmap0's rank, reused as the start index for ifmap1 and
        // the output as well.
        List<Integer> indices0 = Calc.getConstList((ifmap0.getMant().getNofDim()),0);

        Command commands = new Command();
        // Set on every pass; the name is the same for all operations.
        setEtdName("BinaryOp");

        // todo: can simdTest routine be used so single driver for all cases?

        IEngines sdmaIfmapA = EnginesCommon.UNDEFINED;
        int ifmapAbase;
        int ifmapAInc;
        // Memory-resident input A: the base is its element at the zero index and the increment is
        // its memory stride along dim 0.
        if (!dfmInAMode) {
            ifmapAbase = addrManager.getAddr(ifmap0.getMant(), indices0);
            if (ifmap0.getMant().getShape().getTotalSize() == 1) {
                ifmapAInc = 0; // if ifmap0 is a single element, then it is a broadcast for y
            }
            else {
                // Only dim 0's stride is used, so a multi-dimensional input is walked as if dim 0
                // were contiguous in loop order.
                ifmapAInc = ifmap0.getMant().getMeminc().get(0);
            }
        }
        else {
            // DFM input A: the routine reads from its engine's source address with increment 0, so
            // every element comes from the same address.
            sdmaIfmapA = getEng(allocEngineA);
            ifmapAbase = getDfmAddr(sdmaIfmapA, EngCapabilities.CopyType.DFM_SRC);
            ifmapAInc = 0;
        }

        IEngines sdmaIfmapB = EnginesCommon.UNDEFINED;
        int ifmapBbase;
        int ifmapBInc;
        // Same address and increment rules as for input A, applied to input B.
        if (!dfmInBMode) {
            ifmapBbase = addrManager.getAddr(ifmap1.getMant(), indices0);
            if (ifmap1.getMant().getShape().getTotalSize() == 1) {
                ifmapBInc = 0; // if ifmap1 is a single element, then it is a broadcast for y
            }
            else {
                ifmapBInc = ifmap1.getMant().getMeminc().get(0);
            }
        }
        else {
            // Engine B only exists when dfmInBMode is set, matching the condition used at
            // construction.
            sdmaIfmapB = getEng(allocEngineB);
            ifmapBbase = getDfmAddr(sdmaIfmapB, EngCapabilities.CopyType.DFM_SRC);
            ifmapBInc = 0;
        }

        int expVecBase = 0;
        IEngines sdmaExpVec = EnginesCommon.UNDEFINED;
        // With any vector exponent the exponent tensor streams through engine C; otherwise
        // expVecBase stays 0 and is still passed that way to routines that take an exponent base.
        if (vectorExponentIndicator > 0) {
            sdmaExpVec = getEng(allocEngineC);
            expVecBase = getDfmAddr(sdmaExpVec, EngCapabilities.CopyType.DFM_SRC);
        }

        IEngines sdmaOfmap = EnginesCommon.UNDEFINED;
        int ofmapBase;
        int ofmapInc;
        // A memory output is written consecutively with increment 1; a DFM output is written to
        // its sink engine address with increment 0.
        if (!dfmOutMode) {
            ofmapBase = addrManager.getAddr(ofmap.getMant(), indices0);
            ofmapInc = 1;
        }
        else {
            sdmaOfmap = getEng(allocEngineOut);
            // Uses the sink copy type, unlike the inputs, which take source addresses.
            ofmapBase = getDfmAddr(sdmaOfmap, EngCapabilities.CopyType.DFM_SNK);
            ofmapInc = 0;
        }

        // The output's element count drives the loop of every routine; the 8-in-16-out Mul branch
        // halves it because each iteration writes two outputs.
        int loopSize = ofmap.getMant().getShape().getTotalSize();

        // Each case configures either a routine object, whose named registers are filled with set
        // and read back by getConfigList, or a RoutineDriver, which getConfig builds from port
        // data, parameter data and a map of port addresses.
        switch (binaryOpType) {
            case "Add": {
                // Widths are read inside the case because they select the routine variant below.
                int ifmap0_bits = ifmap0.getMant().getBits();
                int ifmap1_bits = ifmap1.getMant().getBits();
                int ofmap_bits = ofmap.getMant().getBits();

                // Widths 16, 8 and 8 mark the batch-norm layout served by AddSimd32With16VecExp;
                // the same test is repeated below to choose that routine.
                if (ifmap0_bits == 16 && ifmap1_bits == 8 && ofmap_bits == 8) {
                    // this is a special case for batch norm where the inputs are in signed format, but output is in positive format
                    // so negate shiftOut in order to divide by NEG_SHIFT instead of POS_SHIFT
                    shiftOut = -shiftOut;
                }

                // upper_bound_th is clipped to 32767. so reluThHigh need to be adjust
                // our target is reluThHigh * 2 ^ outExp = Q * (h.l) ^ (shiftOut)  -> Q * h * ^ (shiftOut-l)
                // -l exponent is passed to vads
                int modeMl = 0; // log2 QInfo.Ml
                // A negative output shift switches the add to ML mode 1, which takes up one step
                // of the shift. Example: shiftOut -3 gives modeMl 1 and shiftOut -2; with an
                // unsigned output the next step makes it -1, so the positive part is 0 and the
                // negative part 1.
                if (shiftOut < 0) {
                    modeMl = 1;
                    shiftOut = shiftOut + 1;
                }
                // Computed with the ML-mode adjustment but before the unsigned correction; only
                // the two 8-bit driver branches use it.
                int reluThr8bitOutInt = calcReluThFxp(reluThHigh, outExp + shiftOut, ofmap.getMant().getUnsigned());

                // TODO: patch relu_th for unsigned format. ([0 1] instead of [-1 1]
                // compensate for unsigned output. Remove full scale /2
                // TODO: still needs reworking. behaviour should be independent to mode ml
                if (ofmap.getMant().getUnsigned()) {
                    // Done after the threshold so the threshold reflects only the ML-mode
                    // adjustment, while the routine shift also carries the unsigned step.
                    shiftOut = shiftOut + 1;
                }

                // Batch-norm layout: input A is read as two halves at a one-step offset on the
                // SIMD axis, and the second operand comes from whichever input carries the vector
                // exponent.
                if (ifmap0_bits == 16 && ifmap1_bits == 8 && ofmap_bits == 8) {
                    // special case for batch norm like conv
                    // calc the burst and stride for ifmapA & B (ifmap1)
                    int inc1D = 2;
                    // Default walk is one dimension: stride 2 over all loopSize elements, with no
                    // outer loop.
                    int rpt1D = loopSize;
                    int inc2D = 0;
                    int rpt2D = 0;
                    // With a SIMD axis beyond dim 0 the walk turns 2-D: rpt1D is the product of
                    // the dims before the SIMD axis, stepped by 1, and each outer step jumps twice
                    // that. Example: dims [4, 8] with SIMD axis 1 and loopSize 32 give rpt1D 4,
                    // inc2D 8 and rpt2D 8.
                    if (ifmap0.getMant().getSimdIdx() > 0) {
                        int totalDimSizeNoSImdAxis = 1; // Only the axis which does not define the simd is used here.
                        for (int i = 0; i < ifmap0.getMant().getSimdIdx(); i++) {
                            totalDimSizeNoSImdAxis = totalDimSizeNoSImdAxis * ifmap0.getMant().getDimSize(i);
                        }
                        inc1D = 1;
                        rpt1D = totalDimSizeNoSImdAxis;
                        inc2D = rpt1D * 2;
                        rpt2D = loopSize / rpt1D;
                    }

                    int ifmapNofDim = ifmap0.getMant().getShape().getDimSizes().size();
                    // Only checked when assertions are enabled; the offset list below takes its
                    // rank from ifmap0 and its SIMD index from the output, so the two must match.
                    assert (ifmapNofDim == ofmap.getMant().getShape().getDimSizes().size()) : "ifmap and ofmap must have the same number of dimensions";
                    int simdIdx = ofmap.getMant().getSimdIdx();
                    List<Integer> ifmap1Offset = Calc.getConstList(ifmapNofDim, 0);
                    // One step along the output's SIMD axis locates the second half of ifmap0 for
                    // IFMAPA0_BASE, while IFMAPA1_BASE is taken at the zero index.
                    ifmap1Offset.set(simdIdx,1);

                    AddSimd32With16VecExp routine1 = new AddSimd32With16VecExp();
                    routine1.set("IFMAPA1_BASE", addrManager.getAddr(ifmap0.getMant()));
                    routine1.set("IFMAPA0_BASE", addrManager.getAddr(ifmap0.getMant(), ifmap1Offset));
                    // The second operand comes from input B only when indicator is 2; for any
                    // other value input A's base, increment and mode types fill the B slot.
                    routine1.set("IFMAPB_BASE", (vectorExponentIndicator == 2) ? ifmapBbase : ifmapAbase);
                    routine1.set("IFMAPB_EXP_BASE", expVecBase);
                    routine1.set("OFMAP_BASE", ofmapBase);
                    routine1.set("IFMAPA_INC_1D", inc1D);
                    routine1.set("IFMAPA_RPT_1D", rpt1D);
                    routine1.set("IFMAPA_INC_2D", inc2D);
                    routine1.set("IFMAPA_RPT_2D", rpt2D);

                    routine1.set("IFMAPB_INC", (vectorExponentIndicator == 2) ? ifmapBInc : ifmapAInc);
                    routine1.set("IFMAPB_MOD", 0);

                    routine1.set("OFMAP_INC", ofmapInc);
                    routine1.set("OFMAP_MOD", 0);
                    // The loop runs over the full output element count here, without halving.
                    routine1.set("LOOP_SIZE", loopSize);

                    routine1.set("IFMAPB_MODE_TYPE", (vectorExponentIndicator == 2) ? ifmap1.getMant().getModeType() : ifmap0.getMant().getModeType());
                    routine1.set("IFMAPB_EXP_MODE_TYPE", (vectorExponentIndicator == 2) ? ifmap1.getExp().getModeType() : ifmap0.getExp().getModeType());

                    // Signed inputs get a base shift of 16 and unsigned ones 15, plus the
                    // per-input shift. Example: signed A with shiftInA 2 gives 18; unsigned gives
                    // 17.
                    routine1.set("IFMAPA_SHIFT", unsignedA ? 15 + shiftInA : 16 + shiftInA);
                    routine1.set("IFMAPB_SHIFT", unsignedB ? 15 + shiftInB : 16 + shiftInB);
                    routine1.set("OFMAP_MODE_TYPE", ofmap.getMant().getModeType());
                    routine1.set("OFMAP_POS_SHIFT", Math.max(shiftOut, 0));
                    routine1.set("OFMAP_NEG_SHIFT", Math.max(-shiftOut, 0));
                    // This branch passes a fixed threshold, 32767 for an unsigned output and 0 for
                    // a signed one, instead of the computed reluThr8bitOutInt.
                    routine1.set("RELU_THR", ofmap.getMant().getUnsigned() ? 32767 : 0);
                    routine1.set("VADD_ML_MODE", modeMl);


                    // getConfigList reads the registers set above, so every set must come before
                    // this call.
                    commands.add(RoutineAdapter.getConfigList(routine1));
                }
                else if (ifmap0_bits == 8 && ifmap1_bits == 8 && vectorExponentIndicator == 0) {
                    // The driver takes its settings from the parameter data, so reluThr and the
                    // DFM flags must be written with setParamData before getConfig reads
                    // getParamData.
                    RoutineDriver driver =  new AddTwoVecs8bitsDriver();

                    setParamData("reluThr", reluThr8bitOutInt);

                    // TODO: Generalize for slice mode?
                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    // LinkedHashMap keeps the insertion order input 0, input 1, output when the
                    // driver reads the address map.
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    // Each DFM flag is stored as 1 or 0 under the parameter name the driver gives
                    // for that port.
                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                }
                else if (ifmap0_bits == 8 && ifmap1_bits == 8 && vectorExponentIndicator != 0) {
                    // Same as the scalar 8-bit driver, plus a third input port fed with
                    // expVecBase.
                    RoutineDriver driver =  new AddTwoVecs8bitsVecExpDriver();

                    setParamData("reluThr", reluThr8bitOutInt);

                    // TODO: Generalize for slice mode?
                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    // The exponent vector's address is the DFM source address of engine C resolved
                    // above.
                    memParams.put(driver.getInputPortName(2), expVecBase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(2), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                }
                else if (ifmap0_bits == 16 && ifmap1_bits == 16 && vectorExponentIndicator == 0) {
                    // The 16-bit drivers compute their threshold from outExp alone, without the
                    // shiftOut adjustments made at the top of this case.
                    RoutineDriver driver =  new AddTwoVecs16bitsDriver();

                    setParamData("reluThr", calcReluThFxp(reluThHigh, outExp, ofmap.getMant().getUnsigned()));

                    // TODO: Generalize for slice mode?
                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                }
                else if (ifmap0_bits == 16 && ifmap1_bits == 16 && vectorExponentIndicator != 0) {
                    // 16-bit variant with a vector exponent on a third input port.
                    RoutineDriver driver =  new AddTwoVecs16bitsVecExpDriver();

                    setParamData("reluThr", calcReluThFxp(reluThHigh, outExp, ofmap.getMant().getUnsigned()));

                    // TODO: Generalize for slice mode?
                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getInputPortName(2), expVecBase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(2), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                }
                else {
                    // TODO: cleanup, generalize for mixed precision of computation



                    AddTwoVecsNew routine1 = new AddTwoVecsNew();

                    // Fallback for every other width combination; the routine takes bases,
                    // increments and shifts directly, and only input B's shift is passed, negated.
                    routine1.set("IFMAP_ch0_BASE_PTR", ifmapAbase);
                    routine1.set("IFMAP_ch1_BASE_PTR", ifmapBbase);
                    routine1.set("IFMAPA_INC_PTR", ifmapAInc);
                    routine1.set("IFMAPB_INC_PTR", ifmapBInc);
                    routine1.set("IFMAP_MOD_PTR", 0);
                    routine1.set("SHIFT_IN_B_PTR", -shiftInB); // TODO: sign hanlding: positive for mulshift vqshift, negative for vshift
                    routine1.set("DELTA_SHIFT_IN_ML_POS", Math.max(shiftOut, 0));
                    routine1.set("DELTA_SHIFT_IN_ML_NEG", Math.max(-shiftOut, 0));
                    routine1.set("LOOP_SIZE_PTR", loopSize);
                    // The output mantissa's mode type is used for the whole computation here.
                    routine1.set("MODE_TYPE_PTR", ofmap.getMant().getModeType());
                    routine1.set("MODE_ML_PTR", modeMl);
                    routine1.set("OFMAP_BASE_PTR", ofmapBase);
                    routine1.set("OFMAP_INC_PTR", ofmapInc);
                    routine1.set("OFMAP_MOD_PTR", 0);
                    // Both predicate values are set to the full element count.
                    routine1.set("IFMAP_A_PREDICAT_VALUE", loopSize);
                    routine1.set("IFMAP_B_PREDICAT_VALUE", loopSize);

                    commands.add(RoutineAdapter.getConfigList(routine1));
                }

                // Exactly one Add routine or driver has been added by this point.
                break;
            }

            case "Mul": {
                int ifmap0_bits = ifmap0.getMant().getBits();
                int ifmap1_bits = ifmap1.getMant().getBits();
                int ofmap_bits = ofmap.getMant().getBits();

                // 8-bit inputs with a 16-bit output and a vector exponent: results are written to
                // two output bases one step apart on the SIMD axis.
                if (ifmap0_bits == 8 && ifmap1_bits == 8 && ofmap_bits == 16 && vectorExponentIndicator != 0) {
                    // calc the burst and stride for ifmapA
                    int inc1D = 2;
                    int rpt1D = loopSize;
                    int inc2D = 0;
                    int rpt2D = 0;
                    // With a SIMD axis beyond dim 0 the output walk turns 2-D: rpt1D is the
                    // output's memory increment on the SIMD axis and each outer step jumps twice
                    // that. Example: increment 16 and loopSize 64 give inc2D 32 and rpt2D 4,
                    // computed before loopSize is halved.
                    if (ifmap0.getMant().getSimdIdx() > 0) {
                        inc1D = 1;
                        rpt1D = ofmap.getMant().meminc.get(ofmap.getMant().getSimdIdx());
                        inc2D = rpt1D * 2;
                        rpt2D = loopSize / rpt1D;
                    }

                    int ifmapNofDim = ifmap0.getMant().getNofDim();
                    List<Integer> ofmap1Offset = Calc.getConstList(ifmapNofDim, 0);
                    ofmap1Offset.set(ifmap0.getMant().getSimdIdx(),1);

                    // The multiply mode pair depends only on input A's signedness: 9 and 10 when
                    // unsigned, 7 and 8 when signed.
                    int mulModeType0 = unsignedA ? 9 : 7;
                    int mulModeType1 = unsignedA ? 10 : 8;

                    // Integer halving after the stride math; example: 64 outputs run 32
                    // iterations.
                    loopSize = loopSize/2; // every loop iteration is for two outputs


                    MulTwoVecs8In16BitOutVecExp routine1 = new MulTwoVecs8In16BitOutVecExp();

                    routine1.set("IFMAPA_BASE", ifmapAbase);
                    routine1.set("IFMAPB_BASE", ifmapBbase);
                    routine1.set("VEC_EXP_BASE", expVecBase); // todo: runtime config
                    // todo: add exp broadcast
                    routine1.set("OFMAP0_BASE", addrManager.getAddr(ofmap.getMant()));
                    // Both output bases come from the output's address in memory rather than
                    // ofmapBase; OFMAP1_BASE is one step along ifmap0's SIMD axis.
                    routine1.set("OFMAP1_BASE", addrManager.getAddr(ofmap.getMant(), ofmap1Offset));
                    routine1.set("IFMAPA_INC", ifmapAInc);
                    routine1.set("IFMAPA_MOD", 0);
                    routine1.set("IFMAPB_INC", ifmapBInc);
                    routine1.set("IFMAPB_MOD", 0);
                    routine1.set("OFMAP_INC_1D", inc1D);
                    routine1.set("OFMAP_RPT_1D", rpt1D);
                    routine1.set("OFMAP_INC_2D", inc2D);
                    routine1.set("OFMAP_RPT_2D", rpt2D);
                    routine1.set("LOOP_SIZE", loopSize); // will be changed during runtime config
                    // Exponent mode type is taken from input 0 for indicator 1 and from input 1
                    // otherwise.
                    routine1.set("VEC_EXP_MODE_TYPE", vectorExponentIndicator == 1 ? ifmap0.getExp().getModeType() : ifmap1.getExp().getModeType() );    // will be changed during runtime config
                    routine1.set("IFMAPB_MODE_TYPE", ifmap1.getMant().getModeType()); // will be changed during runtime config
                    routine1.set("IFMAPB_SHIFT", ifmap1.getMant().getUnsigned() ? 15 : 16); // will be changed during runtime config
                    routine1.set("VMUL0_MODE_TYPE", mulModeType0);
                    routine1.set("VMUL1_MODE_TYPE", mulModeType1);

                    commands.add(RoutineAdapter.getConfigList(routine1));
                }
                else if (ifmap0_bits == 8 && ifmap1_bits == 8 && ofmap_bits == 8 && vectorExponentIndicator == 0) {
                    // For mixed precision, the mulu mode type defines signed/unsigned of the inputs, so is equal to the ifmapA mode type.
                    // The ifmapA goes into the first register, the ifmapB gets shifted 1x8b left and comes into the first register.
                    // So if mixed precision is used, and the mulu mode type want not the same as SdspInternalMode - switch ifmapA and ifmapB.

                    int vmuluModeType = 0;
                    // Picks the multiply mode from the signedness mix: both signed 0, one unsigned
                    // 1, both unsigned 2. When only A is unsigned the two base addresses are also
                    // exchanged so the operand order fits mode 1.
                    if (unsignedA && !unsignedB) {
                        vmuluModeType = 1;
                        int ifmapTempBase = ifmapBbase;
                        ifmapBbase = ifmapAbase;
                        ifmapAbase = ifmapTempBase;
                    } else if (unsignedB && !unsignedA) {
                        vmuluModeType = 1;
                    } else if (unsignedA && unsignedB) {
                        vmuluModeType = 2;
                    }

                    // Two signed inputs raise shiftOut by one before the threshold, and an
                    // unsigned output adds one more after it. Example: shiftOut 0 with signed
                    // inputs and output gives 1, so the positive part is 1 and the negative part
                    // 0.
                    if (!ifmap0.getMant().getUnsigned() && !ifmap1.getMant().getUnsigned()) {
                        shiftOut = shiftOut + 1;
                    }

                    // Threshold uses outExp plus the signed-input adjustment, not the
                    // unsigned-output one.
                    int reluThrInt = calcReluThFxp(reluThHigh, outExp + shiftOut, ofmap.getMant().getUnsigned());

                    // TODO: patch relu_th for unsigned format. ([0 1] instead of [-1 1]
                    // compensate for unsigned output. Remove full scale /2
                    // TODO: still needs reworking. behaviour should be independent to mode ml
                    if (ofmap.getMant().getUnsigned()) {
                        shiftOut = shiftOut + 1;
                    }

                    MulTwoVecs routine1 = new MulTwoVecs();

                    routine1.set("IFMAP0_BASE", ifmapAbase);       //  todo: runtime config
                    routine1.set("IFMAP_BASE", ifmapBbase);       //  todo: runtime config
                    routine1.set("VMULU_MODE_TYPE", vmuluModeType);
                    routine1.set("IFMAPA_INC", ifmapAInc);
                    routine1.set("IFMAPB_INC", ifmapBInc);
                    routine1.set("IFMAP_MOD", 0);
                    routine1.set("VRELU_MODE_TYPE", 1); // upper limit for relu
                    routine1.set("VRELU_UPPER_BOUND_TH", reluThrInt); //  todo: runtime config
                    routine1.set("LOOP_SIZE", loopSize);    //  todo: runtime config
                    routine1.set("OFMAP_BASE", ofmapBase);  //  todo: runtime config
                    routine1.set("OFMAP_INC", ofmapInc);
                    routine1.set("OFMAP_MOD", 0);
                    routine1.set("VQUANT_MODE_TYPE", ofmap.getMant().getModeType());
                    routine1.set("VQUANT_DELTA_SHIFT_IN_ML_POS", Math.max(shiftOut, 0));
                    routine1.set("VQUANT_DELTA_SHIFT_IN_ML_NEG", Math.max(-shiftOut, 0));
                    // An extra logic shift of 1 is applied only in the both-unsigned mode 2.
                    routine1.set("LOGIC_SHIFT_VALUE", vmuluModeType == 2 ? 1 : 0);

                    commands.add(RoutineAdapter.getConfigList(routine1));
                }
                else if (ifmap0_bits == 8 && ifmap1_bits == 8 && ofmap_bits == 8 && vectorExponentIndicator != 0) {
                    // Same mode-pair rule as the 16-bit-output branch, chosen from input A's
                    // signedness.
                    int mulModeType0 = unsignedA ? 9 : 7;
                    int mulModeType1 = unsignedA ? 10 : 8;

                    MulTwoVecs8bitsVecExp routine1 = new MulTwoVecs8bitsVecExp();

                    routine1.set("IFMAPA_BASE", ifmapAbase);
                    routine1.set("IFMAPB_BASE", ifmapBbase);
                    routine1.set("VEC_EXP_BASE", expVecBase); // todo: runtime config
                    // todo: add exp broadcast
                    routine1.set("OFMAP_BASE", ofmapBase);
                    routine1.set("IFMAPA_INC", ifmapAInc);
                    routine1.set("IFMAPA_MOD", 0);
                    routine1.set("IFMAPB_INC", ifmapBInc);
                    routine1.set("IFMAPB_MOD", 0);
                    routine1.set("OFMAP_INC", ofmapInc);
                    routine1.set("OFMAP_MOD", 0);
                    routine1.set("LOOP_SIZE", loopSize); // will be changed during runtime config
                    routine1.set("VEC_EXP_MODE_TYPE", vectorExponentIndicator == 1 ? ifmap0.getExp().getModeType() : ifmap1.getExp().getModeType() ); // will be changed during runtime config
                    routine1.set("OFMAP_MODE_TYPE", ofmap.getMant().getModeType());    // will be changed during runtime config
                    routine1.set("IFMAPB_MODE_TYPE", ifmap1.getMant().getModeType()); // will be changed during runtime config
                    routine1.set("IFMAPB_SHIFT", ifmap1.getMant().getUnsigned() ? 15 : 16); // will be changed during runtime config
                    // Threshold comes from outExp directly; this branch does not adjust shiftOut.
                    routine1.set("RELU_THR", calcReluThFxp(reluThHigh, outExp, ofmap.getMant().getUnsigned()));
                    routine1.set("VMUL0_MODE_TYPE", mulModeType0);
                    routine1.set("VMUL1_MODE_TYPE", mulModeType1);
                    // Unsigned outputs get a quantisation shift of 1, signed ones 0.
                    routine1.set("VQUANT_SHIFT", ofmap.getMant().getUnsigned() ? 1 : 0);

                    commands.add(RoutineAdapter.getConfigList(routine1));
                }
                else if (ifmap0_bits == 16 && ifmap1_bits == 16 && ofmap_bits == 16 && vectorExponentIndicator == 0) {
                    // Scalar-exponent 16-bit multiply, configured through the driver's parameter
                    // data like the Add drivers.
                    RoutineDriver driver =  new MulTwoVecs16bitsDriver();

                    setParamData("reluThr", calcReluThFxp(reluThHigh, outExp, ofmap.getMant().getUnsigned()));

                    // TODO: Generalize for slice mode?
                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                }
                else if (ifmap0_bits == 16 && ifmap1_bits == 16 && ofmap_bits == 16 && vectorExponentIndicator != 0) {
                    // 16-bit multiply with a vector exponent on a third input port.
                    RoutineDriver driver =  new MulTwoVecs16bitsVecExpDriver();

                    setParamData("reluThr", calcReluThFxp(reluThHigh, outExp, ofmap.getMant().getUnsigned()));

                    // TODO: Generalize for slice mode?
                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getInputPortName(2), expVecBase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(2), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                }
                else if (ifmap0_bits == 16 && ifmap1_bits == 16 && ofmap_bits == 32 && vectorExponentIndicator != 0) {
                    // 16-bit inputs with a 32-bit output: the driver has a second output port.
                    RoutineDriver driver =  new MulTwoVecs16In32BitOutVecExpDriver();

                    List<Integer> ofmap1Offset = Calc.getConstList(ifmap0.getMant().getNofDim(), 0);
                    ofmap1Offset.set(ifmap0.getMant().getSimdIdx(),1);

                    // The second output base is one step along ifmap0's SIMD axis, computed from
                    // the output's memory address.
                    int ofmapRBase = addrManager.getAddr(ofmap.getMant(), ofmap1Offset);

                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getInputPortName(2), expVecBase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);
                    memParams.put(driver.getOutputPortName(1), ofmapRBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(2), dfmInAMode ? 1 : 0);
                    // Both output ports take the single output DFM flag.
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(1), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                }
                else {
                    // Any other width and exponent combination stops configuration, naming all
                    // four values in the message.
                    throw new RuntimeException("Mul function not defined for: ifmap0_bits=" + ifmap0_bits + " ifmap1_bits=" + ifmap1_bits + " ofmap_bits=" + ofmap_bits + " vectorExponentIndicator=" + vectorExponentIndicator);
                }

                break;
            }
            case "Sub": {
                // TODO: is currently the same as Add, only Vads with Vsub is called and a slightly different vuqshift pattern
                int modeMl = 0;
                // Same ML-mode and unsigned-output handling as Add, done before the width check;
                // the two 8-bit routines use the adjusted shiftOut and reluThrInt, while the
                // 16-bit drivers compute their own threshold from outExp.
                if (shiftOut < 0) {
                    modeMl = 1;
                    shiftOut += 1;
                }
                // Threshold uses the ML-adjusted shift, before the unsigned correction below.
                int reluThrInt = calcReluThFxp(reluThHigh, outExp + shiftOut, ofmap.getMant().getUnsigned());

                // TODO: patch relu_th for unsigned format. ([0 1] instead of [-1 1]
                // compensate for unsigned output. Remove full scale /2
                // TODO: still needs reworking. behaviour should be independent to mode ml
                if (ofmap.getMant().getUnsigned()) {
                    shiftOut = shiftOut + 1;
                }


                int ifmap0_bits = ifmap0.getMant().getBits();
                int ifmap1_bits = ifmap1.getMant().getBits();
                int ofmap_bits = ofmap.getMant().getBits();

                if (ifmap0_bits == 8 && ifmap1_bits == 8 && ofmap_bits == 8 && vectorExponentIndicator == 0) {
                    // Scalar-exponent 8-bit subtraction, with separate mode types for each input
                    // and for the output.
                    SubTwoVecs8bits routine1 = new SubTwoVecs8bits();

                    routine1.set("IFMAP_ch0_BASE_PTR", ifmapAbase);
                    routine1.set("IFMAP_ch1_BASE_PTR", ifmapBbase);
                    routine1.set("IFMAPA_INC_PTR", ifmapAInc);
                    routine1.set("IFMAPB_INC_PTR", ifmapBInc);
                    routine1.set("IFMAP_MOD_PTR", 0);
                    // Base shifts follow the signed 16 / unsigned 15 rule plus each input's own
                    // shift.
                    routine1.set("SHIFT_IN_A_PTR", unsignedA ? 15 + shiftInA : 16 + shiftInA); // TODO: sign hanlding: positive for mulshift vqshift, negative for vshift
                    routine1.set("SHIFT_IN_B_PTR", unsignedB ? 15 + shiftInB : 16 + shiftInB); // TODO: sign hanlding: positive for mulshift vqshift, negative for vshift
                    routine1.set("DELTA_SHIFT_IN_ML_POS", Math.max(shiftOut, 0));
                    routine1.set("DELTA_SHIFT_IN_ML_NEG", Math.max(-shiftOut, 0));
                    routine1.set("LOOP_SIZE_PTR", loopSize);
                    routine1.set("IN_A_MODE_TYPE_PTR", ifmap0.getMant().getModeType());
                    routine1.set("IN_B_MODE_TYPE_PTR", ifmap1.getMant().getModeType());
                    routine1.set("OUT_MODE_TYPE_PTR", ofmap.getMant().getModeType());
                    routine1.set("MODE_ML_PTR", modeMl);
                    routine1.set("OFMAP_BASE_PTR", ofmapBase);
                    routine1.set("OFMAP_INC_PTR", ofmapInc);
                    routine1.set("OFMAP_MOD_PTR", 0);
                    routine1.set("IFMAP_A_PREDICAT_VALUE", loopSize);
                    routine1.set("IFMAP_B_PREDICAT_VALUE", loopSize);
                    routine1.set("RELU_THR", reluThrInt);


                    commands.add(RoutineAdapter.getConfigList(routine1));
                }
                else if (ifmap0_bits == 8 && ifmap1_bits == 8 && ofmap_bits == 8 && vectorExponentIndicator != 0) {
                    // The routine takes the vector-exponent operand as its second input, so with
                    // indicator 1 the signedness and shifts of A and B are swapped here, and the
                    // bases, increments and mode types below are crossed the same way.
                    if (vectorExponentIndicator == 1) {
                        // only possible if vads instruction support vector exponent as second input
                        boolean unsignedATemp = unsignedA;
                        unsignedA = unsignedB;
                        unsignedB = unsignedATemp;
                        int shiftInATemp = shiftInA;
                        shiftInA = shiftInB;
                        shiftInB = shiftInATemp;
                    }

                    SubTwoVecs8bitsVecExp routine1 = new SubTwoVecs8bitsVecExp();

                    // Indicator 2 keeps the natural operand order; indicator 1 feeds input B into
                    // slot A and input A into slot B.
                    routine1.set("IFMAPA_BASE", (vectorExponentIndicator == 2) ? ifmapAbase : ifmapBbase);
                    routine1.set("IFMAPB_BASE", (vectorExponentIndicator == 2) ? ifmapBbase : ifmapAbase);
                    routine1.set("IFMAPB_EXP_BASE", expVecBase);
                    routine1.set("OFMAP_BASE", ofmapBase);
                    routine1.set("IFMAPA_INC", (vectorExponentIndicator == 2) ? ifmapAInc : ifmapBInc);
                    routine1.set("IFMAPA_MOD", 0);
                    routine1.set("IFMAPB_INC", (vectorExponentIndicator == 2) ? ifmapBInc : ifmapAInc);
                    routine1.set("IFMAPB_MOD", 0);
                    routine1.set("OFMAP_INC", ofmapInc);
                    routine1.set("OFMAP_MOD", 0);
                    routine1.set("LOOP_SIZE", loopSize);
                    routine1.set("IFMAPA_MODE_TYPE", (vectorExponentIndicator == 2) ? ifmap0.getMant().getModeType() : ifmap1.getMant().getModeType() );
                    routine1.set("IFMAPB_MODE_TYPE", (vectorExponentIndicator == 2) ? ifmap1.getMant().getModeType() : ifmap0.getMant().getModeType() );
                    // Exponent mode type comes from whichever input owns the vector exponent.
                    routine1.set("IFMAPB_EXP_MODE_TYPE", (vectorExponentIndicator == 2) ? ifmap1.getExp().getModeType() : ifmap0.getExp().getModeType() );
                    routine1.set("IFMAPA_SHIFT", unsignedA ? 15 + shiftInA : 16 + shiftInA);
                    routine1.set("IFMAPB_SHIFT", unsignedB ? 15 + shiftInB : 16 + shiftInB);
                    routine1.set("OFMAP_MODE_TYPE", ofmap.getMant().getModeType());
                    routine1.set("OFMAP_POS_SHIFT", Math.max(shiftOut, 0));
                    routine1.set("OFMAP_NEG_SHIFT", Math.max(-shiftOut, 0));
                    routine1.set("RELU_THR", reluThrInt);
                    // The sign-inversion pair depends on the operand order chosen above: indicator
                    // 2 sets 127 and 0, indicator 1 sets 0 and 128.
                    routine1.set("INVERSE_OUT_SIGN_POS", vectorExponentIndicator == 2 ? 127 : 0);
                    routine1.set("INVERSE_OUT_SIGN_NEG", vectorExponentIndicator == 2 ? 0 : 128);
                    routine1.set("VSUB_ML_MODE", modeMl);

                    commands.add(RoutineAdapter.getConfigList(routine1));
                }
                else if (ifmap0_bits == 16 && ifmap1_bits == 16 && vectorExponentIndicator == 0) {
                    // Scalar-exponent 16-bit subtraction through its driver; the shiftOut
                    // adjustments above do not reach it.
                    RoutineDriver driver =  new SubTwoVecs16bitsDriver();

                    setParamData("reluThr", calcReluThFxp(reluThHigh, outExp, ofmap.getMant().getUnsigned()));

                    // TODO: Generalize for slice mode?
                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                }
                else if (ifmap0_bits == 16 && ifmap1_bits == 16 && vectorExponentIndicator != 0) {
                    // 16-bit subtraction with a vector exponent on a third input port.
                    RoutineDriver driver =  new SubTwoVecs16bitsVecExpDriver();

                    setParamData("reluThr", calcReluThFxp(reluThHigh, outExp, ofmap.getMant().getUnsigned()));

                    // TODO: Generalize for slice mode?
                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getInputPortName(2), expVecBase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(2), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                }
                else {
                    // Unsupported widths or exponent modes stop configuration here.
                    throw new RuntimeException("Sub function not defined for: ifmap0_bits=" + ifmap0_bits + " ifmap1_bits=" + ifmap1_bits + " ofmap_bits=" + ofmap_bits + " vectorExponentIndicator=" + vectorExponentIndicator);
                }

                break;
            }
            case "Equal": {
                // Scalar exponent: plain comparison with each input's base shift, and no output
                // mode or threshold is passed.
                if (vectorExponentIndicator == 0) {
                    EqualTwoVecs8bits routine1 = new EqualTwoVecs8bits();

                    routine1.set("IFMAPA_BASE", ifmapAbase);
                    routine1.set("IFMAPB_BASE", ifmapBbase);
                    routine1.set("IFMAPA_INC", ifmapAInc);
                    routine1.set("IFMAPB_INC", ifmapBInc);
                    routine1.set("IFMAPA_MOD", 0);
                    routine1.set("IFMAPB_MOD", 0);
                    // Base shifts follow the signed 16 / unsigned 15 rule plus each input's own
                    // shift.
                    routine1.set("IFMAPA_SHIFT", unsignedA ? 15 + shiftInA : 16 + shiftInA);
                    routine1.set("IFMAPB_SHIFT", unsignedB ? 15 + shiftInB : 16 + shiftInB);
                    routine1.set("LOOP_SIZE", loopSize);
                    routine1.set("IFMAPA_MODE_TYPE", ifmap0.getMant().getModeType()); // TODO: check if this is correct?
                    routine1.set("IFMAPB_MODE_TYPE", ifmap1.getMant().getModeType()); // TODO: check if this is correct?
                    routine1.set("OFMAP_BASE", ofmapBase);
                    routine1.set("OFMAP_INC", ofmapInc);
                    routine1.set("OFMAP_MOD", 0);

                    commands.add(RoutineAdapter.getConfigList(routine1));
                    // This break leaves the case, so the vector-exponent routine below runs only
                    // for a nonzero indicator.
                    break;
                }
                else if (vectorExponentIndicator == 1) {
                    // only possible if vads instruction support vector exponent as second input
                    boolean unsignedATemp = unsignedA;
                    // As in Sub, indicator 1 swaps the signedness and shifts so the exponent input
                    // lands in slot B; the swap stays in the fields.
                    unsignedA = unsignedB;
                    unsignedB = unsignedATemp;
                    int shiftInATemp = shiftInA;
                    shiftInA = shiftInB;
                    shiftInB = shiftInATemp;

                }

                    // Reached for any nonzero indicator, with bases, increments and mode types
                    // crossed by the same rule as Sub.
                    EqualTwoVecs8bitsVecExp routine1 = new EqualTwoVecs8bitsVecExp();

                    routine1.set("IFMAPA_BASE", (vectorExponentIndicator == 2) ? ifmapAbase : ifmapBbase);
                    routine1.set("IFMAPB_BASE", (vectorExponentIndicator == 2) ? ifmapBbase : ifmapAbase);
                    routine1.set("IFMAPB_EXP_BASE", expVecBase);
                    routine1.set("OFMAP_BASE", ofmapBase);
                    routine1.set("IFMAPA_INC", (vectorExponentIndicator == 2) ? ifmapAInc : ifmapBInc);
                    routine1.set("IFMAPA_MOD", 0);
                    routine1.set("IFMAPB_INC", (vectorExponentIndicator == 2) ? ifmapBInc : ifmapAInc);
                    routine1.set("IFMAPB_MOD", 0);
                    routine1.set("OFMAP_INC", ofmapInc);
                    routine1.set("OFMAP_MOD", 0);
                    routine1.set("LOOP_SIZE", loopSize);
                    routine1.set("IFMAPA_MODE_TYPE", (vectorExponentIndicator == 2) ? ifmap0.getMant().getModeType() : ifmap1.getMant().getModeType() );
                    routine1.set("IFMAPB_MODE_TYPE", (vectorExponentIndicator == 2) ? ifmap1.getMant().getModeType() : ifmap0.getMant().getModeType() );
                    routine1.set("IFMAPA_SHIFT", unsignedA ? 15 + shiftInA : 16 + shiftInA);
                    routine1.set("IFMAPB_SHIFT", unsignedB ? 15 + shiftInB : 16 + shiftInB);



                    commands.add(RoutineAdapter.getConfigList(routine1));


                // One Equal routine has been added; the output shift for Equal is added later, in
                // the DMA step.
                break;
            }
            case "Div": {
                // Chosen from input A's signedness before the width check; only the two 8-bit
                // routines use it.
                int mulModeType0 = unsignedA ? 9 : 7;

                int ifmap0_bits = ifmap0.getMant().getBits();
                int ifmap1_bits = ifmap1.getMant().getBits();
                int ofmap_bits = ofmap.getMant().getBits();


                // Scalar-exponent 8-bit divide through a lookup table, with shiftOut split into
                // its non-negative and negative parts.
                if (ifmap0_bits == 8 && ifmap1_bits == 8 && vectorExponentIndicator == 0) {
                    DivTwoVecs8bits routine1 = new DivTwoVecs8bits();
                    routine1.set("IFMAPA_BASE", ifmapAbase);                // todo: runtime config
                    routine1.set("IFMAPB_BASE", ifmapBbase);               // todo: runtime config
                    // The lookup table is addressed in memory through the LUT port's mantissa,
                    // never through DFM.
                    routine1.set("LUT_BASE", addrManager.getAddr(lut.getMant()));              // todo: runtime config
                    routine1.set("OFMAP_BASE", ofmapBase);              // todo: runtime config
                    routine1.set("IFMAPA_INC", ifmapAInc);
                    routine1.set("IFMAPA_MOD", 0);
                    routine1.set("IFMAPB_INC", ifmapBInc);
                    routine1.set("IFMAPB_MOD", 0);
                    routine1.set("OFMAP_INC", ofmapInc);
                    routine1.set("OFMAP_MOD", 0);
                    routine1.set("LOOP_SIZE", loopSize);        // todo: runtime config
                    routine1.set("OFMAP_MODE_TYPE", ofmap.getMant().getModeType());
                    routine1.set("IFMAPB_MODE_TYPE", ifmap1.getMant().getModeType());
                    // Input B's base shift is 15 when unsigned and 16 when signed, without the
                    // per-input shift.
                    routine1.set("IFMAPB_SHIFT", ifmap1.getMant().getUnsigned() ? 15 : 16); // todo: change for mixed precision
                    routine1.set("RELU_THR", calcReluThFxp(reluThHigh, outExp, ofmap.getMant().getUnsigned()));
                    routine1.set("VMUL0_MODE_TYPE", mulModeType0);
                    routine1.set("SCALAR_SHIFT_POS", Math.max(shiftOut, 0));
                    routine1.set("SCALAR_SHIFT_NEG", Math.max(-shiftOut, 0));      // todo: change for mixed precision
                    routine1.set("VQUANT_SHIFT", ofmap.getMant().getUnsigned() ? 1 : 0);

                    commands.add(RoutineAdapter.getConfigList(routine1));
                }
                else if (ifmap0_bits == 8 && ifmap1_bits == 8 && vectorExponentIndicator != 0) {
                    // TODO: scalar parameter to set exp and mantissa for unsigned (also for relu_th). Exponent for LUT
                    // reg_in0 -> vqffshpflat -> vmuls -> vqffshpflat -> vquant

                    DivTwoVecs8bitsVecExp routine1 = new DivTwoVecs8bitsVecExp();
                    // Vector-exponent divide: the exponent vector goes in as IFMAPA_EXP_BASE with
                    // input 0's exponent mode type, and no scalar shifts are passed.
                    routine1.set("IFMAPA_BASE", ifmapAbase);                // todo: runtime config
                    routine1.set("IFMAPA_EXP_BASE", expVecBase);               // todo: runtime config
                    routine1.set("IFMAPB_BASE", ifmapBbase);               // todo: runtime config
                    routine1.set("LUT_BASE", addrManager.getAddr(lut.getMant()));              // todo: runtime config
                    routine1.set("OFMAP_BASE", ofmapBase);              // todo: runtime config
                    routine1.set("IFMAPA_INC", ifmapAInc);
                    routine1.set("IFMAPA_MOD", 0);
                    routine1.set("IFMAPB_INC", ifmapBInc);
                    routine1.set("IFMAPB_MOD", 0);
                    routine1.set("OFMAP_INC", ofmapInc);
                    routine1.set("OFMAP_MOD", 0);
                    routine1.set("LOOP_SIZE", loopSize);        // todo: runtime config
                    routine1.set("OFMAP_MODE_TYPE", ofmap.getMant().getModeType());
                    routine1.set("IFMAPB_MODE_TYPE", ifmap1.getMant().getModeType());
                    routine1.set("IFMAPA_EXP_MODE_TYPE", ifmap0.getExp().getModeType());
                    routine1.set("IFMAPB_SHIFT", ifmap1.getMant().getUnsigned() ? 15 : 16); // todo: change for mixed precision
                    routine1.set("RELU_THR", calcReluThFxp(reluThHigh, outExp, ofmap.getMant().getUnsigned()));
                    routine1.set("VMUL0_MODE_TYPE", mulModeType0);
                    routine1.set("VQUANT_SHIFT", ofmap.getMant().getUnsigned() ? 1 : 0);

                    commands.add(RoutineAdapter.getConfigList(routine1));
                }
                else if (ifmap0_bits == 16 && ifmap1_bits == 16  && vectorExponentIndicator == 0) {
                    // 16-bit scalar-exponent divide through its driver, which receives the table
                    // address on its own LUT port.
                    RoutineDriver driver =  new DivTwoVecs16bitsDriver();

                    setParamData("reluThr", calcReluThFxp(reluThHigh, outExp, ofmap.getMant().getUnsigned()));

                    // TODO: Generalize for slice mode?
                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getLutPortName(0), addrManager.getAddr(lut.getMant()));
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                }

                // Both Div passes reach this point with the same routine settings; only the DMA
                // steps below vary with controlFlag.
                break;
            }
            case "Min": {
                // Output signedness feeds the threshold; the 8-bit branches scale it with maxExp
                // rather than outExp.
                boolean outputUnsigned = ofmap.getMant().getUnsigned();

                int ifmap0_bits = ifmap0.getMant().getBits();
                int ifmap1_bits = ifmap1.getMant().getBits();

                // Scalar-exponent 8-bit minimum with per-input base shifts and mode types.
                if (ifmap0_bits == 8 && ifmap1_bits == 8 && vectorExponentIndicator == 0) {
                    MinTwoVecs routine1 = new MinTwoVecs();

                    routine1.set("IFMAP0_BASE", ifmapAbase);
                    routine1.set("IFMAP1_BASE", ifmapBbase);
                    routine1.set("IFMAPA_INC", ifmapAInc);
                    routine1.set("IFMAPB_INC", ifmapBInc);
                    routine1.set("IFMAPA_MOD", 0);
                    routine1.set("IFMAPB_MOD", 0);
                    routine1.set("IFMAPA_SHIFT", unsignedA ? 15 + shiftInA : 16 + shiftInA);
                    routine1.set("IFMAPB_SHIFT", unsignedB ? 15 + shiftInB : 16 + shiftInB);
                    routine1.set("LOOP_SIZE", loopSize);
                    routine1.set("IFMAPA_MODE_TYPE", ifmap0.getMant().getModeType());
                    routine1.set("IFMAPB_MODE_TYPE", ifmap1.getMant().getModeType());
                    routine1.set("OFMAP_MODE_TYPE", ofmap.getMant().getModeType());
                    routine1.set("OFMAP_BASE", ofmapBase);
                    routine1.set("OFMAP_INC", ofmapInc);
                    routine1.set("OFMAP_MOD", 0);
                    routine1.set("RELU_MODE_TYPE", 1);
                    // Quantisation shift is shiftOut plus 1 for an unsigned output. Example:
                    // shiftOut 2 with an unsigned output gives 3.
                    routine1.set("VQUANT_SHIFT", shiftOut + (ofmap.getMant().getUnsigned() ? 1 : 0));
                    routine1.set("RELU_THR", calcReluThFxp(reluThHigh, maxExp, outputUnsigned));


                    commands.add(RoutineAdapter.getConfigList(routine1));
                }
                else if (ifmap0_bits == 8 && ifmap1_bits == 8 && vectorExponentIndicator != 0) {
                    // Same operand swap as Sub for indicator 1, so the exponent input lands in
                    // slot B; the swap stays in the fields.
                    if (vectorExponentIndicator == 1) {
                        // only possible if vads instruction support vector exponent as second input
                        boolean unsignedATemp = unsignedA;
                        unsignedA = unsignedB;
                        unsignedB = unsignedATemp;
                        int shiftInATemp = shiftInA;
                        shiftInA = shiftInB;
                        shiftInB = shiftInATemp;
                    }

                    MinTwoVecs8bitsVecExp routine1= new MinTwoVecs8bitsVecExp();

                    // Indicator 2 keeps the natural order; indicator 1 crosses bases, increments
                    // and mode types to match the swap above.
                    routine1.set("IFMAP0_BASE", (vectorExponentIndicator == 2) ? ifmapAbase : ifmapBbase);
                    routine1.set("IFMAP1_BASE", (vectorExponentIndicator == 2) ? ifmapBbase : ifmapAbase);
                    routine1.set("IFMAPA_INC", (vectorExponentIndicator == 2) ? ifmapAInc : ifmapBInc);
                    routine1.set("IFMAPB_INC", (vectorExponentIndicator == 2) ? ifmapBInc : ifmapAInc);
                    routine1.set("IFMAPA_MOD", 0);
                    routine1.set("IFMAPB_MOD", 0);
                    routine1.set("IFMAPA_SHIFT", unsignedA ? 15 + shiftInA : 16 + shiftInA);
                    routine1.set("IFMAPB_SHIFT", unsignedB ? 15 + shiftInB : 16 + shiftInB);
                    routine1.set("LOOP_SIZE", loopSize);
                    routine1.set("IFMAPA_MODE_TYPE", (vectorExponentIndicator == 2) ? ifmap0.getMant().getModeType() : ifmap1.getMant().getModeType() );
                    routine1.set("IFMAPB_MODE_TYPE", (vectorExponentIndicator == 2) ? ifmap1.getMant().getModeType() : ifmap0.getMant().getModeType() );
                    routine1.set("OFMAP_MODE_TYPE", ofmap.getMant().getModeType());
                    routine1.set("OFMAP_BASE", ofmapBase);
                    routine1.set("OFMAP_INC", ofmapInc);
                    routine1.set("OFMAP_MOD", 0);
                    routine1.set("RELU_MODE_TYPE", 1);
                    routine1.set("VQUANT_SHIFT", shiftOut + (ofmap.getMant().getUnsigned() ? 1 : 0));
                    routine1.set("IFMAPB_EXP_BASE", expVecBase);
                    routine1.set("RELU_THR", calcReluThFxp(reluThHigh, maxExp, outputUnsigned));

                    commands.add(RoutineAdapter.getConfigList(routine1));
                }

                else if (ifmap0_bits == 16 && ifmap1_bits == 16  && vectorExponentIndicator == 0) {
                    // 16-bit minimum through its driver, whose threshold uses outExp rather than
                    // maxExp.
                    RoutineDriver driver =  new MinTwoVecs16bitsDriver();

                    setParamData("reluThr", calcReluThFxp(reluThHigh, outExp, ofmap.getMant().getUnsigned()));

                    // TODO: Generalize for slice mode?
                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                }

                else if (ifmap0_bits == 16 && ifmap1_bits == 16  && vectorExponentIndicator != 0) {
                    // 16-bit minimum with a vector exponent on a third input port.
                    RoutineDriver driver =  new MinTwoVecs16bitsVecExpDriver();

                    setParamData("reluThr", calcReluThFxp(reluThHigh, outExp, ofmap.getMant().getUnsigned()));

                    // TODO: Generalize for slice mode?
                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getInputPortName(2), expVecBase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(2), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                }

                break;
            }
            case "Max": {
                /*
                 TODO: not tested with more than one dim
                 assume ofmap has the same shape as the ifmap
                 TODO: enable input/output in slice?
                 */
                boolean outputUnsigned = ofmap.getMant().getUnsigned();

                int ifmap0_bits = ifmap0.getMant().getBits();
                int ifmap1_bits = ifmap1.getMant().getBits();


                if (ifmap0_bits == 8 && ifmap1_bits == 8 && vectorExponentIndicator == 0) {
                    // Scalar-exponent 8-bit maximum, configured exactly like the Min routine apart
                    // from the routine class.
                    MaxTwoVecs routine1 = new MaxTwoVecs();

                    routine1.set("IFMAP0_BASE", ifmapAbase);
                    routine1.set("IFMAP1_BASE", ifmapBbase);
                    routine1.set("IFMAPA_INC", ifmapAInc);
                    routine1.set("IFMAPB_INC", ifmapBInc);
                    routine1.set("IFMAPA_MOD", 0);
                    routine1.set("IFMAPB_MOD", 0);
                    routine1.set("IFMAPA_SHIFT", unsignedA ? 15 + shiftInA : 16 + shiftInA);
                    routine1.set("IFMAPB_SHIFT", unsignedB ? 15 + shiftInB : 16 + shiftInB);
                    routine1.set("LOOP_SIZE", loopSize);
                    routine1.set("IFMAPA_MODE_TYPE", ifmap0.getMant().getModeType());
                    routine1.set("IFMAPB_MODE_TYPE", ifmap1.getMant().getModeType());
                    routine1.set("OFMAP_MODE_TYPE", ofmap.getMant().getModeType());
                    routine1.set("OFMAP_BASE", ofmapBase);
                    routine1.set("OFMAP_INC", ofmapInc);
                    routine1.set("OFMAP_MOD", 0);
                    routine1.set("RELU_MODE_TYPE", 1);
                    // Quantisation shift is shiftOut plus 1 for an unsigned output, as in Min.
                    routine1.set("VQUANT_SHIFT", shiftOut + (ofmap.getMant().getUnsigned() ? 1 : 0));
                    routine1.set("RELU_THR", calcReluThFxp(reluThHigh, maxExp, outputUnsigned));


                    commands.add(RoutineAdapter.getConfigList(routine1));
                }
                else if (ifmap0_bits == 8 && ifmap1_bits == 8 && vectorExponentIndicator != 0) {
                    // Same operand swap as Sub and Min for indicator 1; the swap stays in the
                    // fields.
                    if (vectorExponentIndicator == 1) {
                        // only possible if vads instruction support vector exponent as second input
                        boolean unsignedATemp = unsignedA;
                        unsignedA = unsignedB;
                        unsignedB = unsignedATemp;
                        int shiftInATemp = shiftInA;
                        shiftInA = shiftInB;
                        shiftInB = shiftInATemp;
                    }

                    MaxTwoVecs8bitsVecExp routine1= new MaxTwoVecs8bitsVecExp();

                    routine1.set("IFMAP0_BASE", (vectorExponentIndicator == 2) ? ifmapAbase : ifmapBbase);
                    routine1.set("IFMAP1_BASE", (vectorExponentIndicator == 2) ? ifmapBbase : ifmapAbase);
                    routine1.set("IFMAPA_INC", (vectorExponentIndicator == 2) ? ifmapAInc : ifmapBInc);
                    routine1.set("IFMAPB_INC", (vectorExponentIndicator == 2) ? ifmapBInc : ifmapAInc);
                    routine1.set("IFMAPA_MOD", 0);
                    routine1.set("IFMAPB_MOD", 0);
                    routine1.set("IFMAPA_SHIFT", unsignedA ? 15 + shiftInA : 16 + shiftInA);
                    routine1.set("IFMAPB_SHIFT", unsignedB ? 15 + shiftInB : 16 + shiftInB);
                    routine1.set("LOOP_SIZE", loopSize);
                    routine1.set("IFMAPA_MODE_TYPE", (vectorExponentIndicator == 2) ? ifmap0.getMant().getModeType() : ifmap1.getMant().getModeType() );
                    routine1.set("IFMAPB_MODE_TYPE", (vectorExponentIndicator == 2) ? ifmap1.getMant().getModeType() : ifmap0.getMant().getModeType() );
                    routine1.set("OFMAP_MODE_TYPE", ofmap.getMant().getModeType());
                    routine1.set("OFMAP_BASE", ofmapBase);
                    routine1.set("OFMAP_INC", ofmapInc);
                    routine1.set("OFMAP_MOD", 0);
                    routine1.set("RELU_MODE_TYPE", 1);
                    routine1.set("VQUANT_SHIFT", shiftOut + (ofmap.getMant().getUnsigned() ? 1 : 0));
                    routine1.set("IFMAPB_EXP_BASE", expVecBase);
                    routine1.set("RELU_THR", calcReluThFxp(reluThHigh, maxExp, outputUnsigned));

                    commands.add(RoutineAdapter.getConfigList(routine1));
                }


                else if (ifmap0_bits == 16 && ifmap1_bits == 16  && vectorExponentIndicator == 0) {
                    // 16-bit maximum through its driver, whose threshold uses outExp.
                    RoutineDriver driver =  new MaxTwoVecs16bitsDriver();

                    setParamData("reluThr", calcReluThFxp(reluThHigh, outExp, ofmap.getMant().getUnsigned()));

                    // TODO: Generalize for slice mode?
                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                }

                else if (ifmap0_bits == 16 && ifmap1_bits == 16  && vectorExponentIndicator != 0) {
                    // 16-bit maximum with a vector exponent on a third input port.
                    RoutineDriver driver =  new MaxTwoVecs16bitsVecExpDriver();

                    setParamData("reluThr", calcReluThFxp(reluThHigh, outExp, ofmap.getMant().getUnsigned()));

                    // TODO: Generalize for slice mode?
                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getInputPortName(2), expVecBase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(2), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                }

                break;
            }
        }

        //DMA copies:
        boolean inout8bits = ifmap0.getMant().getBits() == ifmap1.getMant().getBits() && ofmap.getMant().getBits() == 8;
        boolean inout16bits = ifmap0.getMant().getBits() == ifmap1.getMant().getBits() && ofmap.getMant().getBits() == ifmap1.getMant().getBits() && ofmap.getMant().getBits() == 16;

        // Each DFM input gets an AGU source copy sized against the output, so a smaller or
        // one-element input is repeated up to the output's element count.
        if (dfmInAMode){
            // Integer ratio of output width to input width. Example: a 16-bit output over an 8-bit
            // input gives 2, and equal widths give 1.
            int bitsFactor = (ofmap.getMant().getBits()/ifmap0.getMant().getBits());
            EtensorDescriptor refEtensor = ofmap; // do not take Sib into account!
            // ifmap 0

            // ------- in batch-norm !!!!, we have 8bit mantissa input and we need 16 bit mantissa output
            AguCopy aguCopy = configAGU(ifmap0.getMant(), refEtensor.getMant(), bitsFactor);


            // Configured on the engine whose source address became ifmapAbase above, so the copy
            // and the routine share that stream.
            commands.add(aguCopy.setGetConfigListParamsAndDefaults(sdmaIfmapA));




            // Div also sets a cyclic shift of 0 or 16 on this engine, according to controlFlag.
            if (binaryOpType.equals("Div")) {
                commands.add(addCyclicShiftConfig(sdmaIfmapA, ifmap0.getMant(), controlFlag));
            }
        }

        // Same setup for input B on its own engine.
        if (dfmInBMode){
            int bitsFactor = (ofmap.getMant().getBits()/ifmap1.getMant().getBits());
            EtensorDescriptor refEtensor = ofmap; // do not take Sib into account!

            // ifmap 1
            // ------- in batch-norm !!!!, we have 8bit mantissa input and we need 16 bit mantissa output
            AguCopy aguCopy = configAGU(ifmap1.getMant(), refEtensor.getMant(), bitsFactor);
            commands.add(aguCopy.setGetConfigListParamsAndDefaults(sdmaIfmapB));

            if (binaryOpType.equals("Div")) {
                commands.add(addCyclicShiftConfig(sdmaIfmapB, ifmap1.getMant(), controlFlag));
            }
        }

        if (vectorExponentIndicator > 0) {
            // Indicator 1 takes the exponent of input 0, and any other positive value takes that
            // of input 1.
            EtensorDescriptor constDesc = (vectorExponentIndicator == 1) ? ifmap0 : ifmap1;
            // Ratio uses the mantissa width of the exponent owner, not the exponent tensor's
            // width.
            int bitsFactor = ofmap.getMant().getBits() / constDesc.getMant().getBits();
            EtensorDescriptor refEtensor = ofmap; // do not take Sib into account!
            // The exponent tensor is copied, with the output mantissa as the reference shape.
            AguCopy aguCopy = configAGU(constDesc.getExp(), refEtensor.getMant(), bitsFactor);
            commands.add(aguCopy.setGetConfigListParamsAndDefaults(sdmaExpVec));

            if (binaryOpType.equals("Div")) {
                // For Div the cyclic shift on engine C is built from the mantissa descriptor, not
                // the exponent.
                commands.add(addCyclicShiftConfig(sdmaExpVec, constDesc.getMant(), controlFlag));
            }
        }

        // The sink copy walks the output with its own AGU layout and skips the broadcast logic of
        // configAGU.
        if (dfmOutMode){
            AguCopy dfmCpOfmap = new AguCopy(ofmap.getMant(), SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
            dfmCpOfmap.SetAgu(ofmap.getMant());
            commands.add(dfmCpOfmap.setGetConfigListParamsAndDefaults(sdmaOfmap));

            if (binaryOpType.equals("Equal")) {
                // Equal's output is shifted arithmetically by a default exponent, 8 for unsigned
                // or 7 for signed, minus outExp. Example: a signed output with outExp 3 gives a
                // shift of 4.
                int defaultExp = ofmap.getMant().getUnsigned() ? 8 : 7;

                int shiftL_out = defaultExp - outExp;
                commands.add(addArithShiftConfig(sdmaOfmap, ofmap.getMant(), shiftL_out));
            }

            // The two Div passes write through the same sink with cyclic shift 0 and then 16, and
            // with bitwise-complementary write masks.
            if (binaryOpType.equals("Div")) {
                commands.add(addCyclicShiftConfig(sdmaOfmap, ofmap.getMant(), controlFlag));
                commands.add(addWemConfig(sdmaOfmap, controlFlag));
            }
        }

        // Registers this pass's routine and DMA settings as a single command.
        addNewCommand(commands);
    }

    /**
     * Builds a source AGU copy that streams currentTensor for as many elements as refTensor holds,
     * giving stride 0 to axes where the current tensor is smaller. bitsFactor scales only the
     * reference's SIMD axis, where one current element matches that many reference elements.
     */
    private AguCopy configAGU(TensorDescriptor currentTensor, TensorDescriptor refTensor, int bitsFactor) {
        AguCopy aguCopy = new AguCopy(currentTensor, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
        aguCopy.SetAgu(currentTensor);

        Shape currentShape = currentTensor.getShape();
        // Memory strides are wrapped in a Shape so they can be read per dimension with
        // getDimSizes.
        Shape currentMeminc = new Shape(currentTensor.getMeminc());
        Shape refShape = refTensor.getShape();
        int nofDims = currentShape.getNumOfDim();

        // A one-element 1-D tensor is a pure broadcast: stride 0 and a length of the reference
        // total over bitsFactor on dim 0. Example: a 32-element reference with factor 2 gives
        // length 16.
        if (nofDims == 1 && currentShape.getTotalSize() == 1) {
            aguCopy.setAguIncDimIdx(0, 0);
            aguCopy.setAguLengthDimIdx(refShape.getTotalSize() / bitsFactor, 0);
        }
        else  if (currentShape.getTotalSize() * bitsFactor < refShape.getTotalSize()) {
            // Loops over the reference rank and indexes the current shape with the same k, so the
            // current tensor needs at least that many dimensions.
            for (int k = 0; k < refShape.getNumOfDim(); k++) {
                int currentBitsFactor = k != refTensor.getSimdIdx() ? 1 : bitsFactor;
                // A matching axis keeps its own stride and length, and a smaller one gets stride 0
                // and the reference length over the factor. Example: current [1, 8] against
                // reference [4, 8] with factor 1: dim 0 gets stride 0 and length 4, dim 1 its
                // stride and length 8.
                if (currentShape.getDimSizes(k) * currentBitsFactor == refTensor.getDimSize(k)) {
                    aguCopy.setAguIncDimIdx(currentMeminc.getDimSizes(k), k);
                    aguCopy.setAguLengthDimIdx(currentShape.getDimSizes(k), k);
                }
                else {
                    aguCopy.setAguIncDimIdx(0, k);
                    aguCopy.setAguLengthDimIdx(refTensor.getDimSize(k) / currentBitsFactor, k);
                }
            }
        }

        // The total repeat is always the reference element count, e.g. 32 for a [4, 8] reference.
        aguCopy.setTotalRpt(refTensor.getShape().getTotalSize());

        return aguCopy;
    }

    private ConfigList addWemConfig(IEngines engine, int control) {
        // Flag 0 selects 0xFFFF0000 and any other flag 0x0000FFFF, so the two Div passes use
        // complementary masks.
        Wem wem = new Wem((control == 0)? 0xFFFF0000 : 0x0000FFFF);
        return wem.setGetConfigListParams(engine);
    }


    private ConfigList addCyclicShiftConfig(IEngines engine, TensorDescriptor ifmap, int control) {
        DataManip dataManip = new DataManip(ifmap);

        // The shift is control times 16: 0 on the first Div pass and 16 on the second.
        dataManip.setCyclicShift(control * 16);

        return dataManip.setGetConfigListParams(engine);
    }

    /**
     * Configures a data shift by the given amount with logic shift off, so the shift is
     * arithmetic.
     */
    private ConfigList addArithShiftConfig(IEngines engine, TensorDescriptor ifmap, int shift) {
        DataManip dataManip = new DataManip(ifmap);

        dataManip.setDataShift(shift);
        dataManip.setLogicShift(false);

        return dataManip.setGetConfigListParams(engine);
    }

    /**
     * Converts a positive ReLU bound into a fixed-point fraction of 2^exp scaled by 2^15. With no
     * positive bound the result is 0x7fff for an unsigned output and 0 for a signed one.
     */
    private int calcReluThFxp(double reluThHigh, int exp, boolean outputUnsigned) {
        int reluThHighFxp = (outputUnsigned) ? (int)0x7fff : 0;

        if (reluThHigh > 0) {
            double ml = Math.pow(2, exp);

            // Example: bound 6 with exp 3 gives ml 8 and round(0.75*32768) = 24576. Bounds at or
            // above ml saturate to 0x7fff.
            reluThHighFxp = (reluThHigh >= ml) ? (int)0x7fff : (int) Math.round((reluThHigh / ml) * Math.pow(2, 15));
            // Rounding can turn a small positive bound into 0, so the result is raised to at least
            // 1. Example: bound 0.0001 with exp 3 gives 0.41, rounds to 0 and becomes 1.
            reluThHighFxp = Math.max(1, reluThHighFxp); // may not be equal to zero
        }

        // The value always lies between 0 and 0x7fff, and between 1 and 0x7fff whenever the bound
        // is positive.
        return reluThHighFxp;
    }

}
