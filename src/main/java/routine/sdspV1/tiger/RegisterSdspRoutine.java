/*
 * Looks up a DSP routine by its name string and returns the String array that the matching class's
 * static getBin supplies. One static method, exec, switches on the exact name. Every case except
 * boot_code ignores the engine argument; boot_code chooses between the sdspa and sdspc variants by
 * whether the engine is DSPA. Most routines come from the sdspa package, while the Conv keys and
 * ConstGenerator2D come from sdspc. An unknown name and a null result are both reported through
 * the shared TestOptions instance's assertion before the array is returned.
 */
package routine.sdspV1.tiger;

import controlResources.common.EngCapabilities;

import dsp.common.TestOptions;

import routine.sdspV1.instructionCode.tiger.sdspa.Abs8bits;
import routine.sdspV1.instructionCode.tiger.sdspa.AddRelu_1Path;
import routine.sdspV1.instructionCode.tiger.sdspa.AddSimd32With16VecExp;
import routine.sdspV1.instructionCode.tiger.sdspa.AddTwoVecs16bits;
import routine.sdspV1.instructionCode.tiger.sdspa.AddTwoVecs16bitsVecExp;
import routine.sdspV1.instructionCode.tiger.sdspa.AddTwoVecs8bits;
import routine.sdspV1.instructionCode.tiger.sdspa.AddTwoVecs8bitsVecExp;
import routine.sdspV1.instructionCode.tiger.sdspa.AddTwoVecsNew;
import routine.sdspV1.instructionCode.tiger.sdspa.ArgMax16BitIdx;
import routine.sdspV1.instructionCode.tiger.sdspa.ArgMax1D;
import routine.sdspV1.instructionCode.tiger.sdspa.AvgPooling;
import routine.sdspV1.instructionCode.tiger.sdspa.AvgPoolingNormFactor;
import routine.sdspV1.instructionCode.tiger.sdspa.BatchNorm;
import routine.sdspV1.instructionCode.tiger.sdspa.BatchNormOpt;
import routine.sdspV1.instructionCode.tiger.sdspa.BestElement;
import routine.sdspV1.instructionCode.tiger.sdspa.BoxDecoding;
import routine.sdspV1.instructionCode.tiger.sdspa.CalcSQR;
import routine.sdspV1.instructionCode.tiger.sdspa.CastNClipping;
import routine.sdspV1.instructionCode.tiger.sdspa.ConstGenerator;
import routine.sdspV1.instructionCode.tiger.sdspa.CpDfm;
import routine.sdspV1.instructionCode.tiger.sdspa.CropResize_SingleBox;
import routine.sdspV1.instructionCode.tiger.sdspa.DivTwoVecs16bits;
import routine.sdspV1.instructionCode.tiger.sdspa.DivTwoVecs8bits;
import routine.sdspV1.instructionCode.tiger.sdspa.DivTwoVecs8bitsVecExp;
import routine.sdspV1.instructionCode.tiger.sdspa.DuplicateFirstElement;
import routine.sdspV1.instructionCode.tiger.sdspa.EqualTwoVecs8bits;
import routine.sdspV1.instructionCode.tiger.sdspa.EqualTwoVecs8bitsVecExp;
import routine.sdspV1.instructionCode.tiger.sdspa.FindMaxVector16BitIdx;
import routine.sdspV1.instructionCode.tiger.sdspa.FloatRoot;
import routine.sdspV1.instructionCode.tiger.sdspa.FullyConnected;
import routine.sdspV1.instructionCode.tiger.sdspa.Gather;
import routine.sdspV1.instructionCode.tiger.sdspa.GatherNew;
import routine.sdspV1.instructionCode.tiger.sdspa.IOUThrValue;
import routine.sdspV1.instructionCode.tiger.sdspa.InterSTwoLines;
import routine.sdspV1.instructionCode.tiger.sdspa.L2Norm16In16Out;
import routine.sdspV1.instructionCode.tiger.sdspa.LNMu;
import routine.sdspV1.instructionCode.tiger.sdspa.LNNorm;
import routine.sdspV1.instructionCode.tiger.sdspa.LNVar;
import routine.sdspV1.instructionCode.tiger.sdspa.MaxPooling;
import routine.sdspV1.instructionCode.tiger.sdspa.MaxSpread;
import routine.sdspV1.instructionCode.tiger.sdspa.MaxTwoVecs;
import routine.sdspV1.instructionCode.tiger.sdspa.MaxTwoVecs16bits;
import routine.sdspV1.instructionCode.tiger.sdspa.MaxTwoVecs16bitsVecExp;
import routine.sdspV1.instructionCode.tiger.sdspa.MaxTwoVecs8bitsVecExp;
import routine.sdspV1.instructionCode.tiger.sdspa.MaxVecPrep16BitP0;
import routine.sdspV1.instructionCode.tiger.sdspa.MaxVecPrep16BitP1;
import routine.sdspV1.instructionCode.tiger.sdspa.MaxVector2Path;
import routine.sdspV1.instructionCode.tiger.sdspa.MinTwoVecs;
import routine.sdspV1.instructionCode.tiger.sdspa.MinTwoVecs16bits;
import routine.sdspV1.instructionCode.tiger.sdspa.MinTwoVecs16bitsVecExp;
import routine.sdspV1.instructionCode.tiger.sdspa.MinTwoVecs8bitsVecExp;
import routine.sdspV1.instructionCode.tiger.sdspa.MulTwoVecs;
import routine.sdspV1.instructionCode.tiger.sdspa.MulTwoVecs16In32BitOutVecExp;
import routine.sdspV1.instructionCode.tiger.sdspa.MulTwoVecs16bits;
import routine.sdspV1.instructionCode.tiger.sdspa.MulTwoVecs16bitsVecExp;
import routine.sdspV1.instructionCode.tiger.sdspa.MulTwoVecs8In16BitOutVecExp;
import routine.sdspV1.instructionCode.tiger.sdspa.MulTwoVecs8bitsVecExp;
import routine.sdspV1.instructionCode.tiger.sdspa.NonlinInOut16;
import routine.sdspV1.instructionCode.tiger.sdspa.NonlinInOut8;
import routine.sdspV1.instructionCode.tiger.sdspa.NumOfScoresAboveThr;
import routine.sdspV1.instructionCode.tiger.sdspa.OneDivSqrt;
import routine.sdspV1.instructionCode.tiger.sdspa.OneDivX;
import routine.sdspV1.instructionCode.tiger.sdspa.Pow;
import routine.sdspV1.instructionCode.tiger.sdspa.Prelu;
import routine.sdspV1.instructionCode.tiger.sdspa.Promote;
import routine.sdspV1.instructionCode.tiger.sdspa.PromoteShift;
import routine.sdspV1.instructionCode.tiger.sdspa.Q32NLQ16;
import routine.sdspV1.instructionCode.tiger.sdspa.Q32ReluQ16;
import routine.sdspV1.instructionCode.tiger.sdspa.QRelu16bit;
import routine.sdspV1.instructionCode.tiger.sdspa.ReduceMax;
import routine.sdspV1.instructionCode.tiger.sdspa.ReduceSum32Vto8Scalar;
import routine.sdspV1.instructionCode.tiger.sdspa.ReduceSum32Vto8V;
import routine.sdspV1.instructionCode.tiger.sdspa.ReduceSum8VecIn8ScalarOut;
import routine.sdspV1.instructionCode.tiger.sdspa.ReduceSum8Vin8Vout;
import routine.sdspV1.instructionCode.tiger.sdspa.ReduceSum8Vto32V;
import routine.sdspV1.instructionCode.tiger.sdspa.Relu;
import routine.sdspV1.instructionCode.tiger.sdspa.ReluAdd_1Path;
import routine.sdspV1.instructionCode.tiger.sdspa.ResizeNearestN;
import routine.sdspV1.instructionCode.tiger.sdspa.SetArgument16Bit;
import routine.sdspV1.instructionCode.tiger.sdspa.Shift1Path;
import routine.sdspV1.instructionCode.tiger.sdspa.SubTwoVecs16bits;
import routine.sdspV1.instructionCode.tiger.sdspa.SubTwoVecs16bitsVecExp;
import routine.sdspV1.instructionCode.tiger.sdspa.SubTwoVecs8bits;
import routine.sdspV1.instructionCode.tiger.sdspa.SubTwoVecs8bitsVecExp;
import routine.sdspV1.instructionCode.tiger.sdspa.SubTwoVecsNew;
import routine.sdspV1.instructionCode.tiger.sdspa.SumOfSqr;
import routine.sdspV1.instructionCode.tiger.sdspa.SumSpread;
import routine.sdspV1.instructionCode.tiger.sdspa.TransposeSlice;
import routine.sdspV1.instructionCode.tiger.sdspa.VecAndScalarShift;
import routine.sdspV1.instructionCode.tiger.sdspa.VectorGenerator;
import routine.sdspV1.instructionCode.tiger.sdspa.Vquant_2Vec_to_1Vec;
import routine.sdspV1.instructionCode.tiger.sdspa.YMultX;
import routine.sdspV1.instructionCode.tiger.sdspa.boot_code;
import routine.sdspV1.instructionCode.tiger.sdspc.ConstGenerator2D;
import routine.sdspV1.instructionCode.tiger.sdspc.Conv1x1x1x4_Bias;
import routine.sdspV1.instructionCode.tiger.sdspc.Conv1x1x2x4_Bias;
import routine.sdspV1.instructionCode.tiger.sdspc.Conv1x1x4x2;
import routine.sdspV1.instructionCode.tiger.sdspc.Conv2x2x1x1_2Path;
import routine.sdspV1.instructionCode.tiger.sdspc.Conv2x2x1x2NoPsumShift;
import routine.sdspV1.instructionCode.tiger.sdspc.Conv3x1_2paths_Bias_Stride2;
import routine.sdspV1.instructionCode.tiger.sdspc.Conv3x1_3paths_Bias_Stride2_new;
import routine.sdspV1.instructionCode.tiger.sdspc.Conv3x3x1x1NoPsumShift;
import routine.sdspV1.instructionCode.tiger.sdspc.Conv5x1x1x1;
import routine.sdspV1.instructionCode.tiger.sdspc.Conv7x1x1x1;

/**
 * The class has no fields and exec is static, so nothing needs constructing or initialising before
 * a call. Adding a routine takes one import plus one case whose key is the exact string callers
 * will pass.
 */
public class RegisterSdspRoutine {
    /**
     * name must not be null, because a Java switch on a null String throws NullPointerException
     * before any case is tried. engine is read only for boot_code, where a null engine throws
     * NullPointerException from equals; for every other name it can be anything, including null.
     * For example, exec("Relu", anyEngine) returns Relu.getBin(), and exec("boot_code", DSPA)
     * returns the sdspa boot_code.getBin().
     */
    public static String[] exec(String name, EngCapabilities.EngineType engine){
        // Starts null so the check after the switch can tell whether a case ran and produced an
        // array. It stays null on the default path and also when a getBin itself yields null.
        String[] bin =null;

        // A String switch compares with equals, so keys are exact and case-sensitive: "relu", or
        // "Relu" with a trailing space, falls through to default. Each case ends in break;
        // removing one would fall into the next case and overwrite bin with that routine's array
        // instead.
        switch(name){
            case "CastNClipping": bin= CastNClipping.getBin(); break;
            case "Relu": bin= Relu.getBin(); break;
            case "Prelu": bin= Prelu.getBin(); break;
            case "Promote": bin= Promote.getBin(); break;
            case "Vquant_2Vec_to_1Vec": bin= Vquant_2Vec_to_1Vec.getBin(); break;
            case "CpDfm": bin= CpDfm.getBin(); break;
            case "MaxVector2Path": bin= MaxVector2Path.getBin(); break;
            case "Pow": bin= Pow.getBin(); break;
            case "OneDivX": bin= OneDivX.getBin(); break;
            case "YMultX": bin= YMultX.getBin(); break;
            case "MaxSpread": bin= MaxSpread.getBin(); break;
            case "SumSpread": bin= SumSpread.getBin(); break;
            case "VectorGenerator": bin= VectorGenerator.getBin(); break;
            case "CropResize_SingleBox": bin= CropResize_SingleBox.getBin(); break;
            case "ResizeNearestN": bin= ResizeNearestN.getBin(); break;
            // The two-vector arithmetic keys below come as 8-bit, 16-bit and VecExp entries, each
            // bound to its own class. A caller must name the exact entry, because exec has no
            // fallback from, for instance, AddTwoVecs16bitsVecExp to AddTwoVecs16bits.
            case "AddTwoVecs8bits": bin= AddTwoVecs8bits.getBin(); break;
            case "AddSimd32With16VecExp": bin= AddSimd32With16VecExp.getBin(); break;
            case "AddTwoVecs8bitsVecExp": bin= AddTwoVecs8bitsVecExp.getBin(); break;
            case "MaxTwoVecs": bin= MaxTwoVecs.getBin(); break;
            // This key spells Bits with a capital B, while the class it loads is
            // MaxTwoVecs8bitsVecExp and the neighbouring Min key uses lowercase bits. Callers must
            // therefore pass MaxTwoVecs8BitsVecExp exactly; MaxTwoVecs8bitsVecExp reaches default.
            case "MaxTwoVecs8BitsVecExp": bin= MaxTwoVecs8bitsVecExp.getBin(); break;
            case "MaxTwoVecs16bits": bin= MaxTwoVecs16bits.getBin(); break;
            case "MaxTwoVecs16bitsVecExp": bin= MaxTwoVecs16bitsVecExp.getBin(); break;
            case "MinTwoVecs": bin= MinTwoVecs.getBin(); break;
            case "MinTwoVecs8bitsVecExp": bin= MinTwoVecs8bitsVecExp.getBin(); break;
            case "MinTwoVecs16bits": bin= MinTwoVecs16bits.getBin(); break;
            case "MinTwoVecs16bitsVecExp": bin= MinTwoVecs16bitsVecExp.getBin(); break;
            case "DivTwoVecs8bits": bin= DivTwoVecs8bits.getBin(); break;
            case "DivTwoVecs8bitsVecExp": bin= DivTwoVecs8bitsVecExp.getBin(); break;
            case "DivTwoVecs16bits": bin= DivTwoVecs16bits.getBin(); break;
            case "EqualTwoVecs8bits": bin= EqualTwoVecs8bits.getBin(); break;
            case "EqualTwoVecs8bitsVecExp": bin= EqualTwoVecs8bitsVecExp.getBin(); break;
            case "SubTwoVecs8bits": bin= SubTwoVecs8bits.getBin(); break;
            case "SubTwoVecs8bitsVecExp": bin= SubTwoVecs8bitsVecExp.getBin(); break;
            case "SubTwoVecs16bits": bin= SubTwoVecs16bits.getBin(); break;
            case "SubTwoVecs16bitsVecExp": bin= SubTwoVecs16bitsVecExp.getBin(); break;
            case "MulTwoVecs": bin= MulTwoVecs.getBin(); break;
            case "MulTwoVecs8bitsVecExp": bin= MulTwoVecs8bitsVecExp.getBin(); break;
            case "MulTwoVecs8In16BitOutVecExp": bin= MulTwoVecs8In16BitOutVecExp.getBin(); break;
            case "AddTwoVecs16bits": bin= AddTwoVecs16bits.getBin(); break;
            case "AddTwoVecs16bitsVecExp": bin= AddTwoVecs16bitsVecExp.getBin(); break;
            case "MulTwoVecs16bits": bin= MulTwoVecs16bits.getBin(); break;
            case "MulTwoVecs16bitsVecExp": bin= MulTwoVecs16bitsVecExp.getBin(); break;
            case "MulTwoVecs16In32BitOutVecExp": bin= MulTwoVecs16In32BitOutVecExp.getBin(); break;
            case "FullyConnected": bin= FullyConnected.getBin(); break;
            case "ArgMax1D": bin= ArgMax1D.getBin(); break;
            case "ArgMax16BitIdx": bin= ArgMax16BitIdx.getBin(); break;
            case "AvgPooling": bin= AvgPooling.getBin(); break;
            case "AvgPoolingNormFactor": bin= AvgPoolingNormFactor.getBin(); break;
            case "BestElement": bin= BestElement.getBin(); break;
            case "BatchNorm": bin= BatchNorm.getBin(); break;
            case "BoxDecoding": bin= BoxDecoding.getBin(); break;
            case "CalcSQR": bin= CalcSQR.getBin(); break;
            case "TransposeSlice": bin= TransposeSlice.getBin(); break;
            case "DuplicateFirstElement": bin= DuplicateFirstElement.getBin(); break;
            case "SetArgument16Bit": bin= SetArgument16Bit.getBin(); break;
            case "FindMaxVector16BitIdx": bin= FindMaxVector16BitIdx.getBin(); break;
            case "Gather": bin= Gather.getBin(); break;
            // Gather and GatherNew are distinct keys with distinct classes. Reusing an existing
            // key for a new variant would create a duplicate case label, which Java rejects at
            // compile time, so every new variant needs a fresh key string.
            case "GatherNew": bin= GatherNew.getBin(); break;
            case "InterSTwoLines": bin= InterSTwoLines.getBin(); break;
            case "IOUThrValue": bin= IOUThrValue.getBin(); break;
            case "LNMu": bin= LNMu.getBin(); break;
            case "LNVar": bin= LNVar.getBin(); break;
            case "MaxVecPrep16BitP0": bin= MaxVecPrep16BitP0.getBin(); break;
            case "MaxVecPrep16BitP1": bin= MaxVecPrep16BitP1.getBin(); break;
            case "NonlinInOut16": bin= NonlinInOut16.getBin(); break;
            case "NonlinInOut8": bin= NonlinInOut8.getBin(); break;
            case "Abs8bits": bin= Abs8bits.getBin(); break;
            case "OneDivSqrt": bin= OneDivSqrt.getBin(); break;
            case "NumOfScoresAboveThr": bin= NumOfScoresAboveThr.getBin(); break;
            case "PromoteShift": bin= PromoteShift.getBin(); break;
            case "AddRelu_1Path": bin= AddRelu_1Path.getBin(); break;
            case "ReluAdd_1Path": bin= ReluAdd_1Path.getBin(); break;
            case "Q32NLQ16": bin= Q32NLQ16.getBin(); break;
            case "Q32ReluQ16": bin= Q32ReluQ16.getBin(); break;
            // The ReduceSum keys are six separate entries, each bound to its own class. exec does
            // no matching on their shared prefix, so a partial or reordered name falls to default.
            case "ReduceSum8Vto32V": bin= ReduceSum8Vto32V.getBin(); break;
            case "ReduceSum32Vto8V": bin= ReduceSum32Vto8V.getBin(); break;
            case "ReduceSum32Vto8Scalar": bin= ReduceSum32Vto8Scalar.getBin(); break;
            case "ReduceSum8VecIn8ScalarOut": bin= ReduceSum8VecIn8ScalarOut.getBin(); break;
            case "ReduceMax": bin= ReduceMax.getBin(); break;
            case "ReduceSum8Vin8Vout": bin= ReduceSum8Vin8Vout.getBin(); break;
            case "L2Norm16In16Out": bin= L2Norm16In16Out.getBin(); break;
            case "Shift1Path": bin= Shift1Path.getBin(); break;
            // SubTwoVecsNew and AddTwoVecsNew sit alongside the older SubTwoVecs and AddTwoVecs
            // keys rather than replacing them, so both the old and the new keys still resolve.
            case "SubTwoVecsNew": bin = SubTwoVecsNew.getBin(); break;
            case "AddTwoVecsNew": bin = AddTwoVecsNew.getBin(); break;
            case "LNNorm": bin = LNNorm.getBin(); break;
            // This is the sdspa ConstGenerator. ConstGenerator2D further down is a separate key
            // whose class comes from sdspc.
            case "ConstGenerator": bin = ConstGenerator.getBin(); break;
            case "MaxPooling": bin = MaxPooling.getBin(); break;
            case "BatchNormOpt": bin = BatchNormOpt.getBin(); break;
            case "QRelu16bit": bin = QRelu16bit.getBin(); break;
            case "SumOfSqr": bin = SumOfSqr.getBin(); break;
            case "FloatRoot": bin = FloatRoot.getBin(); break;
            case "VecAndScalarShift": bin = VecAndScalarShift.getBin(); break;
            // From this key through Conv7x1x1x1, the classes come from the sdspc package. Only the
            // import lines decide which package a simple class name refers to. A class with the
            // same name in both packages therefore needs one of them written with its full package
            // name, as the boot_code case does below.
            case "ConstGenerator2D": bin= ConstGenerator2D.getBin(); break;
            case "Conv3x1_2paths_Bias_Stride2" : bin= Conv3x1_2paths_Bias_Stride2.getBin(); break;
            case "Conv3x1_3paths_Bias_Stride2_new" : bin= Conv3x1_3paths_Bias_Stride2_new.getBin(); break;
            case "Conv1x1x4x2" : bin = Conv1x1x4x2.getBin(); break;
            case "Conv1x1x2x4_Bias" : bin = Conv1x1x2x4_Bias.getBin(); break;
            case "Conv1x1x1x4_Bias" : bin = Conv1x1x1x4_Bias.getBin(); break;
            case "Conv2x2x1x2NoPsumShift" : bin = Conv2x2x1x2NoPsumShift.getBin(); break;
            case "Conv2x2x1x1_2Path" : bin = Conv2x2x1x1_2Path.getBin(); break;
            case "Conv3x3x1x1NoPsumShift" : bin = Conv3x3x1x1NoPsumShift.getBin(); break;
            case "Conv5x1x1x1" : bin = Conv5x1x1x1.getBin(); break;
            case "Conv7x1x1x1" : bin = Conv7x1x1x1.getBin(); break;
            // DSPA engines use the sdspa boot code, all others the sdspc one
            case "boot_code": bin = engine.equals(EngCapabilities.EngineType.DSPA)
                    ?  boot_code.getBin()
                    : routine.sdspV1.instructionCode.tiger.sdspc.boot_code.getBin(); break;

            // Reached for any name not listed, including misspelt or differently cased keys, and
            // it puts the offending name in the message. As the last label it needs no break.
            // Whether execution stops here depends on assertion; if that call returns, bin is
            // still null and the check below reports a second time.
            default: TestOptions.getInstance().assertion(false, name + ": unknown routine, please register!");
        }

        // Covers both an unknown name that got past default and a registered class whose getBin
        // produced null. When assertion stops on false, any caller that gets past this line
        // receives a non-null array.
        TestOptions.getInstance().assertion(bin!=null,"Detected empty routine registration!");
        // The array goes back exactly as getBin returned it, since exec makes no copy. A caller
        // that changes its elements is changing whatever object the routine class handed out.
        return bin;
    }
}
