/*
 * Converts graph nodes built from Tdb box classes into matching Etd objects. It checks each node's
 * exact runtime class and constructs the Etd type paired with it. calcAll walks a list and keeps
 * only the nodes isExist accepts, adding calc's result for each in input order. calc calls isExist
 * itself, so an unlisted dynamic box raises the assertion before dispatch. Matching uses
 * getClass() equality, so a subclass of a listed box never matches its parent's branch. For the
 * psum and fsum convolution variants, calc writes parameters onto the source node itself before
 * wrapping it.
 */
package engineTask.sdspV2;

import dsp.common.EtensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.AppendTdb;
import dsp.etdmodel.boxes.ArgMaxTdb;
import dsp.etdmodel.boxes.AttachTdb;
import dsp.etdmodel.boxes.AvgPoolingTdb;
import dsp.etdmodel.boxes.BatchNormOptTdb;
import dsp.etdmodel.boxes.BatchNormTdb;
import dsp.etdmodel.boxes.BestElementTdb;
import dsp.etdmodel.boxes.BinaryOpTdb;
import dsp.etdmodel.boxes.BoxDecode1AxisTdb;
import dsp.etdmodel.boxes.CalcSqrTdb;
import dsp.etdmodel.boxes.CalcVarTdb;
import dsp.etdmodel.boxes.CastTdb;
import dsp.etdmodel.boxes.ConcatFirstSimdElementTdb;
import dsp.etdmodel.boxes.ConstGeneratorL1Tdb;
import dsp.etdmodel.boxes.ConstGeneratorL2Tdb;
import dsp.etdmodel.boxes.ConstTdb;
import dsp.etdmodel.boxes.ConvDwTdb;
import dsp.etdmodel.boxes.ConvPsumTdb;
import dsp.etdmodel.boxes.ConvTdb;
import dsp.etdmodel.boxes.CopyEngTdb;
import dsp.etdmodel.boxes.CropResizeTdb;
import dsp.etdmodel.boxes.DataHolderTdb;
import dsp.etdmodel.boxes.DeAttachTdb;
import dsp.etdmodel.boxes.DuplicateElementTdb;
import dsp.etdmodel.boxes.EndTdb;
import dsp.etdmodel.boxes.ExplorationTdb;
import dsp.etdmodel.boxes.FindMaxVector2ndTdb;
import dsp.etdmodel.boxes.FindMaxVectorTdb;
import dsp.etdmodel.boxes.FullyConnectedTdb;
import dsp.etdmodel.boxes.Gather1DTdb;
import dsp.etdmodel.boxes.InterSTwoLinesTdb;
import dsp.etdmodel.boxes.IspFormatTdb;
import dsp.etdmodel.boxes.MantExpUniteTdb;
import dsp.etdmodel.boxes.MantUniteTdb;
import dsp.etdmodel.boxes.MaxPoolingTdb;
import dsp.etdmodel.boxes.MaxVecPrepTdb;
import dsp.etdmodel.boxes.MaxVectorTdb;
import dsp.etdmodel.boxes.MixerTdb;
import dsp.etdmodel.boxes.MuTdb;
import dsp.etdmodel.boxes.NonLinActFuncTdb;
import dsp.etdmodel.boxes.NonLinOutFloatTdb;
import dsp.etdmodel.boxes.NumOfScoresAboveThrTdb;
import dsp.etdmodel.boxes.OneDivXOutFloatTdb;
import dsp.etdmodel.boxes.PlaceHolderTdb;
import dsp.etdmodel.boxes.PrepVquantTdb;
import dsp.etdmodel.boxes.PromoteShiftTdb;
import dsp.etdmodel.boxes.ReduceSumTdb;
import dsp.etdmodel.boxes.ReluTdb;
import dsp.etdmodel.boxes.ReshapeTdb;
import dsp.etdmodel.boxes.ScheduleTdb;
import dsp.etdmodel.boxes.ShiftTdb;
import dsp.etdmodel.boxes.SizeConstrainsTdb;
import dsp.etdmodel.boxes.SliceTdb;
import dsp.etdmodel.boxes.SoftMaxPrepTdb;
import dsp.etdmodel.boxes.SplitDimTdb;
import dsp.etdmodel.boxes.StartTdb;
import dsp.etdmodel.boxes.StrideSlice1dTdb;
import dsp.etdmodel.boxes.Sub2VecsTdb;
import dsp.etdmodel.boxes.SubAndMulFloatTdb;
import dsp.etdmodel.boxes.SumAbsSquaredTdb;
import dsp.etdmodel.boxes.ThrIOUValueTdb;
import dsp.etdmodel.boxes.TightAndSqrtTdb;
import dsp.etdmodel.boxes.TopKTdb;
import dsp.etdmodel.boxes.UniteDimTdb;
import dsp.etdmodel.boxes.UniteTdb;
import dsp.etdmodel.boxes.VarTdb;
import dsp.etdmodel.boxes.Vquant2to1Tdb;
import dsp.etdmodel.boxes.YMultXTdb;
import dsp.etdmodel.boxes.lynx.ConvDwFsumOutTdb;
import dsp.etdmodel.boxes.lynx.ConvFsumOutTdb;
import dsp.etdmodel.boxes.lynx.ConvPsumInFsumOutTdb;
import dsp.etdmodel.boxes.lynx.ConvPsumOutTdb;
import dsp.etdmodel.boxes.lynx.ReluQResTdb;
import dsp.etdmodel.boxes.lynx.ReluQTdb;
import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.List;

import services.graph.basic.Node;

/**
 * Stateless dispatcher with only static methods. Adding a new box type means adding it both to the
 * isExist class list and to a branch in calc. If it is missing from isExist, calcAll drops it. If
 * it is missing from calc, calc reaches its final assertion.
 */
public class Tdb2Etd {
    /**
     * Returns the Etd for the first branch whose class test matches, so branch order matters only
     * where tests overlap. Some recognised classes deliberately yield null: ConvTdb, ConvDwTdb,
     * PrepVquantTdb, Sub2VecsTdb, ConstGeneratorL1Tdb, ConstGeneratorL2Tdb, StrideSlice1dTdb and
     * CalcVarTdb. Callers must accept a null result even for a known node.
     */
    public static Node calc(Node src) {
        // The boolean result is discarded. The call runs for its side effect: the assertion on an
        // unlisted dynamic box, before any cast below is attempted.
        isExist(src);
        if (src.getClass() == ConvTdb.class) {
            // A plain ConvTdb has no Etd form here. Only the psum and fsum convolution subclasses
            // below produce a ConvEtd.
            return null;
        }

        // The four ConvEtd branches differ only in the two parameters written to the source node.
        // PsumOut sets mode 1 with RMWen false, Psum sets 1 with true, PsumInFsumOut sets 2 with
        // false, and FsumOut sets 0 with false. These writes change the Tdb node itself, not just
        // the returned Etd.
        if (src.getClass() == ConvPsumOutTdb.class) {
            src.setParamData("psumModeOp", 1);
            src.setParamData("RMWen", false);
            return new ConvEtd((ConvPsumOutTdb) src);
        }

        // Same mode as ConvPsumOutTdb, but the only convolution case that sets RMWen to true.
        if (src.getClass() == ConvPsumTdb.class) {
            src.setParamData("psumModeOp", 1);
            src.setParamData("RMWen", true);
            return new ConvEtd((ConvPsumTdb) src);
        }

        // The only variant that sets psumModeOp to 2.
        if (src.getClass() == ConvPsumInFsumOutTdb.class) {
            src.setParamData("psumModeOp", 2);
            src.setParamData("RMWen", false);
            return new ConvEtd((ConvPsumInFsumOutTdb) src);
        }

        // Mode 0 is used here.
        if (src.getClass() == ConvFsumOutTdb.class) {
            src.setParamData("psumModeOp", 0);
            src.setParamData("RMWen", false);
            return new ConvEtd((ConvFsumOutTdb) src);
        }

        // The depthwise fsum variant gets a ConvDwEtd, and calc sets no psumModeOp or RMWen on it.
        if (src.getClass() == ConvDwFsumOutTdb.class) {
            return new ConvDwEtd((ConvDwFsumOutTdb) src);
        }

        // Copy nodes choose between two Etd types based on the memory banks of the mantissa
        // descriptors on the in and out ports.
        if (src.getClass() == CopyEngTdb.class) {
            CopyEngTdb copyEngSrc = (CopyEngTdb) src;

            // The in-port and out-port data are cast to EtensorDescriptor. Port data of any other
            // type would throw ClassCastException here.
            boolean fromL1A = ((EtensorDescriptor) (copyEngSrc.getPortData(CopyEngTdb.inPort))).getMant()
                    .getMemBankName()
                    .equals(MemBankNames.L1_SDSPA);
            boolean toL2 = ((EtensorDescriptor) (copyEngSrc.getPortData(CopyEngTdb.outPort))).getMant()
                    .getMemBankName()
                    .equals(MemBankNames.L2);
            // All three conditions must hold to get a TransposeSliceEtd. Example: interleaver flag
            // on, input in L1_SDSPA and output in L2 gives TransposeSliceEtd. The same flag with
            // output in L1_SDSPC falls through to CopyEngEtd.
            if (copyEngSrc.getInterleaverFlag() && fromL1A && toL2) {
                return new TransposeSliceEtd(copyEngSrc);
            }
            int srcCopySize = ((EtensorDescriptor) (copyEngSrc.getPortData(CopyEngTdb.inPort))).getMant().getShape()
                    .getTotalSize();
            boolean fromL1C = ((EtensorDescriptor) (copyEngSrc.getPortData(CopyEngTdb.inPort))).getMant()
                    .getMemBankName()
                    .equals(MemBankNames.L1_SDSPC);
            boolean toL1C = ((EtensorDescriptor) (copyEngSrc.getPortData(CopyEngTdb.outPort))).getMant()
                    .getMemBankName()
                    .equals(MemBankNames.L1_SDSPC);
            // Any copy that the transpose case did not take becomes a CopyEngEtd.
            if (srcCopySize == 1 && !fromL1C && !toL1C) {
                return new CopyEngEtd(copyEngSrc);
            } else {
                return new CopyEngEtd(copyEngSrc);
            }

        }

        if (src.getClass() == ConcatFirstSimdElementTdb.class) {
            return new ConcatFirstSimdElementEtd((ConcatFirstSimdElementTdb) src);
        }

        // This is the only branch that matches on getNodeType() rather than the exact class. Any
        // node reporting the type string "ReluQResTdb" is cast to ReluQResTdb, and the cast throws
        // ClassCastException if its class is not compatible.
        if (src.getNodeType().equals("ReluQResTdb")) {
            return new AAQEtd((ReluQResTdb) src);
        }

        // ReluQTdb is tested after the ReluQResTdb string check, and yields an ActivationQEtd.
        if (src.getClass() == ReluQTdb.class) {
            return new ActivationQEtd((ReluQTdb) src);
        }

        // Unlike ConvDwFsumOutTdb above, the plain depthwise box yields null.
        if (src.getClass() == ConvDwTdb.class) {
            return null;
        }

        // Recognised by isExist but gives no Etd. calcAll therefore adds a null entry for it.
        if (src.getClass() == PrepVquantTdb.class) {
            return null;
        }

        if (src.getClass() == PromoteShiftTdb.class) {
            return new PromoteShiftEtd((PromoteShiftTdb) src);
        }

        if (src.getClass() == ShiftTdb.class) {
            return new ShiftEtd((ShiftTdb) src);
        }

        if (src.getClass() == Vquant2to1Tdb.class) {
            return new Vquant2to1Etd((Vquant2to1Tdb) src);
        }

        if (src.getClass() == FullyConnectedTdb.class) {
            return new FullyConnectedEtd((FullyConnectedTdb) src);
        }

        
        // Sub2VecsTdb is listed in isExist, so it reaches here and returns null rather than
        // tripping the final assertion.
        if (src.getClass() == Sub2VecsTdb.class) {
            return null;
        }

        // FindMaxVectorTdb and FindMaxVector2ndTdb are separate exact classes, each with its own
        // Etd type.
        if (src.getClass() == FindMaxVectorTdb.class) {
            return new FindMaxVectorEtd((FindMaxVectorTdb) src);
        }

        if (src.getClass() == FindMaxVector2ndTdb.class) {
            return new FindMaxVector2ndEtd((FindMaxVector2ndTdb) src);
        }
        
        if (src.getClass() == NonLinActFuncTdb.class) {
            return new NonLinActFuncEtd((SizeConstrainsTdb) src);
        }

        if (src.getClass() == MaxVectorTdb.class) {
            return new MaxVectorEtd((MaxVectorTdb) src);
        }

        if (src.getClass() == BoxDecode1AxisTdb.class) {
            // From here on, most box types map one-to-one onto an Etd constructor that receives
            // the cast source node.
            return new BoxDecodingEtd((BoxDecode1AxisTdb) src);
        }

        if (src.getClass() == BatchNormOptTdb.class) {
            return new BatchNormOptEtd((BatchNormOptTdb) src);
        }

        if (src.getClass() == BestElementTdb.class) {
            return new BestElementEtd((BestElementTdb) src);
        }

        if (src.getClass() == CalcSqrTdb.class) {
            return new CalcSqrEtd((CalcSqrTdb) src);
        }

        if (src.getClass() == MaxVecPrepTdb.class) {
            return new MaxVecPrepEtd((MaxVecPrepTdb) src);
        }

        if (src.getClass() == InterSTwoLinesTdb.class) {
            return new InterSTwoLinesEtd((InterSTwoLinesTdb) src);
        }

        if (src.getClass() == ThrIOUValueTdb.class) {
            return new IouThrValueEtd((ThrIOUValueTdb) src);
        }

        if (src.getClass() == AttachTdb.class) {
            return new AttachEtd((AttachTdb) src);
        }

        if (src.getClass() == MaxPoolingTdb.class) {
            return new MaxPoolingEtd((MaxPoolingTdb) src);
        }

        if (src.getClass() == NumOfScoresAboveThrTdb.class) {
            return new NumOfScoresAboveThrEtd((NumOfScoresAboveThrTdb) src);
        }

        if (src.getClass() == CropResizeTdb.class) {
            return new CropResizeEtd((CropResizeTdb) src);
        }

        if (src.getClass() == DeAttachTdb.class) {
            return new DeAttachEtd((DeAttachTdb) src);
        }

        if (src.getClass() == ReluTdb.class) {
            return new ReluEtd((ReluTdb) src);
        }

        if (src.getClass() == AvgPoolingTdb.class) {
            return new AvgPoolingEtd((AvgPoolingTdb) src);
        }

        if (src.getClass() == CastTdb.class) {
            return new CastEtd((CastTdb) src);
        }

        if (src.getClass() == DuplicateElementTdb.class) {
            return new DuplicateElementEtd((DuplicateElementTdb) src);
        }

        if (src.getClass() == BinaryOpTdb.class) {
            return new BinaryOpEtd((BinaryOpTdb) src);
        }

        if (src.getClass() == ReduceSumTdb.class) {
            return new ReduceSumEtd((ReduceSumTdb) src);
        }

        if (src.getClass() == ArgMaxTdb.class) {
            return new ArgMaxEtd((ArgMaxTdb) src);
        }

        // These nulls still count as recognised. calcAll stores them in its output list instead of
        // skipping the node.
        if (src.getClass() == ConstGeneratorL1Tdb.class) {
            return null; // no etd version
        }

        if (src.getClass() == ConstGeneratorL2Tdb.class) {
            return null; // no etd version
        }

        if (src.getClass() == StrideSlice1dTdb.class) {
            return null; // no etd version
        }
        if (src.getClass() == BatchNormTdb.class) {
            // Exact class matching keeps BatchNormTdb, which gives Bnr16BitEtd, separate from
            // BatchNormOptTdb, which gives BatchNormOptEtd.
            return new Bnr16BitEtd((BatchNormTdb) src);
        }

        if (src.getClass() == CalcVarTdb.class) {
            return null; // no etd version
        }
        if (src.getClass() == TopKTdb.class) {
            return new TopKEtd((TopKTdb) src);
        }

        // Branches from here to the end follow the same one-to-one pattern.
        if( src.getClass() == Gather1DTdb.class ){
            return new Gather1DEtd((Gather1DTdb)src);
        }

        if( src.getClass() == MuTdb.class ){
            return new LNMuEtd((MuTdb)src);
        }
        if( src.getClass() == VarTdb.class ){
            return new LNVarEtd((VarTdb)src);
        }
        if( src.getClass() == SubAndMulFloatTdb.class ){
            return new SubAndMulFloatEtd((SubAndMulFloatTdb)src);
        }

        if( src.getClass() == NonLinOutFloatTdb.class ){
            return new NonLinOutFloatEtd((NonLinOutFloatTdb)src);
        }

        if( src.getClass() == SoftMaxPrepTdb.class ){
            return new SoftMaxPrepEtd((SoftMaxPrepTdb)src);
        }
        if( src.getClass() == OneDivXOutFloatTdb.class ){
            return new OneDivXOutFloatEtd((OneDivXOutFloatTdb)src);
        }
        if( src.getClass() == YMultXTdb.class ){
            return new YMultXEtd((YMultXTdb)src);
        }
        if( src.getClass() == ExplorationTdb.class ){
            return new ExplorationEtd((ExplorationTdb)src);
        }
        if( src.getClass() == IspFormatTdb.class ){
            return new IspEtd((IspFormatTdb)src);
        }
        if( src.getClass() == SumAbsSquaredTdb.class ){
            return new SumAbsSquaredEtd((SumAbsSquaredTdb)src);
        }
        if( src.getClass() == TightAndSqrtTdb.class ){
            return new FloatRootEtd((TightAndSqrtTdb)src);
        }

        // Every class accepted by isExist has a branch above. This line is reached only when calc
        // is called directly with an unlisted class, such as a non-dynamic SliceTdb, which passes
        // isExist silently. The method then returns null after the assertion call.
        TestOptions.getInstance().assertion(false, src.getClass() + " Is unknown Etd class!!!");
        return null;
    }

    /**
     * Returns true only when the node's exact class is one calc handles. For any other node, the
     * result is false. An assertion is also raised when that node is dynamic and not one of the
     * structural box classes listed below.
     */
    public static boolean isExist(Node src) {
        boolean res = false;
        res = src.getClass() == ConvTdb.class ||
                src.getClass() == ReluQTdb.class ||
                src.getClass() == ConvDwTdb.class ||
                src.getClass() == CopyEngTdb.class ||
                src.getClass() == ConvPsumTdb.class ||
                src.getClass() == ConvPsumOutTdb.class ||
                src.getClass() == PrepVquantTdb.class ||
                src.getClass() == PromoteShiftTdb.class ||
                src.getClass() == ConvPsumInFsumOutTdb.class ||
                src.getClass() == ConvFsumOutTdb.class ||
                src.getClass() == ConvDwFsumOutTdb.class ||
                src.getClass() == Vquant2to1Tdb.class ||
                src.getClass() == FullyConnectedTdb.class ||
                src.getClass() == ShiftTdb.class ||
                src.getClass() == ReluQResTdb.class ||
                src.getClass() == NonLinActFuncTdb.class ||
                src.getClass() == BoxDecode1AxisTdb.class ||
                src.getClass() == FindMaxVectorTdb.class ||
                src.getClass() == BestElementTdb.class ||
                src.getClass() == CalcSqrTdb.class ||
                src.getClass() == ThrIOUValueTdb.class ||
                src.getClass() == MaxVecPrepTdb.class ||
                src.getClass() == InterSTwoLinesTdb.class ||
                src.getClass() == FindMaxVector2ndTdb.class ||
                src.getClass() == AttachTdb.class ||
                src.getClass() == MaxPoolingTdb.class ||
                src.getClass() == NumOfScoresAboveThrTdb.class ||
                src.getClass() == CropResizeTdb.class ||
                src.getClass() == MaxVectorTdb.class ||
                src.getClass() == Sub2VecsTdb.class ||
                src.getClass() == DeAttachTdb.class ||
                src.getClass() == ReluTdb.class ||
                src.getClass() == AvgPoolingTdb.class ||
                src.getClass() == CastTdb.class ||
                src.getClass() == DuplicateElementTdb.class ||
                src.getClass() == BinaryOpTdb.class ||
                src.getClass() == ArgMaxTdb.class ||
                src.getClass() == ReduceSumTdb.class ||
                src.getClass() == ConstGeneratorL1Tdb.class ||
                src.getClass() == ConstGeneratorL2Tdb.class ||
                src.getClass() == StrideSlice1dTdb.class ||
                src.getClass() == BatchNormTdb.class ||
                src.getClass() == CalcVarTdb.class ||
                src.getClass() == TopKTdb.class ||
                src.getClass() == ConcatFirstSimdElementTdb.class ||
                src.getClass() == SoftMaxPrepTdb.class ||
                src.getClass() == OneDivXOutFloatTdb.class ||
                src.getClass() == Gather1DTdb.class ||
                src.getClass() == SubAndMulFloatTdb.class ||
                src.getClass() == NonLinOutFloatTdb.class ||
                src.getClass() == MuTdb.class ||
                src.getClass() == VarTdb.class ||
                src.getClass() == YMultXTdb.class ||
                src.getClass() == BatchNormOptTdb.class ||
                src.getClass() == ExplorationTdb.class ||
                src.getClass() == IspFormatTdb.class ||
                src.getClass() == SumAbsSquaredTdb.class ||
                src.getClass() == TightAndSqrtTdb.class;

        // Unlisted nodes take one of three paths. A non-dynamic unlisted node returns false
        // quietly. A dynamic SliceTdb, ReshapeTdb or other listed structural box also returns
        // false quietly. Any other dynamic box triggers the assertion and then returns false.
        if (res == false) {
            // The TdBox cast happens only for unlisted nodes. An unlisted Node that is not a TdBox
            // throws ClassCastException here.
            if (((TdBox) src).getDynamicFlag()) {
                if (src.getClass() != SliceTdb.class &&
                        src.getClass() != AppendTdb.class &&
                        src.getClass() != DataHolderTdb.class &&
                        src.getClass() != StartTdb.class &&
                        src.getClass() != EndTdb.class &&
                        src.getClass() != MixerTdb.class &&
                        src.getClass() != MantUniteTdb.class &&
                        src.getClass() != MantExpUniteTdb.class &&
                        src.getClass() != PlaceHolderTdb.class &&
                        src.getClass() != ConstTdb.class &&
                        src.getClass() != SplitDimTdb.class &&
                        src.getClass() != ReshapeTdb.class &&
                        src.getClass() != UniteDimTdb.class &&
                        src.getClass() != UniteTdb.class &&
                        src.getClass() != ScheduleTdb.class) {
                    TestOptions.getInstance().assertion(false, src.getClass() + " Is unknown Etd class!!!");
                }
            }
        }
        return res;
    }

    /**
     * Builds the output in input order, dropping nodes isExist rejects but keeping null results
     * from calc. Example: input [ConvTdb, ReluTdb, SliceTdb] gives [null, ReluEtd], so output
     * indices do not line up with input indices. An empty input yields an empty list.
     */
    public static List<Node> calcAll(List<Node> tbdNodes) {
        List<Node> etdNodes = new ArrayList<Node>();
        for (int index = 0; index < tbdNodes.size(); index++) {
            if (isExist(tbdNodes.get(index))) {
                // calc repeats the isExist check, so each accepted node is classified twice. A
                // dynamic unlisted node asserts in the isExist call above before calc is ever
                // reached.
                etdNodes.add(calc(tbdNodes.get(index)));
            }
        }
        return etdNodes;
    }
}
