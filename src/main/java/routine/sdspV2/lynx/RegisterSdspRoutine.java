/*
 * Resolves a routine name to the two string arrays behind it, a data array and a mask array, using
 * one switch that calls a static getter class per routine. Most cases read both arrays from the
 * class whose simple name matches the case label, through its getDataBin and getMaskBin methods.
 * There are two exceptions. boot_code reads a single getBin result into both slots, and only when
 * the engine type is DSPA. ExplorationSequence and ExplorationCopy ask ScpuRoutine for data keyed
 * by the name and build their mask inline. Unknown names and null results are reported through the
 * TestOptions singleton's assertion before the kotlin Pair is built and returned.
 */
package routine.sdspV2.lynx;

import controlResources.common.EngCapabilities;

import dsp.common.TestOptions;

import java.util.Objects;

import kotlin.Pair;

import routine.sdspV2.instructionCode.lynx.scpu.ScpuRoutine;
import routine.sdspV2.instructionCode.lynx.sdspa.Abs8bits;
import routine.sdspV2.instructionCode.lynx.sdspa.AddLutQ;
import routine.sdspV2.instructionCode.lynx.sdspa.AddTwoVecsNew;
import routine.sdspV2.instructionCode.lynx.sdspa.ArgMax16BitIdx;
import routine.sdspV2.instructionCode.lynx.sdspa.ArgMax1D;
import routine.sdspV2.instructionCode.lynx.sdspa.ArithmeticTwoVecs16bitsVecExpWithParam;
import routine.sdspV2.instructionCode.lynx.sdspa.ArithmeticTwoVecs16bitsWithParam;
import routine.sdspV2.instructionCode.lynx.sdspa.ArithmeticTwoVecs8bitsVecExpWithParam;
import routine.sdspV2.instructionCode.lynx.sdspa.ArithmeticTwoVecs8bitsWithParam;
import routine.sdspV2.instructionCode.lynx.sdspa.AvgPooling;
import routine.sdspV2.instructionCode.lynx.sdspa.AvgPoolingNormFactor;
import routine.sdspV2.instructionCode.lynx.sdspa.BatchNorm;
import routine.sdspV2.instructionCode.lynx.sdspa.BatchNormOpt;
import routine.sdspV2.instructionCode.lynx.sdspa.BestElement;
import routine.sdspV2.instructionCode.lynx.sdspa.BoxDecoding;
import routine.sdspV2.instructionCode.lynx.sdspa.CalcSQR;
import routine.sdspV2.instructionCode.lynx.sdspa.CastNClipping;
import routine.sdspV2.instructionCode.lynx.sdspa.CpDfm;
import routine.sdspV2.instructionCode.lynx.sdspa.CropResize;
import routine.sdspV2.instructionCode.lynx.sdspa.DivTwoVecs8bits;
import routine.sdspV2.instructionCode.lynx.sdspa.DivTwoVecs8bitsVecExp;
import routine.sdspV2.instructionCode.lynx.sdspa.DuplicateFirstElement;
import routine.sdspV2.instructionCode.lynx.sdspa.EqualTwoVecs8bits;
import routine.sdspV2.instructionCode.lynx.sdspa.EqualTwoVecs8bitsVecExp;
import routine.sdspV2.instructionCode.lynx.sdspa.FindMaxVector16BitIdx;
import routine.sdspV2.instructionCode.lynx.sdspa.FloatRoot;
import routine.sdspV2.instructionCode.lynx.sdspa.FullyConnected;
import routine.sdspV2.instructionCode.lynx.sdspa.Gather;
import routine.sdspV2.instructionCode.lynx.sdspa.IOUThrValue;
import routine.sdspV2.instructionCode.lynx.sdspa.InterSTwoLines;
import routine.sdspV2.instructionCode.lynx.sdspa.LNMu;
import routine.sdspV2.instructionCode.lynx.sdspa.LNNorm;
import routine.sdspV2.instructionCode.lynx.sdspa.LNVar;
import routine.sdspV2.instructionCode.lynx.sdspa.LutAddQ;
import routine.sdspV2.instructionCode.lynx.sdspa.MaxPooling;
import routine.sdspV2.instructionCode.lynx.sdspa.MaxSpread;
import routine.sdspV2.instructionCode.lynx.sdspa.MaxVecPrep16BitP0;
import routine.sdspV2.instructionCode.lynx.sdspa.MaxVecPrep16BitP1;
import routine.sdspV2.instructionCode.lynx.sdspa.MaxVector2Path;
import routine.sdspV2.instructionCode.lynx.sdspa.MulTwoVecsInAndOut8or16bits;
import routine.sdspV2.instructionCode.lynx.sdspa.MulTwoVecsVecExpInAndOut8or16bits;
import routine.sdspV2.instructionCode.lynx.sdspa.NonlinInOut16;
import routine.sdspV2.instructionCode.lynx.sdspa.NonlinInOut8;
import routine.sdspV2.instructionCode.lynx.sdspa.NumOfScoresAboveThr;
import routine.sdspV2.instructionCode.lynx.sdspa.OneDivSqrt2Path;
import routine.sdspV2.instructionCode.lynx.sdspa.OneDivX;
import routine.sdspV2.instructionCode.lynx.sdspa.Pow;
import routine.sdspV2.instructionCode.lynx.sdspa.Prelu;
import routine.sdspV2.instructionCode.lynx.sdspa.Promote;
import routine.sdspV2.instructionCode.lynx.sdspa.PromoteShift;
import routine.sdspV2.instructionCode.lynx.sdspa.ReduceMax;
import routine.sdspV2.instructionCode.lynx.sdspa.ReduceSum32Vto8Scalar;
import routine.sdspV2.instructionCode.lynx.sdspa.ReduceSum32Vto8V;
import routine.sdspV2.instructionCode.lynx.sdspa.ReduceSum8VecIn8ScalarOut;
import routine.sdspV2.instructionCode.lynx.sdspa.ReduceSum8Vin8Vout;
import routine.sdspV2.instructionCode.lynx.sdspa.ReduceSum8Vto32V;
import routine.sdspV2.instructionCode.lynx.sdspa.Relu;
import routine.sdspV2.instructionCode.lynx.sdspa.SetArgument16Bit;
import routine.sdspV2.instructionCode.lynx.sdspa.Shift1Path;
import routine.sdspV2.instructionCode.lynx.sdspa.SumOfSqr;
import routine.sdspV2.instructionCode.lynx.sdspa.SumSpread;
import routine.sdspV2.instructionCode.lynx.sdspa.TransposeSlice;
import routine.sdspV2.instructionCode.lynx.sdspa.VectorGenerator;
import routine.sdspV2.instructionCode.lynx.sdspa.Vquant_2Vec_to_1Vec;
import routine.sdspV2.instructionCode.lynx.sdspa.YMultX;
import routine.sdspV2.instructionCode.lynx.sdspc.Conv1x1k_4x4b_2x8c;
import routine.sdspV2.instructionCode.lynx.sdspc.Conv1x1k_8x8b_1x8c;
import routine.sdspV2.instructionCode.lynx.sdspc.Conv1x1k_8x8b_2x4c;
import routine.sdspV2.instructionCode.lynx.sdspc.Conv2x2k_8x8b_1x1c_2p;
import routine.sdspV2.instructionCode.lynx.sdspc.Conv2x2k_8x8b_1x2c;
import routine.sdspV2.instructionCode.lynx.sdspc.Conv3x3k_8x8b_1x1c;
import routine.sdspV2.instructionCode.lynx.sdspc.ConvDW3x3_4x4b;
import routine.sdspV2.instructionCode.lynx.sdspc.ConvDW3x3_8x8b;
import routine.sdspV2.instructionCode.lynx.sdspc.ConvDW5x5_4x4b;
import routine.sdspV2.instructionCode.lynx.sdspc.ConvDW5x5_8x8b;

/**
 * Stateless holder for the static exec lookup; it has no fields, so calls do not depend on one
 * another and need no particular order. A routine name with no case label here falls to the
 * default branch, so registering a routine means importing its class and adding a case that fills
 * both slots.
 */
public class RegisterSdspRoutine {

    /**
     * This utility is builtin to register the binary for all the routine which can be tested,
     * if some routine is not included here then it is not tested
     * @param routineName routineName
     * @return return the binary code for the given routine and engine
     */
    public static Pair<String[], String[]> exec(final String routineName, final EngCapabilities.EngineType engineType) {
        // Starts as null so that a branch which assigns nothing, such as the default branch or
        // boot_code on a non-DSPA engine, leaves it null and is caught by the non-null assertion
        // after the switch.
        String[] binData = null;
        // Follows the same null-until-assigned rule as binData but is checked on its own, so a
        // case that sets only one of the two still fails one assertion.
        String[] binMask = null;
        // Matching is exact, case-sensitive String equality on the labels, so "relu" falls to
        // default while "Relu" selects the Relu case; a null routineName makes the switch itself
        // throw NullPointerException before any assertion runs.
        switch (routineName) {
            // Both calls in a case go to the same class, which keeps the data and mask halves of
            // the result about one routine; nothing below compares them, so a new case must keep
            // the two calls on one class.
            case "CastNClipping":
                binData = CastNClipping.getDataBin();
                binMask = CastNClipping.getMaskBin();
                break;
            case "AddTwoVecsNew":
                binData = AddTwoVecsNew.getDataBin();
                binMask = AddTwoVecsNew.getMaskBin();
                break;
            case "ArithmeticTwoVecs8bitsWithParam":
                binData = ArithmeticTwoVecs8bitsWithParam.getDataBin();
                binMask = ArithmeticTwoVecs8bitsWithParam.getMaskBin();
                break;
            case "ArithmeticTwoVecs8bitsVecExpWithParam":
                binData = ArithmeticTwoVecs8bitsVecExpWithParam.getDataBin();
                binMask = ArithmeticTwoVecs8bitsVecExpWithParam.getMaskBin();
                break;
            case "ArithmeticTwoVecs16bitsWithParam":
                binData = ArithmeticTwoVecs16bitsWithParam.getDataBin();
                binMask = ArithmeticTwoVecs16bitsWithParam.getMaskBin();
                break;
            case "ArithmeticTwoVecs16bitsVecExpWithParam":
                binData = ArithmeticTwoVecs16bitsVecExpWithParam.getDataBin();
                binMask = ArithmeticTwoVecs16bitsVecExpWithParam.getMaskBin();
                break;
            case "DivTwoVecs8bits":
                binData = DivTwoVecs8bits.getDataBin();
                binMask = DivTwoVecs8bits.getMaskBin();
                break;
            case "DivTwoVecs8bitsVecExp":
                binData = DivTwoVecs8bitsVecExp.getDataBin();
                binMask = DivTwoVecs8bitsVecExp.getMaskBin();
                break;
            case "EqualTwoVecs8bits":
                binData = EqualTwoVecs8bits.getDataBin();
                binMask = EqualTwoVecs8bits.getMaskBin();
                break;
            case "EqualTwoVecs8bitsVecExp":
                binData = EqualTwoVecs8bitsVecExp.getDataBin();
                binMask = EqualTwoVecs8bitsVecExp.getMaskBin();
                break;
            case "LutAddQ":
                binData = LutAddQ.getDataBin();
                binMask = LutAddQ.getMaskBin();
                break;
            case "AddLutQ":
                binData = AddLutQ.getDataBin();
                binMask = AddLutQ.getMaskBin();
                break;
            case "AddLutQOnePathSumLuts":
                // Written with its fully qualified name instead of an import, yet it resolves
                // through the same getDataBin and getMaskBin pair as the imported sdspa routines.
                binData = routine.sdspV2.instructionCode.lynx.sdspa.AddLutQOnePathSumLuts.getDataBin();
                binMask = routine.sdspV2.instructionCode.lynx.sdspa.AddLutQOnePathSumLuts.getMaskBin();
                break;
            case "VectorGenerator":
                binData = VectorGenerator.getDataBin();
                binMask = VectorGenerator.getMaskBin();
                break;
            case "MaxVector2Path":
                binData = MaxVector2Path.getDataBin();
                binMask = MaxVector2Path.getMaskBin();
                break;
            case "MaxSpread":
                binData = MaxSpread.getDataBin();
                binMask = MaxSpread.getMaskBin();
                break;
            case "Pow":
                binData = Pow.getDataBin();
                binMask = Pow.getMaskBin();
                break;
            case "SumSpread":
                binData = SumSpread.getDataBin();
                binMask = SumSpread.getMaskBin();
                break;
            case "OneDivX":
                binData = OneDivX.getDataBin();
                binMask = OneDivX.getMaskBin();
                break;
            case "YMultX":
                binData = YMultX.getDataBin();
                binMask = YMultX.getMaskBin();
                break;
            case "ReduceSum8Vto32V":
                binData = ReduceSum8Vto32V.getDataBin();
                binMask = ReduceSum8Vto32V.getMaskBin();
                break;
            case "ReduceSum32Vto8V":
                binData = ReduceSum32Vto8V.getDataBin();
                binMask = ReduceSum32Vto8V.getMaskBin();
                break;
            case "ReduceSum32Vto8Scalar":
                binData = ReduceSum32Vto8Scalar.getDataBin();
                binMask = ReduceSum32Vto8Scalar.getMaskBin();
                break;
            case "ReduceSum8VecIn8ScalarOut":
                binData = ReduceSum8VecIn8ScalarOut.getDataBin();
                binMask = ReduceSum8VecIn8ScalarOut.getMaskBin();
                break;
            case "ReduceMax":
                binData = ReduceMax.getDataBin();
                binMask = ReduceMax.getMaskBin();
                break;
            case "ReduceSum8Vin8Vout":
                binData = ReduceSum8Vin8Vout.getDataBin();
                binMask = ReduceSum8Vin8Vout.getMaskBin();
                break;
            case "FullyConnected":
                binData = FullyConnected.getDataBin();
                binMask = FullyConnected.getMaskBin();
                break;
            case "PromoteShift":
                binData = PromoteShift.getDataBin();
                binMask = PromoteShift.getMaskBin();
                break;
            case "Shift1Path":
                binData = Shift1Path.getDataBin();
                binMask = Shift1Path.getMaskBin();
                break;
            case "Promote":
                binData = Promote.getDataBin();
                binMask = Promote.getMaskBin();
                break;
            case "Vquant_2Vec_to_1Vec":
                binData = Vquant_2Vec_to_1Vec.getDataBin();
                binMask = Vquant_2Vec_to_1Vec.getMaskBin();
                break;
            case "MulTwoVecsInAndOut8or16bits":
                binData = MulTwoVecsInAndOut8or16bits.getDataBin();
                binMask = MulTwoVecsInAndOut8or16bits.getMaskBin();
                break;
            case "MulTwoVecsVecExpInAndOut8or16bits":
                binData = MulTwoVecsVecExpInAndOut8or16bits.getDataBin();
                binMask = MulTwoVecsVecExpInAndOut8or16bits.getMaskBin();
                break;
            case "NonlinInOut8":
                binData = NonlinInOut8.getDataBin();
                binMask = NonlinInOut8.getMaskBin();
                break;
            case "NonlinInOut16":
                binData = NonlinInOut16.getDataBin();
                binMask = NonlinInOut16.getMaskBin();
                break;
            case "DuplicateFirstElement":
                binData = DuplicateFirstElement.getDataBin();
                binMask = DuplicateFirstElement.getMaskBin();
                break;
            case "ArgMax1D":
                binData = ArgMax1D.getDataBin();
                binMask = ArgMax1D.getMaskBin();
                break;
            case "ArgMax16BitIdx":
                binData = ArgMax16BitIdx.getDataBin();
                binMask = ArgMax16BitIdx.getMaskBin();
                break;
            case "AvgPooling":
                binData = AvgPooling.getDataBin();
                binMask = AvgPooling.getMaskBin();
                break;
            case "AvgPoolingNormFactor":
                binData = AvgPoolingNormFactor.getDataBin();
                binMask = AvgPoolingNormFactor.getMaskBin();
                break;
            case "CropResize":
                binData = CropResize.getDataBin();
                binMask = CropResize.getMaskBin();
                break;
            case "LNMu":
                binData = LNMu.getDataBin();
                binMask = LNMu.getMaskBin();
                break;
            case "LNVar":
                binData = LNVar.getDataBin();
                binMask = LNVar.getMaskBin();
                break;
            case "LNNorm":
                binData = LNNorm.getDataBin();
                binMask = LNNorm.getMaskBin();
                break;
            case "OneDivSqrt2Path":
                binData = OneDivSqrt2Path.getDataBin();
                binMask = OneDivSqrt2Path.getMaskBin();
                break;
            case "BatchNorm":
                binData = BatchNorm.getDataBin();
                binMask = BatchNorm.getMaskBin();
                break;
            case "MaxPooling":
                binData = MaxPooling.getDataBin();
                binMask = MaxPooling.getMaskBin();
                break;
            case "SumOfSqr":
                binData = SumOfSqr.getDataBin();
                binMask = SumOfSqr.getMaskBin();
                break;
            case "FloatRoot":
                binData = FloatRoot.getDataBin();
                binMask = FloatRoot.getMaskBin();
                break;
            case "Gather":
                binData = Gather.getDataBin();
                binMask = Gather.getMaskBin();
                break;
            case "BoxDecoding":
                binData = BoxDecoding.getDataBin();
                binMask = BoxDecoding.getMaskBin();
                break;
            // The convolution routines come from the sdspc package rather than sdspa, but they are
            // looked up through the same getter pair, so the returned Pair has the same shape
            // whichever package supplied it.
            case "Conv1x1k_8x8b_2x4c":
                binData = Conv1x1k_8x8b_2x4c.getDataBin();
                binMask = Conv1x1k_8x8b_2x4c.getMaskBin();
                break;
            case "Conv1x1k_8x8b_1x8c":
                binData = Conv1x1k_8x8b_1x8c.getDataBin();
                binMask = Conv1x1k_8x8b_1x8c.getMaskBin();
                break;
            case "Conv1x1k_4x4b_2x8c":
                binData = Conv1x1k_4x4b_2x8c.getDataBin();
                binMask = Conv1x1k_4x4b_2x8c.getMaskBin();
                break;
            case "Conv2x2k_8x8b_1x2c":
                binData = Conv2x2k_8x8b_1x2c.getDataBin();
                binMask = Conv2x2k_8x8b_1x2c.getMaskBin();
                break;
            case "Conv3x3k_8x8b_1x1c":
                binData = Conv3x3k_8x8b_1x1c.getDataBin();
                binMask = Conv3x3k_8x8b_1x1c.getMaskBin();
                break;
            case "Conv2x2k_8x8b_1x1c_2p":
                binData = Conv2x2k_8x8b_1x1c_2p.getDataBin();
                binMask = Conv2x2k_8x8b_1x1c_2p.getMaskBin();
                break;
            case "ConvDW3x3_8x8b":
                binData = ConvDW3x3_8x8b.getDataBin();
                binMask = ConvDW3x3_8x8b.getMaskBin();
                break;
            case "ConvDW3x3_4x4b":
                binData = ConvDW3x3_4x4b.getDataBin();
                binMask = ConvDW3x3_4x4b.getMaskBin();
                break;
            case "ConvDW5x5_8x8b":
                binData = ConvDW5x5_8x8b.getDataBin();
                binMask = ConvDW5x5_8x8b.getMaskBin();
                break;
            case "ConvDW5x5_4x4b":
                binData = ConvDW5x5_4x4b.getDataBin();
                binMask = ConvDW5x5_4x4b.getMaskBin();
                break;
            // engineType is consulted only in this case; each other label returns its arrays
            // without looking at the engine that was passed in.
            case "boot_code":
                // only assembly for sdspa
                if (engineType.equals(EngCapabilities.EngineType.DSPA)){
                    // boot_code offers a single getBin instead of separate data and mask getters,
                    // so the data slot and the mask slot are both filled from getBin.
                    binData = routine.sdspV2.instructionCode.lynx.sdspa.boot_code.getBin();
                    binMask = routine.sdspV2.instructionCode.lynx.sdspa.boot_code.getBin();
                }
                break;
            // The two labels share one body by fall-through, and routineName is passed on
            // unchanged so ScpuRoutine can tell them apart; neither name needs a class of its own
            // in this switch.
            case "ExplorationSequence":
            case "ExplorationCopy":
                // The data is whatever ScpuRoutine returns for the given name; a null result is
                // caught by the binData assertion below rather than here.
                binData = ScpuRoutine.getDataBin(routineName);
                // These routines have no mask getter, so a one-element array is built inline;
                // because it is non-null, the binMask assertion below always passes for both
                // labels.
                binMask = new String[]{""};
                break;
            case "Relu":
                binData = Relu.getDataBin();
                binMask = Relu.getMaskBin();
                break;
            case "Prelu":
                binData = Prelu.getDataBin();
                binMask = Prelu.getMaskBin();
                break;
            case "SetArgument16Bit":
                binData = SetArgument16Bit.getDataBin();
                binMask = SetArgument16Bit.getMaskBin();
                break;
            case "FindMaxVector16BitIdx":
                binData = FindMaxVector16BitIdx.getDataBin();
                binMask = FindMaxVector16BitIdx.getMaskBin();
                break;
            case "BestElement":
                binData = BestElement.getDataBin();
                binMask = BestElement.getMaskBin();
                break;
            case "CalcSQR":
                binData = CalcSQR.getDataBin();
                binMask = CalcSQR.getMaskBin();
                break;
            case "MaxVecPrep16BitP0":
                binData = MaxVecPrep16BitP0.getDataBin();
                binMask = MaxVecPrep16BitP0.getMaskBin();
                break;
            case "MaxVecPrep16BitP1":
                binData = MaxVecPrep16BitP1.getDataBin();
                binMask = MaxVecPrep16BitP1.getMaskBin();
                break;
            case "InterSTwoLines":
                binData = InterSTwoLines.getDataBin();
                binMask = InterSTwoLines.getMaskBin();
                break;
            case "IOUThrValue":
                binData = IOUThrValue.getDataBin();
                binMask = IOUThrValue.getMaskBin();
                break;
            case "Abs8bits":
                binData = Abs8bits.getDataBin();
                binMask = Abs8bits.getMaskBin();
                break;
            case "CpDfm":
                binData = CpDfm.getDataBin();
                binMask = CpDfm.getMaskBin();
                break;
            case "NumOfScoresAboveThr":
                binData = NumOfScoresAboveThr.getDataBin();
                binMask = NumOfScoresAboveThr.getMaskBin();
                break;
            case "TransposeSlice":
                binData = TransposeSlice.getDataBin();
                binMask = TransposeSlice.getMaskBin();
                break;
            case "BatchNormOpt":
                binData = BatchNormOpt.getDataBin();
                binMask = BatchNormOpt.getMaskBin();
                break;
            // default case, new routine added but not registered for test!
            default:
                // The message is built by concatenating routineName, which cannot be null at this
                // point because a null name already threw at the switch.
                TestOptions.getInstance().assertion(false,routineName + " Unknown routine, please register!");
                break;
        }
        // Catches a case that assigns nothing or a getter that returns null. Only null is tested,
        // so an empty or partly filled array passes. For example, boot_code with a DSPA-less
        // engine arrives here with binData null and produces the "Detected empty binData" message.
        TestOptions.getInstance().
                assertion(Objects.nonNull(binData), routineName + " Detected empty binData routine registration!");
        // Checked separately from binData so each missing half gets its own message; the
        // Exploration cases pass because their mask array is built inline and is never null.
        TestOptions.getInstance().
                assertion(Objects.nonNull(binMask), routineName + " Detected empty binMask routine registration!");
        // The kotlin Pair keeps the data array as first and the mask array as second, matching the
        // declared Pair<String[], String[]> return type, and is read through getFirst and
        // getSecond.
        final Pair<String[],String[]> res = new Pair<>(binData, binMask);
        return res;
    }
}
