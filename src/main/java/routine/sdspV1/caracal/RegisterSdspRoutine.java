/*
 * Maps a routine name to the instruction words supplied by one routine class, so callers can fetch
 * a routine's binary by string without knowing its class. The single static method switches on the
 * exact name, calls that class's static getBin, and hands back the String array it returns. The
 * engine type matters only for the boot code, where it chooses between the sdspa and sdspc package
 * versions. Unknown names and null results are both reported through the TestOptions singleton's
 * assertion before the array is returned. No state is kept between calls, so each lookup stands on
 * its own.
 */
package routine.sdspV1.caracal;

import controlResources.common.EngCapabilities;

import dsp.common.TestOptions;

import routine.sdspV1.instructionCode.caracal.sdspa.Abs8bits;
import routine.sdspV1.instructionCode.caracal.sdspa.AddRelu_1Path;
import routine.sdspV1.instructionCode.caracal.sdspa.AddSimd32With16VecExp;
import routine.sdspV1.instructionCode.caracal.sdspa.AddTwoVecs16bits;
import routine.sdspV1.instructionCode.caracal.sdspa.AddTwoVecs16bitsVecExp;
import routine.sdspV1.instructionCode.caracal.sdspa.AddTwoVecs8bits;
import routine.sdspV1.instructionCode.caracal.sdspa.AddTwoVecs8bitsVecExp;
import routine.sdspV1.instructionCode.caracal.sdspa.AddTwoVecsNew;
import routine.sdspV1.instructionCode.caracal.sdspa.ArgMax16BitIdx;
import routine.sdspV1.instructionCode.caracal.sdspa.ArgMax1D;
import routine.sdspV1.instructionCode.caracal.sdspa.AvgPooling;
import routine.sdspV1.instructionCode.caracal.sdspa.AvgPoolingNormFactor;
import routine.sdspV1.instructionCode.caracal.sdspa.BatchNorm;
import routine.sdspV1.instructionCode.caracal.sdspa.BatchNormOpt;
import routine.sdspV1.instructionCode.caracal.sdspa.BestElement;
import routine.sdspV1.instructionCode.caracal.sdspa.BoxDecoding;
import routine.sdspV1.instructionCode.caracal.sdspa.CalcSQR;
import routine.sdspV1.instructionCode.caracal.sdspa.CalcShiftForSqrt;
import routine.sdspV1.instructionCode.caracal.sdspa.CastNClipping;
import routine.sdspV1.instructionCode.caracal.sdspa.ConstGenerator;
import routine.sdspV1.instructionCode.caracal.sdspa.CpDfm;
import routine.sdspV1.instructionCode.caracal.sdspa.CropResize_SingleBox;
import routine.sdspV1.instructionCode.caracal.sdspa.DivTwoVecs16bits;
import routine.sdspV1.instructionCode.caracal.sdspa.DivTwoVecs8bits;
import routine.sdspV1.instructionCode.caracal.sdspa.DivTwoVecs8bitsVecExp;
import routine.sdspV1.instructionCode.caracal.sdspa.DuplicateFirstElement;
import routine.sdspV1.instructionCode.caracal.sdspa.EqualTwoVecs8bits;
import routine.sdspV1.instructionCode.caracal.sdspa.EqualTwoVecs8bitsVecExp;
import routine.sdspV1.instructionCode.caracal.sdspa.FindMaxVector16BitIdx;
import routine.sdspV1.instructionCode.caracal.sdspa.FloatRoot;
import routine.sdspV1.instructionCode.caracal.sdspa.FullyConnected;
import routine.sdspV1.instructionCode.caracal.sdspa.Gather;
import routine.sdspV1.instructionCode.caracal.sdspa.GatherNew;
import routine.sdspV1.instructionCode.caracal.sdspa.IOUThrValue;
import routine.sdspV1.instructionCode.caracal.sdspa.IOUThrValueObb;
import routine.sdspV1.instructionCode.caracal.sdspa.InterSTwoLines;
import routine.sdspV1.instructionCode.caracal.sdspa.L2Norm16In16Out;
import routine.sdspV1.instructionCode.caracal.sdspa.LNMu;
import routine.sdspV1.instructionCode.caracal.sdspa.LNNorm;
import routine.sdspV1.instructionCode.caracal.sdspa.LNVar;
import routine.sdspV1.instructionCode.caracal.sdspa.MaxPooling;
import routine.sdspV1.instructionCode.caracal.sdspa.MaxSpread;
import routine.sdspV1.instructionCode.caracal.sdspa.MaxTwoVecs;
import routine.sdspV1.instructionCode.caracal.sdspa.MaxTwoVecs16bits;
import routine.sdspV1.instructionCode.caracal.sdspa.MaxTwoVecs16bitsVecExp;
import routine.sdspV1.instructionCode.caracal.sdspa.MaxTwoVecs8bitsVecExp;
import routine.sdspV1.instructionCode.caracal.sdspa.MaxVecPrep16BitP0;
import routine.sdspV1.instructionCode.caracal.sdspa.MaxVecPrep16BitP0Obb;
import routine.sdspV1.instructionCode.caracal.sdspa.MaxVecPrep16BitP1;
import routine.sdspV1.instructionCode.caracal.sdspa.MaxVecPrep16BitP1Obb;
import routine.sdspV1.instructionCode.caracal.sdspa.MaxVector2Path;
import routine.sdspV1.instructionCode.caracal.sdspa.MinTwoVecs;
import routine.sdspV1.instructionCode.caracal.sdspa.MinTwoVecs16bits;
import routine.sdspV1.instructionCode.caracal.sdspa.MinTwoVecs16bitsVecExp;
import routine.sdspV1.instructionCode.caracal.sdspa.MinTwoVecs8bitsVecExp;
import routine.sdspV1.instructionCode.caracal.sdspa.MulTwoVecs;
import routine.sdspV1.instructionCode.caracal.sdspa.MulTwoVecs16In32BitOutVecExp;
import routine.sdspV1.instructionCode.caracal.sdspa.MulTwoVecs16bits;
import routine.sdspV1.instructionCode.caracal.sdspa.MulTwoVecs16bitsVecExp;
import routine.sdspV1.instructionCode.caracal.sdspa.MulTwoVecs8In16BitOutVecExp;
import routine.sdspV1.instructionCode.caracal.sdspa.MulTwoVecs8bitsVecExp;
import routine.sdspV1.instructionCode.caracal.sdspa.NonlinInOut16;
import routine.sdspV1.instructionCode.caracal.sdspa.NonlinInOut8;
import routine.sdspV1.instructionCode.caracal.sdspa.Norm1Vec;
import routine.sdspV1.instructionCode.caracal.sdspa.Norm2Vec;
import routine.sdspV1.instructionCode.caracal.sdspa.Norm3Vec;
import routine.sdspV1.instructionCode.caracal.sdspa.NumOfScoresAboveThr;
import routine.sdspV1.instructionCode.caracal.sdspa.OneDivSqrt;
import routine.sdspV1.instructionCode.caracal.sdspa.OneDivX;
import routine.sdspV1.instructionCode.caracal.sdspa.Pow;
import routine.sdspV1.instructionCode.caracal.sdspa.Prelu;
import routine.sdspV1.instructionCode.caracal.sdspa.Promote;
import routine.sdspV1.instructionCode.caracal.sdspa.PromoteShift;
import routine.sdspV1.instructionCode.caracal.sdspa.Q32NLQ16;
import routine.sdspV1.instructionCode.caracal.sdspa.Q32ReluQ16;
import routine.sdspV1.instructionCode.caracal.sdspa.QRelu16bit;
import routine.sdspV1.instructionCode.caracal.sdspa.ReduceMax;
import routine.sdspV1.instructionCode.caracal.sdspa.ReduceSum32Vto8Scalar;
import routine.sdspV1.instructionCode.caracal.sdspa.ReduceSum32Vto8V;
import routine.sdspV1.instructionCode.caracal.sdspa.ReduceSum8VecIn8ScalarOut;
import routine.sdspV1.instructionCode.caracal.sdspa.ReduceSum8Vin8Vout;
import routine.sdspV1.instructionCode.caracal.sdspa.ReduceSum8Vto32V;
import routine.sdspV1.instructionCode.caracal.sdspa.Relu;
import routine.sdspV1.instructionCode.caracal.sdspa.ReluAdd_1Path;
import routine.sdspV1.instructionCode.caracal.sdspa.ResizeNearestN;
import routine.sdspV1.instructionCode.caracal.sdspa.SetArgument16Bit;
import routine.sdspV1.instructionCode.caracal.sdspa.Shift1Path;
import routine.sdspV1.instructionCode.caracal.sdspa.SubTwoVecs16bits;
import routine.sdspV1.instructionCode.caracal.sdspa.SubTwoVecs16bitsVecExp;
import routine.sdspV1.instructionCode.caracal.sdspa.SubTwoVecs8bits;
import routine.sdspV1.instructionCode.caracal.sdspa.SubTwoVecs8bitsVecExp;
import routine.sdspV1.instructionCode.caracal.sdspa.SubTwoVecsNew;
import routine.sdspV1.instructionCode.caracal.sdspa.SumOfSqr;
import routine.sdspV1.instructionCode.caracal.sdspa.SumSpread;
import routine.sdspV1.instructionCode.caracal.sdspa.TransposeSlice;
import routine.sdspV1.instructionCode.caracal.sdspa.VecAndScalarShift;
import routine.sdspV1.instructionCode.caracal.sdspa.VecAndScalarShiftNew;
import routine.sdspV1.instructionCode.caracal.sdspa.VectorGenerator;
import routine.sdspV1.instructionCode.caracal.sdspa.Vquant_2Vec_to_1Vec;
import routine.sdspV1.instructionCode.caracal.sdspa.YMultX;
import routine.sdspV1.instructionCode.caracal.sdspa.boot_code;
import routine.sdspV1.instructionCode.caracal.sdspc.ConstGenerator2D;
import routine.sdspV1.instructionCode.caracal.sdspc.Conv1x1x1x4_Bias;
import routine.sdspV1.instructionCode.caracal.sdspc.Conv1x1x2x4_Bias;
import routine.sdspV1.instructionCode.caracal.sdspc.Conv1x1x4x2;
import routine.sdspV1.instructionCode.caracal.sdspc.Conv2x2x1x1_2Path;
import routine.sdspV1.instructionCode.caracal.sdspc.Conv2x2x1x2NoPsumShift;
import routine.sdspV1.instructionCode.caracal.sdspc.Conv3x1_2paths_Bias_Stride2;
import routine.sdspV1.instructionCode.caracal.sdspc.Conv3x1_3paths_Bias_Stride2_new;
import routine.sdspV1.instructionCode.caracal.sdspc.Conv3x3x1x1NoPsumShift;
import routine.sdspV1.instructionCode.caracal.sdspc.Conv5x1x1x1;
import routine.sdspV1.instructionCode.caracal.sdspc.Conv7x1x1x1;

/**
 * Holds only the static lookup and has no fields, so adding a routine means adding an import and
 * one case label in the switch below.
 */
public class RegisterSdspRoutine {

    // return binary instructions of the routine called "name"
    public static String[] exec(String name, EngCapabilities.EngineType engineType){
        // Starts as null so that a name reaching no case, or a getBin that yields null, is caught
        // by the check after the switch instead of being returned unnoticed.
        String[] bin = null;
        // Java matches string cases by exact, case-sensitive equality, and a null name throws
        // NullPointerException before any case is tried. Each case assigns and then breaks, so
        // exactly one getBin runs for a matched name; for example, "Relu" calls Relu.getBin() and
        // nothing else.
        switch (name) {
            // Every case below has the same shape: the label is the routine name callers pass, and
            // the body takes the array from the class imported for it. The order of cases does not
            // affect lookup, because labels are matched by value.
            case "CastNClipping"  : bin = CastNClipping.getBin(); break;
            case "Relu"  : bin = Relu.getBin(); break;
            case "Prelu"  : bin = Prelu.getBin(); break;
            case "Promote": bin = Promote.getBin(); break;
            case "Vquant_2Vec_to_1Vec":bin = Vquant_2Vec_to_1Vec.getBin(); break;
            case "CpDfm" : bin = CpDfm.getBin(); break;
            case "MaxVector2Path" : bin = MaxVector2Path.getBin(); break;
            case "Pow" : bin = Pow.getBin(); break;
            case "OneDivX" : bin = OneDivX.getBin(); break;
            case "YMultX" : bin = YMultX.getBin(); break;
            case "MaxSpread" : bin = MaxSpread.getBin(); break;
            case "SumSpread" : bin = SumSpread.getBin(); break;
            case "VectorGenerator" : bin = VectorGenerator.getBin(); break;
            case "CropResize_SingleBox" : bin = CropResize_SingleBox.getBin(); break;
            case "ResizeNearestN" : bin = ResizeNearestN.getBin(); break;
            // The two-vector arithmetic, comparison and min/max routines come in 8-bit, 16-bit and
            // VecExp variants, each registered under its own label, so a caller must name the
            // exact variant; there is no fallback from one width to another here.
            case "AddTwoVecs8bits" : bin = AddTwoVecs8bits.getBin(); break;
            case "AddSimd32With16VecExp" : bin = AddSimd32With16VecExp.getBin(); break;
            case "AddTwoVecs8bitsVecExp" : bin = AddTwoVecs8bitsVecExp.getBin(); break;
            case "MaxTwoVecs" : bin = MaxTwoVecs.getBin(); break;
            // The label spells Bits with a capital B, while the class is MaxTwoVecs8bitsVecExp, so
            // callers must pass "MaxTwoVecs8BitsVecExp"; the lower-case spelling falls through to
            // the default case.
            case "MaxTwoVecs8BitsVecExp" : bin = MaxTwoVecs8bitsVecExp.getBin(); break;
            case "MaxTwoVecs16bits" : bin = MaxTwoVecs16bits.getBin(); break;
            case "MaxTwoVecs16bitsVecExp" : bin = MaxTwoVecs16bitsVecExp.getBin(); break;
            case "MinTwoVecs" : bin = MinTwoVecs.getBin(); break;
            case "MinTwoVecs8bitsVecExp" : bin = MinTwoVecs8bitsVecExp.getBin(); break;
            case "MinTwoVecs16bits" : bin = MinTwoVecs16bits.getBin(); break;
            case "MinTwoVecs16bitsVecExp" : bin = MinTwoVecs16bitsVecExp.getBin(); break;
            case "DivTwoVecs8bits" : bin = DivTwoVecs8bits.getBin(); break;
            case "DivTwoVecs8bitsVecExp": bin = DivTwoVecs8bitsVecExp.getBin(); break;
            case "DivTwoVecs16bits" : bin = DivTwoVecs16bits.getBin(); break;
            case "EqualTwoVecs8bits" : bin = EqualTwoVecs8bits.getBin(); break;
            case "EqualTwoVecs8bitsVecExp" : bin = EqualTwoVecs8bitsVecExp.getBin(); break;
            case "SubTwoVecs8bits" : bin = SubTwoVecs8bits.getBin(); break;
            case "SubTwoVecs8bitsVecExp" : bin = SubTwoVecs8bitsVecExp.getBin(); break;
            case "SubTwoVecs16bits" : bin = SubTwoVecs16bits.getBin(); break;
            case "SubTwoVecs16bitsVecExp" : bin = SubTwoVecs16bitsVecExp.getBin(); break;
            case "MulTwoVecs" : bin = MulTwoVecs.getBin(); break;
            case "MulTwoVecs8bitsVecExp" : bin = MulTwoVecs8bitsVecExp.getBin(); break;
            // Mixed-width multiplies have their own labels, for example
            // "MulTwoVecs8In16BitOutVecExp"; this method does not derive them from the 8-bit or
            // 16-bit names by any rule.
            case "MulTwoVecs8In16BitOutVecExp" : bin = MulTwoVecs8In16BitOutVecExp.getBin(); break;
            case "AddTwoVecs16bits" : bin = AddTwoVecs16bits.getBin(); break;
            case "AddTwoVecs16bitsVecExp" : bin = AddTwoVecs16bitsVecExp.getBin(); break;
            case "MulTwoVecs16bits" : bin = MulTwoVecs16bits.getBin(); break;
            case "MulTwoVecs16bitsVecExp" : bin = MulTwoVecs16bitsVecExp.getBin(); break;
            case "MulTwoVecs16In32BitOutVecExp" : bin = MulTwoVecs16In32BitOutVecExp.getBin(); break;
            // Layer-level routines such as FullyConnected, the pooling routines and batch norm are
            // registered the same way as the element-wise ones, with one label per class and no
            // extra arguments taken into account.
            case "FullyConnected" : bin = FullyConnected.getBin(); break;
            case "ArgMax1D": bin = ArgMax1D.getBin(); break;
            case "ArgMax16BitIdx": bin = ArgMax16BitIdx.getBin(); break;
            case "AvgPooling": bin = AvgPooling.getBin(); break;
            case "AvgPoolingNormFactor": bin = AvgPoolingNormFactor.getBin(); break;
            case "BestElement": bin = BestElement.getBin(); break;
            case "BatchNorm" : bin = BatchNorm.getBin(); break;
            case "BoxDecoding" : bin = BoxDecoding.getBin(); break;
            case "CalcSQR" : bin = CalcSQR.getBin(); break;
            case "TransposeSlice" : bin = TransposeSlice.getBin(); break;
            case "DuplicateFirstElement" : bin = DuplicateFirstElement.getBin(); break;
            case "SetArgument16Bit" : bin = SetArgument16Bit.getBin(); break;
            case "FindMaxVector16BitIdx" : bin = FindMaxVector16BitIdx.getBin(); break;
            // Gather and GatherNew, like IOUThrValue and IOUThrValueObb further down, are separate
            // labels with separate classes; names are never split into a base and a suffix, so
            // every variant needs its own case.
            case "Gather" : bin = Gather.getBin(); break;
            case "GatherNew" : bin = GatherNew.getBin(); break;
            case "InterSTwoLines" : bin = InterSTwoLines.getBin(); break;
            case "IOUThrValue" : bin = IOUThrValue.getBin(); break;
            case "IOUThrValueObb" : bin = IOUThrValueObb.getBin(); break;
            case "Norm1Vec" : bin = Norm1Vec.getBin(); break;
            case "Norm2Vec" : bin = Norm2Vec.getBin(); break;
            case "Norm3Vec" : bin = Norm3Vec.getBin(); break;
            case "CalcShiftForSqrt" : bin = CalcShiftForSqrt.getBin(); break;
            case "LNMu" : bin = LNMu.getBin(); break;
            case "LNVar" : bin = LNVar.getBin(); break;
            // The P0 and P1 preparation routines and their Obb variants are separate entries; this
            // method neither pairs nor orders them, so any sequence they need is up to the caller.
            case "MaxVecPrep16BitP0" : bin = MaxVecPrep16BitP0.getBin(); break;
            case "MaxVecPrep16BitP0Obb" : bin = MaxVecPrep16BitP0Obb.getBin(); break;
            case "MaxVecPrep16BitP1" : bin = MaxVecPrep16BitP1.getBin(); break;
            case "MaxVecPrep16BitP1Obb" : bin = MaxVecPrep16BitP1Obb.getBin(); break;
            case "NonlinInOut16" : bin = NonlinInOut16.getBin(); break;
            case "NonlinInOut8" : bin = NonlinInOut8.getBin(); break;
            case "Abs8bits" : bin = Abs8bits.getBin(); break;
            case "OneDivSqrt" : bin = OneDivSqrt.getBin(); break;
            case "NumOfScoresAboveThr" : bin = NumOfScoresAboveThr.getBin(); break;
            case "PromoteShift" : bin = PromoteShift.getBin(); break;
            case "AddRelu_1Path" : bin = AddRelu_1Path.getBin(); break;
            case "ReluAdd_1Path" : bin = ReluAdd_1Path.getBin(); break;
            case "Q32NLQ16" : bin = Q32NLQ16.getBin(); break;
            case "Q32ReluQ16" : bin = Q32ReluQ16.getBin(); break;
            // Reduction routines are keyed by the input and output forms written in their names;
            // for example, ReduceSum8Vto32V and ReduceSum32Vto8V are distinct routines, not one
            // routine with a direction flag.
            case "ReduceSum8Vto32V" : bin = ReduceSum8Vto32V.getBin(); break;
            case "ReduceSum32Vto8V" : bin = ReduceSum32Vto8V.getBin(); break;
            case "ReduceSum32Vto8Scalar" : bin = ReduceSum32Vto8Scalar.getBin(); break;
            case "ReduceSum8VecIn8ScalarOut" : bin = ReduceSum8VecIn8ScalarOut.getBin(); break;
            case "ReduceMax" : bin = ReduceMax.getBin(); break;
            case "ReduceSum8Vin8Vout" : bin = ReduceSum8Vin8Vout.getBin(); break;
            case "L2Norm16In16Out" : bin = L2Norm16In16Out.getBin(); break;
            case "Shift1Path" : bin = Shift1Path.getBin(); break;
            // New-suffixed names such as SubTwoVecsNew sit beside the SubTwoVecs8bits and
            // SubTwoVecs16bits entries; all of them remain reachable, and the caller's string
            // alone decides which array comes back.
            case "SubTwoVecsNew" : bin = SubTwoVecsNew.getBin(); break;
            case "AddTwoVecsNew" : bin = AddTwoVecsNew.getBin(); break;
            case "LNNorm" : bin = LNNorm.getBin(); break;
            case "ConstGenerator" : bin = ConstGenerator.getBin(); break;
            case "MaxPooling" : bin = MaxPooling.getBin(); break;
            case "BatchNormOpt" : bin = BatchNormOpt.getBin(); break;
            case "QRelu16bit" : bin = QRelu16bit.getBin(); break;
            case "SumOfSqr" : bin = SumOfSqr.getBin(); break;
            case "FloatRoot" : bin = FloatRoot.getBin(); break;
            case "VecAndScalarShift" : bin = VecAndScalarShift.getBin(); break;
            case "VecAndScalarShiftNew" : bin = VecAndScalarShiftNew.getBin(); break;
            // From here on the classes come from the sdspc package rather than sdspa, yet they
            // share this one switch, so the engine type passed in does not limit which of these
            // names can be fetched.
            case "ConstGenerator2D" : bin = ConstGenerator2D.getBin(); break;
            case "Conv3x1_2paths_Bias_Stride2" : bin = Conv3x1_2paths_Bias_Stride2.getBin(); break;
            case "Conv3x1_3paths_Bias_Stride2_new" : bin = Conv3x1_3paths_Bias_Stride2_new.getBin(); break;
            case "Conv1x1x4x2" : bin = Conv1x1x4x2.getBin(); break;
            case "Conv1x1x2x4_Bias" : bin = Conv1x1x2x4_Bias.getBin(); break;
            case "Conv1x1x1x4_Bias" : bin = Conv1x1x1x4_Bias.getBin(); break;
            case "Conv2x2x1x2NoPsumShift" : bin = Conv2x2x1x2NoPsumShift.getBin(); break;
            case "Conv2x2x1x1_2Path" : bin = Conv2x2x1x1_2Path.getBin(); break;
            case "Conv3x3x1x1NoPsumShift" : bin = Conv3x3x1x1NoPsumShift.getBin(); break;
            case "Conv5x1x1x1" : bin = Conv5x1x1x1.getBin(); break;
            case "Conv7x1x1x1" : bin = Conv7x1x1x1.getBin(); break;
            // This is the only case that reads engineType: DSPA takes the imported sdspa
            // boot_code, and any other engine type takes the sdspc one, written with its full name
            // because the simple name boot_code already refers to the sdspa class. Because equals
            // is called on engineType, a null engine type throws NullPointerException here, while
            // every other case ignores the argument.
            case "boot_code" : if (engineType.equals(EngCapabilities.EngineType.DSPA))
                                    bin = boot_code.getBin();
                                else
                                    bin = routine.sdspV1.instructionCode.caracal.sdspc.boot_code.getBin();
                                // Without this break, control would fall into default and report a
                                // registered name as unknown.
                                break;
            // Reports the unmatched name together with a request to register it. If assertion
            // returns instead of stopping, bin is still null, so the check after the switch
            // reports a second time.
            default        : TestOptions.getInstance().assertion(false,name + ": unknown routine, please register!");
        }

        // Covers both the unmatched-name path and any class whose getBin yields null, so a null
        // can only reach the caller if assertion returns on a failed condition.
        TestOptions.getInstance().assertion(bin != null, "Detected empty routine registration!");
        // Passes the array on exactly as getBin produced it; this method makes no copy, so whether
        // callers share it with other lookups depends on the routine class.
        return bin;
    }

}
