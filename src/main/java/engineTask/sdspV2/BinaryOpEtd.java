/*
 * Builds the engine command sets for one two-input elementwise operation, Add, Mul, Sub, Equal,
 * Div, Min or Max, chosen by the box's binaryOpType parameter. The constructor decides once, from
 * widths and memory banks, which operands are read or written through DFM engines instead of
 * direct addresses. getConfiguration runs calcBinaryOpConfiguration once, or twice for Div with
 * control 0 and then 1. Each pass resolves base addresses and increments, picks a driver or
 * routine from the operand widths and vectorExponentIndicator, then appends DFM move and shift
 * commands after the compute command. Driver settings travel through the box's shared parameter
 * data, which each branch writes with setParamData before RoutineAdapter.getConfig reads it.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.EtdConfigSet;
import cfgModel.SizeConstrainEtdBox;

import controlResources.common.EngCapabilities;
import controlResources.common.EnginesCommon;
import controlResources.common.IEngines;

import drivers.sdspV2.sdspa.ArithmeticTwoVecs16bitsVecExpWithParamDriver;
import drivers.sdspV2.sdspa.ArithmeticTwoVecs16bitsWithParamDriver;
import drivers.sdspV2.sdspa.ArithmeticTwoVecs8bitsVecExpWithParamDriver;
import drivers.sdspV2.sdspa.ArithmeticTwoVecs8bitsWithParamDriver;
import drivers.sdspV2.sdspa.DivTwoVecs8bitsDriver;
import drivers.sdspV2.sdspa.DivTwoVecs8bitsVecExpDriver;
import drivers.sdspV2.sdspa.EqualTwoVecs8bitsDriver;
import drivers.sdspV2.sdspa.EqualTwoVecs8bitsVecExpDriver;
import drivers.sdspV2.sdspa.MulTwoVecsInAndOut8or16bitsDriver;
import drivers.sdspV2.sdspa.MulTwoVecsVecExpInAndOut8or16bitsDriver;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.BinaryOpTdb;

import engineTask.sdspV2.services.EtdEnginesConfig;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV2.api.sdspa.AddSimd32With16VecExp;
import routine.sdspV2.api.sdspa.AddTwoVecsNew;
import routine.sdspV2.sdma.DataManip;
import routine.sdspV2.sdma.Wem;

import utils.RoutineDriver;

/**
 * Holds only per-port flags fixed at construction; addresses, increments and shifts are recomputed
 * on every pass from the port and parameter data.
 */
public class BinaryOpEtd extends SizeConstrainEtdBox {

    /**
     * True when the output mantissa is in L2; the output then goes to the DFM sink address of
     * engine slot allocEngineOut with increment 0, and a DFM output move is appended after the
     * compute command.
     */
    private final boolean dfmOutMode;
    /**
     * True when input 0 is fed through a DFM source on engine slot allocEngineA instead of its own
     * address; the constructor holds the width and memory-bank rule, and input 1 follows the same
     * rule with slot allocEngineB.
     */
    private final boolean dfmInAMode;
    private final boolean dfmInBMode;
    /**
     * Whether the exponent vector of the input named by vectorExponentIndicator is read through
     * DFM; it stays false when the indicator is neither 1 nor 2, and is not final because the
     * constructor assigns it in two steps.
     */
    private boolean dfmModeInExpMode;
    /**
     * Mantissa signedness of inputs 0 and 1; only the 16/8/8 Add routine reads them, to pick a
     * base shift of 15 for unsigned and 16 for signed data.
     */
    private final boolean unsignedA;
    private final boolean unsignedB;
    /**
     * Slot indices passed to getEng: one engine each for input A, input B, the exponent vector and
     * the output, requested only for the ports that use DFM.
     */
    private final int allocEngineA = 0;
    private final int allocEngineB = 1;
    private final int allocEngineC = 2;
    private final int allocEngineOut = 3;
    /**
     * 0 means no exponent vector, 1 takes it from input 0 and 2 from input 1. Field initializers
     * run after super(...) returns and before the constructor body, so the constructor can already
     * read this value.
     */
    private final int vectorExponentIndicator = getParamData(BinaryOpTdb.vectorExponentIndicator).getInt();
    private final int simdBroadcastIndicator = getParamData(BinaryOpTdb.simdBroadcastIndicator).getInt();



    /**
     * Derives the DFM and signedness flags once from the port descriptors and passes the input
     * count 2 to the base class; since the flags are final, every later pass uses these same
     * values.
     */
    public BinaryOpEtd(BinaryOpTdb binaryOpTdb) {
        super(binaryOpTdb, 2);
        unsignedA = ((EtensorDescriptor)binaryOpTdb.getPortData(getInPortName(0))).getMant().getUnsigned();
        unsignedB = ((EtensorDescriptor)binaryOpTdb.getPortData(getInPortName(1))).getMant().getUnsigned();
        dfmModeInExpMode = false;
        // Only the input named by the indicator is checked; for example, indicator 2 with input
        // 1's exponent in L2 sets the flag, while input 0's exponent bank is ignored.
        if (vectorExponentIndicator == 1) {
            dfmModeInExpMode = ((EtensorDescriptor) binaryOpTdb.getPortData(getInPortName(0))).getExp().getMemBankName().equals(MemBankNames.L2);
        }
        if (vectorExponentIndicator == 2) {
            dfmModeInExpMode = ((EtensorDescriptor) binaryOpTdb.getPortData(getInPortName(1))).getExp().getMemBankName().equals(MemBankNames.L2);
        }
        dfmOutMode = ((EtensorDescriptor) binaryOpTdb.getPortData(getOutPortName())).getMant().getMemBankName().equals(MemBankNames.L2);
        // True when widths are not uniform as seen from input 1: input 0 differs from input 1, or
        // the output differs from input 1. Example: inputs 16 and 8 with an 8-bit output give
        // true; 8, 8, 8 and 16, 16, 16 give false.
        boolean isBatchNormSpecialCase = ((EtensorDescriptor)binaryOpTdb.getPortData(getInPortName(0))).getMant().getBits() != ((EtensorDescriptor) binaryOpTdb.getPortData(getInPortName(1))).getMant().getBits() ||
                ((EtensorDescriptor)getPortData(getOutPortName())).getMant().getBits() != ((EtensorDescriptor) binaryOpTdb.getPortData(getInPortName(1))).getMant().getBits();
        // In the uniform case any 8-bit or 16-bit input, or any input in L2, goes through DFM; in
        // the mixed-width case only an L2 input does. Example: a uniform 8-bit input in a bank
        // other than L1_SDSPA and L2 still uses DFM.
        boolean dfmInAModeTemp = !isBatchNormSpecialCase ? ((EtensorDescriptor)binaryOpTdb.getPortData(getInPortName(0))).getMant().getBits() == 8 ||
                ((EtensorDescriptor)binaryOpTdb.getPortData(getInPortName(0))).getMant().getBits() == 16 ||
                ((EtensorDescriptor)binaryOpTdb.getPortData(getInPortName(0))).getMant().getMemBankName().equals(MemBankNames.L2) :
                ((EtensorDescriptor)binaryOpTdb.getPortData(getInPortName(0))).getMant().getMemBankName().equals(MemBankNames.L2);
        // An input already in L1_SDSPA is always addressed directly, overriding the rule above
        // even for 8-bit or 16-bit data.
        if (((EtensorDescriptor)binaryOpTdb.getPortData(getInPortName(0))).getMant().memBankName.equals(MemBankNames.L1_SDSPA)) {
            dfmInAModeTemp = false;
        }
        dfmInAMode = dfmInAModeTemp;
        // Input 1 gets the same width, L2 and L1_SDSPA rule, producing dfmInBMode.
        boolean dfmInBModeTemp = !isBatchNormSpecialCase ? ((EtensorDescriptor)binaryOpTdb.getPortData(getInPortName(1))).getMant().getBits() == 8 ||
                ((EtensorDescriptor)binaryOpTdb.getPortData(getInPortName(1))).getMant().getBits() == 16 ||
                ((EtensorDescriptor)binaryOpTdb.getPortData(getInPortName(1))).getMant().getMemBankName().equals(MemBankNames.L2) :
                ((EtensorDescriptor)binaryOpTdb.getPortData(getInPortName(1))).getMant().getMemBankName().equals(MemBankNames.L2);
        if (((EtensorDescriptor)binaryOpTdb.getPortData(getInPortName(1))).getMant().memBankName.equals(MemBankNames.L1_SDSPA)) {
            dfmInBModeTemp = false;
        }
        dfmInBMode = dfmInBModeTemp;
    }

    /**
     * Div ends with two command sets because each pass calls addNewCommand; the second pass
     * differs only by control 1, which selects a cyclic shift of 16 and the upper write mask.
     * getFinalEtdConfigList is returned after all passes have appended their sets.
     */
    public EtdConfigSet getConfiguration() {
        calcBinaryOpConfiguration(0);
        String binaryOpType = getParamData(BinaryOpTdb.binaryOpType).getString();
        if (binaryOpType.equals("Div")) {
            calcBinaryOpConfiguration(1);
        }
        return getFinalEtdConfigList();
    }

    /**
     * Builds one command set and appends it with addNewCommand. The order is fixed: the compute
     * command first, then the DFM input moves, then the DFM output move. Unsupported Mul, Sub, Min
     * and Max width combinations throw a RuntimeException.
     */
    private void calcBinaryOpConfiguration(final int controlFlag) {
        EtensorDescriptor ifmap0 = (EtensorDescriptor) getPortData(getInPortName(0));
        EtensorDescriptor ifmap1 = (EtensorDescriptor) getPortData(getInPortName(1));
        EtensorDescriptor lut = (EtensorDescriptor) getPortData(BinaryOpTdb.lutPort);
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData(getOutPortName());
        String binaryOpType = getParamData(BinaryOpTdb.binaryOpType).getString();
        // Shift parameters for input 0, input 1 and the output; shiftOut is adjusted below per
        // operation before it reaches a routine or the relu threshold.
        int shiftInA = getParamData(BinaryOpTdb.input0Shift).getInt();
        int shiftInB = getParamData(BinaryOpTdb.input1Shift).getInt();
        int shiftOut = getParamData(BinaryOpTdb.outputShift).getInt();
        // Log2 scale of the output; it feeds the relu threshold and, for Equal, both the driver
        // output shift and the extra shift on the DFM output path.
        int outExp= getParamData("ofmapQinfoLog2Ml").getInt();
        double reluThHigh = getParamData("reluThHigh").getDouble();
        int maxExp = 0;
        if (binaryOpType.equals("Max") || binaryOpType.equals("Min")) {
            maxExp = getParamData("maxExp").getInt();
        }

        // Address resolver for the DSPA engine type; every direct base address below, including
        // the Div LUT addresses, comes from it.
        AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

        // All-zero index with the rank of input 0's mantissa; it is also used for the
        // first-element address of input 1, the exponent vector and the output, so those tensors
        // must accept an index of that rank.
        List<Integer> indices0 = Calc.getConstList(ifmap0.getMant().getNofDim(), 0);
        int ifmapAbase, ifmapAInc, ifmapBbase, ifmapBInc, ofmapBase,ofmapInc, loopSize, expVecBase;

        Command commands = new Command();
        setEtdName("BinaryOp");

        // Engines stay EnginesCommon.UNDEFINED for directly addressed ports; those entries still
        // enter the DFM move map below but produce no command because their flag is false.
        IEngines sdmaIfmapA = EnginesCommon.UNDEFINED;
        // Direct mode: base at the first element, increment 0 for a one-element tensor so that
        // single value is reused at every step, otherwise the stride of dimension 0. Example: a
        // scalar input against a 64-element output is read 64 times at one address.
        if(!dfmInAMode) {
            ifmapAbase = addrManager.getAddr(ifmap0.getMant(), indices0);
            if (ifmap0.getMant().getShape().getTotalSize() == 1) {
                ifmapAInc = 0;
            } else {
                ifmapAInc = ifmap0.getMant().getMeminc().get(0);
            }
        } else {
            // DFM mode: the engine in slot allocEngineA supplies a source address, and the
            // increment is 0 so the compute routine reads that one address at every step.
            sdmaIfmapA = getEng(allocEngineA);
            ifmapAbase = getDfmAddr(sdmaIfmapA, EngCapabilities.CopyType.DFM_SRC);
            ifmapAInc = 0;
        }

        IEngines sdmaIfmapB = EnginesCommon.UNDEFINED;
        // Input 1 follows the same direct or DFM rule, using engine slot allocEngineB.
        if(!dfmInBMode) {
            ifmapBbase = addrManager.getAddr(ifmap1.getMant(), indices0);
            if (ifmap1.getMant().getShape().getTotalSize() == 1) {
                ifmapBInc = 0;
            } else {
                ifmapBInc = ifmap1.getMant().getMeminc().get(0);
            }
        } else {
            sdmaIfmapB = getEng(allocEngineB);
            ifmapBbase = getDfmAddr(sdmaIfmapB, EngCapabilities.CopyType.DFM_SRC);
            ifmapBInc = 0;
        }

        // Stays 0 when there is no exponent vector; the branches without an exponent vector never
        // pass it on.
        expVecBase = 0;
        IEngines sdmaExpVec = EnginesCommon.UNDEFINED;
        // Indicator 1 takes input 0's exponent and any other positive value takes input 1's; in
        // DFM mode the exponent comes through engine slot allocEngineC instead.
        if (vectorExponentIndicator > 0) {
            if (!dfmModeInExpMode) {
                TensorDescriptor ifmapExp = vectorExponentIndicator == 1 ? ifmap0.getExp() : ifmap1.getExp();
                expVecBase = addrManager.getAddr(ifmapExp, indices0);
            } else {
                sdmaExpVec = getEng(allocEngineC);
                expVecBase = getDfmAddr(sdmaExpVec, EngCapabilities.CopyType.DFM_SRC);
            }
        }

        IEngines sdmaOfmap = EnginesCommon.UNDEFINED;
        // A directly addressed output is written with unit increment regardless of its stored
        // stride, while a DFM output uses the sink address of slot allocEngineOut with increment
        // 0.
        if(!dfmOutMode) {
            ofmapBase = addrManager.getAddr(ofmap.getMant(), indices0);
            ofmapInc = 1;
        }
        else{
            sdmaOfmap = getEng(allocEngineOut);
            ofmapBase = getDfmAddr(sdmaOfmap, EngCapabilities.CopyType.DFM_SNK);
            ofmapInc = 0;
        }
        // The output element count sets the loop length for every routine; one-element inputs keep
        // up through their zero increment.
        loopSize = ofmap.getMant().getShape().getTotalSize();

        // Each named case emits exactly one compute command or throws. Variables declared under
        // Add, the bit widths and reluThr8bitOutInt, are in scope for the whole switch block, so
        // later cases assign them again. Every setParamData call must come before
        // RoutineAdapter.getConfig, which receives the whole parameter data.
        switch (binaryOpType) {
            case "Add":
                // Arithmetic type 7 is written for the parameter-driven drivers; Sub, Min and Max
                // write 8, 13 and 12 in the same way.
                setParamData("arithmeticType", 7);
                int ifmap0_bits = ifmap0.getMant().getBits();
                int ifmap1_bits = ifmap1.getMant().getBits();
                int ofmap_bits = ofmap.getMant().getBits();

                if ((ifmap0_bits == 16) && (ifmap1_bits == 8) && (ofmap_bits == 8)){ //special case for batch norm where the inputs of a different size but output is the same as input of smaller size
                    shiftOut = -shiftOut;
                }
                // A negative output shift switches on ML mode and is moved one step toward zero.
                // Example: shiftOut -3 gives modeMl 1 and shiftOut -2; in the 16/8/8 case a
                // configured 3 is first flipped to -3 and also ends at -2.
                int modeMl = 0;
                if (shiftOut < 0) {
                    modeMl = 1;
                    shiftOut = shiftOut + 1;
                }
                // The threshold uses the shift after the ML adjustment but before the unsigned
                // increment below, and assumes a 16-bit output. Example: reluThHigh 6.0, outExp 3
                // and shiftOut 0 give 6/8 of 32768, which is 24576.
                int reluThr8bitOutInt = calcReluThFxp(reluThHigh, outExp + shiftOut, ofmap.getMant().getUnsigned());
                // Unsigned outputs get one more output shift; only the two routine-based Add
                // branches read shiftOut after this, the driver branches do not.
                if (ofmap.getMant().getUnsigned())
                    shiftOut += 1;

                // 16-bit input 0 with 8-bit input 1 and 8-bit output uses the
                // AddSimd32With16VecExp routine. With SIMD index 0 it walks input 0 in one loop of
                // loopSize with step 2; otherwise it steps 1 across the dimensions before the SIMD
                // axis and jumps twice that span between rows.
                if ((ifmap0_bits == 16) && (ifmap1_bits == 8) && (ofmap_bits == 8)){
                    int inc1D = 2;
                    int rpt1D = loopSize;
                    int inc2D = 0;
                    int rpt2D = 0;
                    // Example: SIMD index 1, dimension 0 of size 4 and loopSize 12 give inc1D 1,
                    // rpt1D 4, inc2D 8 and rpt2D 3.
                    if(ifmap0.getMant().getSimdIdx() > 0){
                        int totalDimSizeNoSImdAxis = 1;
                        for(int i=0; i<ifmap0.getMant().getSimdIdx(); i++)
                            totalDimSizeNoSImdAxis *= ifmap0.getMant().getDimSize(i);
                        inc1D = 1;
                        rpt1D = totalDimSizeNoSImdAxis;
                        inc2D = rpt1D*2;
                        rpt2D = loopSize/rpt1D;
                    }
                    int ifmapNofDim = ifmap0.getMant().getShape().getDimSizes().size();
                    // The assertion is checked only when assertions are enabled; the offset below
                    // is sized from input 0 but indexed by the output's SIMD axis, so both ranks
                    // must match.
                    assert ifmapNofDim == ofmap.getMant().getShape().getDimSizes().size(): "ifmap and ofmap must have the same number of dimensions";
                    int simdIdx = ofmap.getMant().getSimdIdx();
                    List<Integer> ifmap1Offset = Calc.getConstList(ifmapNofDim, 0);
                    // A one-step offset along the SIMD axis gives the second base of input 0:
                    // IFMAPA1_BASE is its first element and IFMAPA0_BASE the next one along that
                    // axis.
                    ifmap1Offset.set(simdIdx, 1);

                    AddSimd32With16VecExp routine = new AddSimd32With16VecExp();
                    routine.set("IFMAPA1_BASE", addrManager.getAddr(ifmap0.getMant()));
                    routine.set("IFMAPA0_BASE", addrManager.getAddr(ifmap0.getMant(), ifmap1Offset));
                    // The B operand, its increment and both mode types come from input 1 only when
                    // the indicator is 2; for any other indicator they come from input 0's direct
                    // or DFM values.
                    routine.set("IFMAPB_BASE", vectorExponentIndicator == 2 ? ifmapBbase : ifmapAbase);
                    routine.set("IFMAPB_EXP_BASE", expVecBase);
                    routine.set("OFMAP_BASE", ofmapBase);
                    routine.set("IFMAPA_INC_1D", inc1D);
                    routine.set("IFMAPA_RPT_1D", rpt1D);
                    routine.set("IFMAPA_INC_2D", inc2D);
                    routine.set("IFMAPA_RPT_2D", rpt2D);
                    routine.set("IFMAPB_INC", vectorExponentIndicator == 2 ? ifmapBInc : ifmapAInc);
                    routine.set("IFMAPB_MOD", 0);
                    routine.set("OFMAP_INC", ofmapInc);
                    routine.set("OFMAP_MOD", 0);
                    routine.set("LOOP_SIZE", loopSize);
                    routine.set("IFMAPB_MODE_TYPE", vectorExponentIndicator == 2 ? ifmap1.getMant().getModeType() : ifmap0.getMant().getModeType());
                    routine.set("IFMAPB_EXP_MODE_TYPE", vectorExponentIndicator == 2 ? ifmap1.getExp().getModeType() : ifmap0.getExp().getModeType());
                    // Base shift 15 for unsigned and 16 for signed inputs, plus the configured
                    // shift. Example: a signed input with shift 2 gives 18.
                    routine.set("IFMAPA_SHIFT", unsignedA ? 15 + shiftInA : 16 + shiftInA);
                    routine.set("IFMAPB_SHIFT", unsignedB ? 15 + shiftInB : 16 + shiftInB);
                    routine.set("OFMAP_MODE_TYPE", ofmap.getMant().getModeType());
                    // The signed output shift is split into two non-negative fields. Example:
                    // shiftOut -2 gives POS 0 and NEG 2, while shiftOut 1 gives POS 1 and NEG 0.
                    routine.set("OFMAP_POS_SHIFT", Math.max(shiftOut, 0));
                    routine.set("OFMAP_NEG_SHIFT", Math.max(-shiftOut, 0));
                    // This routine does not use reluThr8bitOutInt; it takes the 16-bit limit 32767
                    // for unsigned output and 0 for signed output.
                    routine.set("RELU_THR", ofmap.getMant().getUnsigned() ? 32767 : 0);
                    routine.set("VADD_ML_MODE", modeMl);
                    // No expected cycle count is set on this list, unlike the general Add routine
                    // below.
                    commands.add(RoutineAdapter.getConfigList(routine));
                    break;
                }else if (ifmap0_bits == 8 && ifmap1_bits == 8 && vectorExponentIndicator == 0) {
                    RoutineDriver driver = new ArithmeticTwoVecs8bitsWithParamDriver();
                    setParamData("reluThr", reluThr8bitOutInt);

                    // LinkedHashMap keeps the insertion order input 0, input 1, output, each keyed
                    // by the driver's own port name.
                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    // DFM flags go into the parameter data as 1 or 0 under the driver's DFM port
                    // names, telling the driver which ports are read or written through DFM.
                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);



                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                    break;
                }else if (ifmap0_bits == 8 && ifmap1_bits == 8 && vectorExponentIndicator != 0){
                    // Same as the branch above, plus the exponent vector as driver input 2 with
                    // its own DFM flag.
                    RoutineDriver driver = new ArithmeticTwoVecs8bitsVecExpWithParamDriver();
                    setParamData("reluThr", reluThr8bitOutInt);

                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getInputPortName(2), expVecBase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(2), dfmModeInExpMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                    break;
                }else if (ifmap0_bits == 16 && ifmap1_bits == 16 && vectorExponentIndicator == 0) {
                    // 16-bit inputs use the 16-bit drivers with the same threshold computed for a
                    // 16-bit output; the output width is not checked.
                    RoutineDriver driver = new ArithmeticTwoVecs16bitsWithParamDriver();

                    setParamData("reluThr", reluThr8bitOutInt);

                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);


                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                    break;
                }else if (ifmap0_bits == 16 && ifmap1_bits == 16 && vectorExponentIndicator != 0) {
                    RoutineDriver driver = new ArithmeticTwoVecs16bitsVecExpWithParamDriver();

                    setParamData("reluThr", reluThr8bitOutInt);

                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getInputPortName(2), expVecBase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(2), dfmModeInExpMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);


                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                    break;
                }else { //general add since the driver doesn't support all cases
                    // Catches every width pair the branches above skip, for example 8-bit input 0
                    // with 16-bit input 1. It uses the increments computed earlier, negates input
                    // 1's shift, passes no input 0 shift, and sets loopSize as both predicate
                    // values.
                    AddTwoVecsNew routine = new AddTwoVecsNew();
                    routine.set("IFMAP_ch0_BASE", ifmapAbase);
                    routine.set("IFMAP_ch1_BASE", ifmapBbase);
                    routine.set("IFMAPA_INC", ifmapAInc);
                    routine.set("IFMAPB_INC", ifmapBInc);
                    routine.set("IFMAP_MOD", 0);
                    routine.set("SHIFT_IN_B", -shiftInB);
                    routine.set("DELTA_SHIFT_IN_ML_POS", Math.max(shiftOut, 0));
                    routine.set("DELTA_SHIFT_IN_ML_NEG", Math.max(-shiftOut, 0));
                    routine.set("LOOP_SIZE", loopSize);
                    routine.set("MODE_TYPER", ofmap.getMant().getModeType());
                    routine.set("MODE_ML", modeMl);
                    routine.set("OFMAP_BASE", ofmapBase);
                    routine.set("OFMAP_INC", ofmapInc);
                    routine.set("OFMAP_MOD", 0);
                    routine.set("IFMAP_A_PREDICAT_VALUE", loopSize);
                    routine.set("IFMAP_B_PREDICAT_VALUE", loopSize);

                    ConfigList cfgList = RoutineAdapter.getConfigList(routine);
                    // Expected cycles are the default driver overhead plus one per output element.
                    // Example: 1000 elements give defaultOverhead + 1000.
                    cfgList.setExpectedCycles(RoutineDriver.defaultOverhead + loopSize);
                    commands.add(cfgList);
                    break;
                }
            case "Mul":
                ifmap0_bits = ifmap0.getMant().getBits();
                ifmap1_bits = ifmap1.getMant().getBits();
                ofmap_bits = ofmap.getMant().getBits();

                // Given the equality tests, this holds only when all three widths are 8 or all
                // three are 16. Example: 16, 16, 16 passes through the ifmap1_bits == 16 term,
                // while 8, 8, 16 fails the output test and reaches the exception.
                if (((ifmap0_bits == 8 || ifmap1_bits == 16) && ifmap0_bits == ifmap1_bits && ofmap_bits == ifmap0_bits) && vectorExponentIndicator == 0) {
                    MulTwoVecsInAndOut8or16bitsDriver driver = new MulTwoVecsInAndOut8or16bitsDriver();
                    // Mul writes no arithmeticType and ignores shiftOut; its threshold uses the
                    // unadjusted outExp and the real output width. Example: reluThHigh 6.0, outExp
                    // 3, signed 8-bit output give round(6/8 * 128) = 96.
                    int reluThrInt = calcReluThFxp(reluThHigh, outExp, ofmap.getMant().getUnsigned(), ofmap.getMant().getBits());
                    setParamData("reluThr", reluThrInt);

                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                    break;
                }else if (((ifmap0_bits == 8 || ifmap1_bits == 16) && ifmap0_bits == ifmap1_bits && ofmap_bits == ifmap0_bits) && vectorExponentIndicator != 0) {
                    MulTwoVecsVecExpInAndOut8or16bitsDriver driver = new MulTwoVecsVecExpInAndOut8or16bitsDriver();
                    setParamData("reluThr", calcReluThFxp(reluThHigh, outExp, ofmap.getMant().getUnsigned() , ofmap.getMant().getBits()));

                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    // The exponent base is keyed by the literal port name input2 rather than a
                    // driver port-name lookup.
                    memParams.put("input2", expVecBase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(2), dfmModeInExpMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                    break;
                }else{
                    // Any other Mul combination, such as mixed widths, stops configuration with a
                    // RuntimeException naming all three widths and the indicator.
                    throw new RuntimeException("Mul function not defined for: ifmap0_bits=" + ifmap0_bits + " ifmap1_bits=" + ifmap1_bits + " ofmap_bits=" + ofmap_bits + " vectorExponentIndicator=" + vectorExponentIndicator);
                }
            case "Sub":
                setParamData("arithmeticType", 8);
                ifmap0_bits = ifmap0.getMant().getBits();
                ifmap1_bits = ifmap1.getMant().getBits();
                ofmap_bits = ofmap.getMant().getBits();

                // Sub, Min and Max apply the same sign flip and one-step move toward zero as Add,
                // but set no ML mode and add no unsigned increment; the adjusted shift only feeds
                // the threshold.
                if ((ifmap0_bits == 16) && (ifmap1_bits == 8) && (ofmap_bits == 8)){
                    shiftOut = -shiftOut;
                }
                if (shiftOut < 0) {
                    shiftOut = shiftOut + 1;
                }
                reluThr8bitOutInt = calcReluThFxp(reluThHigh, outExp + shiftOut, ofmap.getMant().getUnsigned());

                // The 8-bit Sub branches also require an 8-bit output, while the 16-bit ones do
                // not check it; for example, widths 8, 8, 16 fall through to the exception.
                if (ifmap0_bits == 8 && ifmap1_bits == 8 && ofmap_bits == 8 && vectorExponentIndicator == 0){
                    RoutineDriver driver = new ArithmeticTwoVecs8bitsWithParamDriver();
                    setParamData("reluThr", reluThr8bitOutInt);

                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                    break;
                }else if (ifmap0_bits == 8 && ifmap1_bits == 8 && ofmap_bits == 8 && vectorExponentIndicator != 0){
                    RoutineDriver driver = new ArithmeticTwoVecs8bitsVecExpWithParamDriver();
                    setParamData("reluThr", reluThr8bitOutInt);

                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getInputPortName(2), expVecBase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(2), dfmModeInExpMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                    break;
                }else if (ifmap0_bits == 16 && ifmap1_bits == 16 && vectorExponentIndicator == 0){
                    RoutineDriver driver = new ArithmeticTwoVecs16bitsWithParamDriver();
                    setParamData("reluThr", reluThr8bitOutInt);

                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                    break;
                }else if (ifmap0_bits == 16 && ifmap1_bits == 16 && vectorExponentIndicator != 0){
                    RoutineDriver driver = new ArithmeticTwoVecs16bitsVecExpWithParamDriver();
                    setParamData("reluThr", reluThr8bitOutInt);

                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getInputPortName(2), expVecBase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(2), dfmModeInExpMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                    break;
                }else {
                    throw new RuntimeException("Sub function not defined for: ifmap0_bits=" + ifmap0_bits + " ifmap1_bits=" + ifmap1_bits + " ofmap_bits=" + ofmap_bits + " vectorExponentIndicator=" + vectorExponentIndicator);
                }
            case "Equal":
                // Equal checks no widths and passes outExp as the output shift; for an L2 output,
                // an arithmetic shift is also appended after the DFM output move below.
                if (vectorExponentIndicator == 0) {
                    RoutineDriver driver = new EqualTwoVecs8bitsDriver();
                    int outputShift = outExp;
                    setParamData("outputShift", outputShift);

                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                    break;
                }else {
                    RoutineDriver driver = new EqualTwoVecs8bitsVecExpDriver();
                    int outputShift = outExp;
                    setParamData("outputShift", outputShift);

                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getInputPortName(2), expVecBase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(2), dfmModeInExpMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                    break;
                }
            case "Div":
                // Div computes its threshold from the unadjusted outExp at 16 bits; only this
                // branch without an exponent vector also passes shiftOut as outputShift. Both Div
                // passes repeat this selection.
                if (vectorExponentIndicator == 0) {
                    RoutineDriver driver = new DivTwoVecs8bitsDriver();

                    reluThr8bitOutInt = calcReluThFxp(reluThHigh, outExp, ofmap.getMant().getUnsigned());
                    setParamData("reluThr", reluThr8bitOutInt);
                    setParamData("outputShift", shiftOut);

                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    int simdIdx = 0;
                    // LUT ports 0, 1 and 2 receive the LUT's first element and the elements at
                    // offsets 10 and 15 along dimension 0, since simdIdx is fixed at 0.
                    int lutNofDim = lut.getMant().getShape().getDimSizes().size();
                    List<Integer> lut1Offset = Calc.getConstList(lutNofDim, 0);
                    lut1Offset.set(simdIdx, 5);
                    List<Integer> lut2Offset = Calc.getConstList(lutNofDim, 0);
                    lut2Offset.set(simdIdx, 10);
                    List<Integer> lut3Offset = Calc.getConstList(lutNofDim, 0);
                    lut3Offset.set(simdIdx, 15);
                    memParams.put(driver.getLutPortName(0), addrManager.getAddr(lut.getMant()));
                    memParams.put(driver.getLutPortName(1), addrManager.getAddr(lut.getMant(), lut2Offset));
                    memParams.put(driver.getLutPortName(2), addrManager.getAddr(lut.getMant(), lut3Offset));

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                    break;
                }else {
                    // Same as the Div branch above plus the exponent vector as driver input 2;
                    // outputShift is not written here.
                    RoutineDriver driver = new DivTwoVecs8bitsVecExpDriver();

                    reluThr8bitOutInt = calcReluThFxp(reluThHigh, outExp, ofmap.getMant().getUnsigned());
                    setParamData("reluThr", reluThr8bitOutInt);

                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getInputPortName(2), expVecBase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    int simdIdx = 0;
                    int lutNofDim = lut.getMant().getShape().getDimSizes().size();
                    List<Integer> lut1Offset = Calc.getConstList(lutNofDim, 0);
                    lut1Offset.set(simdIdx, 5);
                    List<Integer> lut2Offset = Calc.getConstList(lutNofDim, 0);
                    lut2Offset.set(simdIdx, 10);
                    List<Integer> lut3Offset = Calc.getConstList(lutNofDim, 0);
                    lut3Offset.set(simdIdx, 15);
                    memParams.put(driver.getLutPortName(0), addrManager.getAddr(lut.getMant()));
                    memParams.put(driver.getLutPortName(1), addrManager.getAddr(lut.getMant(), lut2Offset));
                    memParams.put(driver.getLutPortName(2), addrManager.getAddr(lut.getMant(), lut3Offset));

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(2), dfmModeInExpMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                    break;
                }
            case "Min":
                // Min and Max use arithmetic types 13 and 12 and the four driver branches of Add,
                // without its routine cases, and do not check the output width.
                setParamData("arithmeticType", 13);
                ifmap0_bits = ifmap0.getMant().getBits();
                ifmap1_bits = ifmap1.getMant().getBits();
                ofmap_bits = ofmap.getMant().getBits();

                if ((ifmap0_bits == 16) && (ifmap1_bits == 8) && (ofmap_bits == 8)){
                    shiftOut = -shiftOut;
                }
                if (shiftOut < 0) {
                    shiftOut = shiftOut + 1;
                }
                reluThr8bitOutInt = calcReluThFxp(reluThHigh, outExp + shiftOut, ofmap.getMant().getUnsigned());

                if (ifmap0_bits == 8 && ifmap1_bits == 8 && vectorExponentIndicator == 0){
                    RoutineDriver driver = new ArithmeticTwoVecs8bitsWithParamDriver();
                    setParamData("reluThr", reluThr8bitOutInt);

                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                    break;
                }else if (ifmap0_bits == 8 && ifmap1_bits == 8 && vectorExponentIndicator != 0){
                    RoutineDriver driver = new ArithmeticTwoVecs8bitsVecExpWithParamDriver();
                    setParamData("reluThr", reluThr8bitOutInt);

                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getInputPortName(2), expVecBase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(2), dfmModeInExpMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                    break;
                }else if (ifmap0_bits == 16 && ifmap1_bits == 16 && vectorExponentIndicator == 0){
                    RoutineDriver driver = new ArithmeticTwoVecs16bitsWithParamDriver();

                    setParamData("reluThr", reluThr8bitOutInt);

                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                    break;
                }else if (ifmap0_bits == 16 && ifmap1_bits == 16 && vectorExponentIndicator != 0){
                    RoutineDriver driver = new ArithmeticTwoVecs16bitsVecExpWithParamDriver();

                    setParamData("reluThr", reluThr8bitOutInt);

                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getInputPortName(2), expVecBase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(2), dfmModeInExpMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                    break;
                }
                // Reached only when no branch broke out; Min has no general fallback, so mixed
                // widths such as 8 with 16 throw here.
                throw new RuntimeException("Min function not defined for: ifmap0_bits=" + ifmap0_bits + " ifmap1_bits=" + ifmap1_bits + " ofmap_bits=" + ofmap_bits + " vectorExponentIndicator=" + vectorExponentIndicator);
            case "Max":
                setParamData("arithmeticType", 12);
                ifmap0_bits = ifmap0.getMant().getBits();
                ifmap1_bits = ifmap1.getMant().getBits();
                ofmap_bits = ofmap.getMant().getBits();

                if ((ifmap0_bits == 16) && (ifmap1_bits == 8) && (ofmap_bits == 8)){
                    shiftOut = -shiftOut;
                }
                if (shiftOut < 0) {
                    shiftOut = shiftOut + 1;
                }
                reluThr8bitOutInt = calcReluThFxp(reluThHigh, outExp + shiftOut, ofmap.getMant().getUnsigned());

                if (ifmap0_bits == 8 && ifmap1_bits == 8 && vectorExponentIndicator == 0){
                    RoutineDriver driver = new ArithmeticTwoVecs8bitsWithParamDriver();
                    setParamData("reluThr", reluThr8bitOutInt);

                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                    break;
                }else if (ifmap0_bits == 8 && ifmap1_bits == 8 && vectorExponentIndicator != 0){
                    RoutineDriver driver = new ArithmeticTwoVecs8bitsVecExpWithParamDriver();
                    setParamData("reluThr", reluThr8bitOutInt);

                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getInputPortName(2), expVecBase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(2), dfmModeInExpMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                    break;
                }else if (ifmap0_bits == 16 && ifmap1_bits == 16 && vectorExponentIndicator == 0){
                    RoutineDriver driver = new ArithmeticTwoVecs16bitsWithParamDriver();

                    setParamData("reluThr", reluThr8bitOutInt);

                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                    break;
                }else if (ifmap0_bits == 16 && ifmap1_bits == 16 && vectorExponentIndicator != 0){
                    RoutineDriver driver = new ArithmeticTwoVecs16bitsVecExpWithParamDriver();

                    setParamData("reluThr", reluThr8bitOutInt);

                    Map<String, Integer> memParams = new LinkedHashMap<>();
                    memParams.put(driver.getInputPortName(0), ifmapAbase);
                    memParams.put(driver.getInputPortName(1), ifmapBbase);
                    memParams.put(driver.getInputPortName(2), expVecBase);
                    memParams.put(driver.getOutputPortName(0), ofmapBase);

                    setParamData(driver.getIsDfmInPortName(0), dfmInAMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(1), dfmInBMode ? 1 : 0);
                    setParamData(driver.getIsDfmInPortName(2), dfmModeInExpMode ? 1 : 0);
                    setParamData(driver.getIsDfmOutPortName(0), dfmOutMode ? 1 : 0);

                    commands.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
                    break;
                }
                // Max likewise throws for any width pair the four branches do not cover.
                throw new RuntimeException("Max function not defined for: ifmap0_bits=" + ifmap0_bits + " ifmap1_bits=" + ifmap1_bits + " ofmap_bits=" + ofmap_bits + " vectorExponentIndicator=" + vectorExponentIndicator);
            // An unknown operation type emits no compute command but still runs the DFM move
            // section below.
            default:
                break;
        }

        // Names the input whose exponent may be moved; with indicator 0 this is input 1, whose
        // exponent entry then carries a false flag and emits nothing.
        EtensorDescriptor constDesc = vectorExponentIndicator == 1? ifmap0 : ifmap1;
        // set data move commands for dfm mode
        Map<TensorDescriptor, Tuple2<Boolean, IEngines>> desc2Eng = new HashMap<>();
        // In this HashMap keyed by tensor descriptor, two keys equal under TensorDescriptor's
        // equals collapse so the later put wins, and iteration gives no fixed order among input A,
        // input B and the exponent.
        desc2Eng.put(ifmap0.getMant(), new Tuple2<Boolean, IEngines>(dfmInAMode, sdmaIfmapA));
        desc2Eng.put(ifmap1.getMant(), new Tuple2<Boolean, IEngines>(dfmInBMode, sdmaIfmapB));
        desc2Eng.put(constDesc.getExp(), new Tuple2<Boolean, IEngines>(dfmModeInExpMode, sdmaExpVec));
        EtensorDescriptor refEtensor = ofmap;

        for(Map.Entry<TensorDescriptor, Tuple2<Boolean, IEngines>> descAndEng : desc2Eng.entrySet()){
            TensorDescriptor desc = descAndEng.getKey();
            boolean copyEn = descAndEng.getValue().first;
            IEngines sdmaEng = descAndEng.getValue().second;
            // Integer ratio of output width to source width, passed to the broadcast move.
            // Example: a 16-bit output with an 8-bit source gives 2; an 8-bit output with a 16-bit
            // source gives 0.
            int bitsFactor = ofmap.getMant().getBits() / desc.getBits();

            // Only DFM ports get a broadcast input move; for Div each is followed by a cyclic
            // shift of 0 or 16 on the same engine, chosen by the pass.
            if(copyEn){
                commands.add(EtdEnginesConfig.GetDfmInBroadcastCommand(this, sdmaEng, desc, refEtensor.getMant(), bitsFactor));

                if (binaryOpType.equals("Div")) {
                    commands.add(addCyclicShiftConfig(sdmaEng, desc, controlFlag));
                }
            }
        }

        // The output move comes after all input moves. For Equal it is followed by an arithmetic
        // shift of defaultExp - outExp, for example 7 - 3 = 4 for a signed output with outExp 3;
        // for Div by a cyclic shift and a write mask chosen by the pass.
        if(dfmOutMode){
            commands.add(EtdEnginesConfig.GetDfmOutCommand(this, sdmaOfmap, ofmap.getMant()));
            if (binaryOpType.equals("Equal")) {
                int defaultExp = ofmap.getMant().getUnsigned() ? 8 : 7;
                int shiftLOut = defaultExp - outExp;
                commands.add(addArithShiftConfig(sdmaOfmap, ofmap.getMant(),  shiftLOut));
            }
            if (binaryOpType.equals("Div")) {
                commands.add(addCyclicShiftConfig(sdmaOfmap, ofmap.getMant(), controlFlag));
                commands.add(addWemConfig(sdmaOfmap, controlFlag));
            }
        }

        // Hands this pass's commands to the base class as one set; the second Div pass adds a
        // separate set.
        addNewCommand(commands);
    }

    /**
     * Write mask 0xffff for control 0 and 0xffff0000 for any other value; as a Java int literal
     * the latter is negative, -65536.
     */
    private ConfigList addWemConfig(IEngines engine, int control) {
        Wem wem = new Wem((control ==0) ? 0xffff : 0xffff0000);
        return wem.setGetConfigListParams(engine);
    }

    /**
     * Cyclic shift of control * 16: 0 for the first Div pass and 16 for the second.
     */
    private ConfigList addCyclicShiftConfig(IEngines engine, TensorDescriptor ifmap, int control) {
        DataManip dataManip = new DataManip(ifmap);
        dataManip.setCyclicShift(control * 16);
        return dataManip.setGetConfigListParams(engine);
    }

    /**
     * Data shift with logic shift turned off, that is an arithmetic shift, applied to Equal's DFM
     * output.
     */
    private ConfigList addArithShiftConfig(IEngines engine, TensorDescriptor ifmap, int shift) {
        DataManip dataManip = new DataManip(ifmap);
        dataManip.setDataShift(shift);
        dataManip.setLogicShift(false);
        return dataManip.setGetConfigListParams(engine);
    }

    /**
     * Overload that fixes the width at 16 bits; Add, Sub, Min, Max and Div use it whatever the
     * output width.
     */
    private int calcReluThFxp(double reluThHigh, int exp, boolean outputUnsigned) {
        return calcReluThFxp(reluThHigh, exp, outputUnsigned,16);
    }

    /**
     * Maps a real threshold to fixed point. Full scale is 255 for unsigned 8-bit, 127 for signed
     * 8-bit and 32767 for every other width, unsigned 16-bit included. A threshold at or below 0
     * gives full scale for unsigned output and 0 for signed output.
     */
    private int calcReluThFxp(double reluThHigh, int exp, boolean outputUnsigned, int bits) {
        int unsignedVal = bits == 8 ? outputUnsigned ? 255 : 127 : 32767;
        int reluThHighFxp = outputUnsigned ? unsignedVal : 0;
        if (reluThHigh > 0.0) {
            double ml = Math.pow(2,exp);
            // The scale shift is 8 for unsigned 8-bit and bits - 1 otherwise, so 7 for signed
            // 8-bit and 15 for 16-bit.
            int shift = bits == 8 && outputUnsigned ? 8: bits - 1;
            // Thresholds at or above 2^exp saturate to full scale, smaller ones scale linearly.
            // Example: reluThHigh 6.0 at exp 3, signed 8-bit, gives round(0.75 * 128) = 96; 10.0
            // at exp 3 gives 127.
            reluThHighFxp = reluThHigh >= ml ? unsignedVal : (int)Math.round(reluThHigh / ml * Math.pow(2,shift));
            // A positive threshold never yields 0. Example: reluThHigh 0.0001 at exp 3 in 16 bits
            // gives 0.41, which rounds to 0 and is raised to 1.
            reluThHighFxp = Math.max(1,reluThHighFxp);
        }
        return reluThHighFxp;
    }
}
