/*
 * Converts task-level graph nodes into engine-level nodes by matching each node's exact runtime
 * class and wrapping it in the matching engine-side constructor. calcAll walks a node list,
 * filters it with isExist, and passes each accepted node to calc, which calls isExist again before
 * dispatching. isExist holds the list of convertible classes. For a dynamic-shape node that is
 * neither convertible nor on a second list of classes needing no engine form, it raises an
 * assertion. The class list in isExist and the branches in calc must stay in step: a class handled
 * in calc but missing from isExist is skipped by calcAll.
 */
package engineTask.sdspV1;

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
import dsp.etdmodel.boxes.CalcCMatrixTdb;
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
import dsp.etdmodel.boxes.FindMaxVector2ndTdb;
import dsp.etdmodel.boxes.FindMaxVectorTdb;
import dsp.etdmodel.boxes.FloatToFixTdb;
import dsp.etdmodel.boxes.FullyConnectedTdb;
import dsp.etdmodel.boxes.Gather1DTdb;
import dsp.etdmodel.boxes.IdentityTdb;
import dsp.etdmodel.boxes.InterSTwoLinesTdb;
import dsp.etdmodel.boxes.MantExpUniteTdb;
import dsp.etdmodel.boxes.MantUniteTdb;
import dsp.etdmodel.boxes.MaxPoolingTdb;
import dsp.etdmodel.boxes.MaxVecPrepObbTdb;
import dsp.etdmodel.boxes.MaxVecPrepTdb;
import dsp.etdmodel.boxes.MaxVectorTdb;
import dsp.etdmodel.boxes.MixerTdb;
import dsp.etdmodel.boxes.MuTdb;
import dsp.etdmodel.boxes.NonLinActFuncTdb;
import dsp.etdmodel.boxes.NonLinOutFloatTdb;
import dsp.etdmodel.boxes.NumOfScoresAboveThrTdb;
import dsp.etdmodel.boxes.OneDivXOutFloatTdb;
import dsp.etdmodel.boxes.PlaceHolderTdb;
import dsp.etdmodel.boxes.PromoteShiftTdb;
import dsp.etdmodel.boxes.QReluQResTdb;
import dsp.etdmodel.boxes.QReluQTdb;
import dsp.etdmodel.boxes.ReduceSumTdb;
import dsp.etdmodel.boxes.ReduceTdb;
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
import dsp.etdmodel.boxes.ThrIOUValueObbTdb;
import dsp.etdmodel.boxes.ThrIOUValueTdb;
import dsp.etdmodel.boxes.TightAndSqrtTdb;
import dsp.etdmodel.boxes.TopKTdb;
import dsp.etdmodel.boxes.UniteDimTdb;
import dsp.etdmodel.boxes.UniteTdb;
import dsp.etdmodel.boxes.VarTdb;
import dsp.etdmodel.boxes.Vquant2to1Tdb;
import dsp.etdmodel.boxes.YMultXTdb;
import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.List;

import services.graph.basic.Node;

/**
 * Holds only static helpers and keeps no state, so each call works solely on the nodes passed in.
 */
public class Tdb2Etd {//TBD add here any new fucntion

	/**
	 * Returns a new engine-side node for src. It returns null for CalcVarTdb, and also for a class
	 * no branch matches once the final assertion has been reported. Matching uses getClass()
	 * equality, so a subclass of a listed class does not take its parent's branch and falls
	 * through to the assertion.
	 */
	public static Node calc(Node src) {
		// The boolean result is ignored. The call is made for the dynamic-shape assertion inside
		// isExist, so calc reports unknown dynamic nodes even when called directly rather than
		// through calcAll.
		isExist(src); 
		
		// Plain and partial-sum convolution nodes both build a ConvEtd. The cast picks which
		// constructor overload is used.
		if (src.getClass() == ConvTdb.class)
			return new ConvEtd((ConvTdb) src);

		if (src.getClass() == ConvPsumTdb.class)
			return new ConvEtd((ConvPsumTdb) src);

		// ======================== CopyEngTdb ===========================
		if (src.getClass() == CopyEngTdb.class) {
			CopyEngTdb copyEngSrc = ((CopyEngTdb)src);
			// The choice reads the memory bank of the mantissa tensor on each port. Both port data
			// objects are cast to EtensorDescriptor, so the ports must hold that type.
			boolean fromL1A = ((EtensorDescriptor)copyEngSrc.getPortData(CopyEngTdb.inPort)).
					getMant().getMemBankName().equals(MemBankNames.L1_SDSPA);
			boolean toL2 = ((EtensorDescriptor)copyEngSrc.getPortData(CopyEngTdb.outPort) ).
					getMant().getMemBankName().equals(MemBankNames.L2);
			// A transposing slice is built only when all three conditions hold: the interleaver
			// flag is set, the input is in L1_SDSPA and the output is in L2. For example, with the
			// interleaver on, input in L1_SDSPA and output also in L1_SDSPA, toL2 is false, so a
			// plain CopyEngEtd is built.
			if(copyEngSrc.getInterleaverFlag() && fromL1A && toL2)
				return new TransposeSliceEtd(copyEngSrc);
			else
				return new CopyEngEtd((CopyEngTdb) src);
		}
		
		if (src.getClass() == ConcatFirstSimdElementTdb.class)
			return new ConcatFirstSimdElementEtd((ConcatFirstSimdElementTdb) src);
		
		// This test uses the node type string rather than the class. It sits ahead of the
		// QReluQTdb class check, so a node reporting type QReluQResTdb gets the Q32FusedOpQ16Etd
		// form. Because of the cast, such a node must also be a QReluQTdb instance.
		if (src.getNodeType().equals("QReluQResTdb"))
			return new Q32FusedOpQ16Etd((QReluQTdb) src);
		
		if (src.getClass() == QReluQTdb.class)
			return new QReluQEtd((QReluQTdb) src);
		
		if(src.getClass() == ConvDwTdb.class)
			return new ConvDwEtd((ConvDwTdb) src);
		
		if (src.getClass() == PromoteShiftTdb.class)
			return new PromoteShiftEtd((PromoteShiftTdb) src);

		if (src.getClass() == ShiftTdb.class)
			return new ShiftEtd((ShiftTdb) src);

		if (src.getClass() == Vquant2to1Tdb.class)
			return new Vquant2to1Etd((Vquant2to1Tdb) src);

		if (src.getClass() == FullyConnectedTdb.class)
			return new FullyConnectedEtd((FullyConnectedTdb) src);

		if (src.getClass() == Sub2VecsTdb.class)
			return new Sub2VecEtd((Sub2VecsTdb) src);

		if (src.getClass() == FindMaxVectorTdb.class)
			return new FindMaxVectorEtd((FindMaxVectorTdb) src);

		if (src.getClass() == FindMaxVector2ndTdb.class)
			return new FindMaxVector2ndEtd((FindMaxVector2ndTdb) src);
		
		// The node is cast to SizeConstrainsTdb rather than to its own class, so NonLinActFuncEtd
		// is built through the constructor taking that type.
		if (src.getClass() == NonLinActFuncTdb.class)
			return new NonLinActFuncEtd((SizeConstrainsTdb) src);
				
		if (src.getClass() == MaxVectorTdb.class)
			return new MaxVectorEtd((MaxVectorTdb) src);

		if (src.getClass() == BoxDecode1AxisTdb.class)
			return new BoxDecodingEtd((BoxDecode1AxisTdb) src);
		if (src.getClass() == BestElementTdb.class)
			return new BestElementEtd((BestElementTdb) src);
		if (src.getClass() == CalcSqrTdb.class)
			return new CalcSqrEtd((CalcSqrTdb) src);
		if (src.getClass() == CalcCMatrixTdb.class)
			return new CalcCMatrixEtd((CalcCMatrixTdb) src);
		
		if (src.getClass() == MaxVecPrepTdb.class)
			return new MaxVecPrepEtd((MaxVecPrepTdb) src);
		
		if (src.getClass() == MaxVecPrepObbTdb.class)
			return new MaxVecPrepObbEtd((MaxVecPrepObbTdb) src);
		
		if (src.getClass() == InterSTwoLinesTdb.class)
			return new InterSTwoLinesEtd((InterSTwoLinesTdb) src);

		if (src.getClass() == ThrIOUValueTdb.class)
			return new IouThrValueEtd((ThrIOUValueTdb) src);
		
		if (src.getClass() == ThrIOUValueObbTdb.class)
			return new IouThrValueObbEtd((ThrIOUValueObbTdb) src);

		if (src.getClass() == AttachTdb.class)
			return new AttachEtd((AttachTdb) src);
		
		if (src.getClass() == MaxPoolingTdb.class)
			return new MaxPoolingEtd((MaxPoolingTdb) src);
		
		if (src.getClass() == NumOfScoresAboveThrTdb.class)
			return new NumOfScoresAboveThrEtd((NumOfScoresAboveThrTdb) src);
		
		if (src.getClass() == CropResizeTdb.class)
			return new CropResizeEtd((CropResizeTdb) src);
		
		if (src.getClass() == DeAttachTdb.class)
			return new DeAttachEtd((DeAttachTdb) src);
		if (src.getClass() == ReluTdb.class)
			return new ReluEtd((ReluTdb) src);
		if (src.getClass() == AvgPoolingTdb.class)
			return new AvgPoolingEtd((AvgPoolingTdb) src);

		if (src.getClass() == CastTdb.class)
			return new CastEtd((CastTdb) src);	

		if (src.getClass() == DuplicateElementTdb.class)
			return new DuplicateElementEtd((DuplicateElementTdb) src);	
		if (src.getClass() == BinaryOpTdb.class)
			return new BinaryOpEtd((BinaryOpTdb) src);
		if (src.getClass() == ReduceSumTdb.class)
			return new ReduceSumEtd((ReduceSumTdb) src);
		if (src.getClass() == ReduceTdb.class)
			return new ReduceEtd((ReduceTdb) src);
		if (src.getClass() == ArgMaxTdb.class)
			return new ArgMaxEtd((ArgMaxTdb) src);
		if (src.getClass() == ConstGeneratorL1Tdb.class)
			return new ConstGeneratorL1Etd((ConstGeneratorL1Tdb) src);
		if (src.getClass() == ConstGeneratorL2Tdb.class)
			return new ConstGeneratorL2Etd((ConstGeneratorL2Tdb) src);
		if (src.getClass() == StrideSlice1dTdb.class)
			return new StridedSlice1DEtd((StrideSlice1dTdb) src);
		if (src.getClass() == BatchNormTdb.class)
			return new Bnr16BitEtd((BatchNormTdb) src);
		// CalcVarTdb passes isExist but produces null here. calcAll therefore adds a null entry
		// for it, and users of the returned list must allow for that.
		if (src.getClass() == CalcVarTdb.class)
			return null; // no etd version
		if (src.getClass() == TopKTdb.class)
			return new TopKEtd((TopKTdb) src);
		if (src.getClass() == Gather1DTdb.class)
			return new Gather1DEtd((Gather1DTdb) src);
		if (src.getClass() == MuTdb.class)
			return new LNMuEtd((MuTdb) src);
		if (src.getClass() == VarTdb.class)
			return new LNVarEtd((VarTdb) src);
		if (src.getClass() == SubAndMulFloatTdb.class)
			return new SubAndMulFloatEtd((SubAndMulFloatTdb) src);
		if (src.getClass() == NonLinOutFloatTdb.class)
			return new NonLinOutFloatEtd((NonLinOutFloatTdb) src);
		if (src.getClass() == SoftMaxPrepTdb.class)
			return new SoftMaxPrepEtd((SoftMaxPrepTdb) src);
		if (src.getClass() == OneDivXOutFloatTdb.class)
			return new OneDivXOutFloatEtd((OneDivXOutFloatTdb) src);
		if (src.getClass() == YMultXTdb.class)
			return new YMultXEtd((YMultXTdb) src);
		if (src.getClass() == BatchNormOptTdb.class)
			return new BatchNormOptEtd((BatchNormOptTdb) src);
		if (src.getClass() == SumAbsSquaredTdb.class)
			return new SumAbsSquaredEtd((SumAbsSquaredTdb) src);
		// The engine-side names differ from the task-side names here: TightAndSqrtTdb maps to
		// FloatRootEtd, and FloatToFixTdb maps to VecAndScalarShiftEtd.
		if (src.getClass() == TightAndSqrtTdb.class)
			return new FloatRootEtd((TightAndSqrtTdb) src);
		if (src.getClass() == FloatToFixTdb.class)
			return new VecAndScalarShiftEtd((FloatToFixTdb) src);
		
		
		// Reached only when no branch matched, and the message carries the class name. If the
		// assertion does not stop execution, the method goes on to return null.
		TestOptions.getInstance().assertion(false,src.getClass()+" Is unknown Etd class!!!");
		
		return null;
	}

	/**
	 * Returns true only when src's exact class appears in the list below. That list includes
	 * CalcVarTdb, which calc turns into null. A false result is silent unless the dynamic-shape
	 * check that follows fires.
	 */
	public static boolean isExist(Node src) {
		boolean res = (    src.getClass() == ConvTdb.class
				|| src.getClass() == QReluQTdb.class
				|| src.getClass() == ConvDwTdb.class
				|| src.getClass() == CopyEngTdb.class
				|| src.getClass() == ConvPsumTdb.class
				|| src.getClass() == PromoteShiftTdb.class
				|| src.getClass() == Vquant2to1Tdb.class
				|| src.getClass() == FullyConnectedTdb.class
				|| src.getClass() == ShiftTdb.class
				|| src.getClass() == QReluQResTdb.class
				|| src.getClass() == BoxDecode1AxisTdb.class
				|| src.getClass() == FindMaxVectorTdb.class
				|| src.getClass() == BestElementTdb.class
				|| src.getClass() == CalcSqrTdb.class
				|| src.getClass() == CalcCMatrixTdb.class
				|| src.getClass() == ThrIOUValueTdb.class
				|| src.getClass() == MaxVecPrepTdb.class
				|| src.getClass() == InterSTwoLinesTdb.class
				|| src.getClass() == MaxVecPrepObbTdb.class
				|| src.getClass() == ThrIOUValueObbTdb.class
				|| src.getClass() == FindMaxVector2ndTdb.class
				|| src.getClass() == AttachTdb.class
				|| src.getClass() == MaxPoolingTdb.class
				|| src.getClass() == NumOfScoresAboveThrTdb.class
				|| src.getClass() == CropResizeTdb.class
				|| src.getClass() == MaxVectorTdb.class
				|| src.getClass() == Sub2VecsTdb.class
				|| src.getClass() == NonLinActFuncTdb.class
				|| src.getClass() == DeAttachTdb.class
				|| src.getClass() == ReluTdb.class
				|| src.getClass() == AvgPoolingTdb.class
				|| src.getClass() == CastTdb.class
				|| src.getClass() == DuplicateElementTdb.class
				|| src.getClass() == BinaryOpTdb.class
				|| src.getClass() == ReduceSumTdb.class
				|| src.getClass() == ReduceTdb.class
				|| src.getClass() == ArgMaxTdb.class
				|| src.getClass() == ConstGeneratorL1Tdb.class
				|| src.getClass() == ConstGeneratorL2Tdb.class
				|| src.getClass() == StrideSlice1dTdb.class
				|| src.getClass() == BatchNormTdb.class
				|| src.getClass() == CalcVarTdb.class
				|| src.getClass() == TopKTdb.class
				|| src.getClass() == ConcatFirstSimdElementTdb.class
				|| src.getClass() == Gather1DTdb.class
				|| src.getClass() == SubAndMulFloatTdb.class
				|| src.getClass() == NonLinOutFloatTdb.class	
				|| src.getClass() == MuTdb.class	
				|| src.getClass() == VarTdb.class	
				|| src.getClass() == SoftMaxPrepTdb.class	
				|| src.getClass() == OneDivXOutFloatTdb.class	
				|| src.getClass() == YMultXTdb.class	
				|| src.getClass() == BatchNormOptTdb.class	
				|| src.getClass() == SumAbsSquaredTdb.class	
				|| src.getClass() == TightAndSqrtTdb.class	
				|| src.getClass() == FloatToFixTdb.class	
				
		);
		
		// Fires only when three things hold: the class is not convertible, the node's dynamic flag
		// is set, and the class is not one of the structural classes listed, which need no engine
		// form. Because !res is tested first, the cast to TdBox runs only for unlisted classes. An
		// unlisted node that is not a TdBox raises ClassCastException here.
		if (!res && ((TdBox)src).getDynamicFlag() &&//for DynamicShape
				(src.getClass() != SliceTdb.class &&
				 src.getClass() != AppendTdb.class &&
				 src.getClass() != DataHolderTdb.class &&
				 src.getClass() != StartTdb.class &&
				 src.getClass() != EndTdb.class &&
				 src.getClass() != MixerTdb.class &&
				 src.getClass() != PlaceHolderTdb.class &&
				 src.getClass() != ConstTdb.class &&
				 src.getClass() != SplitDimTdb.class &&
				 src.getClass() != ReshapeTdb.class &&
				 src.getClass() != UniteDimTdb.class &&
				 src.getClass() != UniteTdb.class &&
				 src.getClass() != ScheduleTdb.class &&
				 src.getClass() != IdentityTdb.class &&
				 src.getClass() != MantUniteTdb.class &&
				 src.getClass() != MantExpUniteTdb.class))
			TestOptions.getInstance().assertion(false,src.getClass()+" Is unknown Etd class!!!");
		
		// A false result does not mean an error by itself. calcAll uses it only to decide whether
		// to skip the node.
		return res;
	}

	
	
	/**
	 * Builds a new list in input order with one entry per accepted node. Rejected nodes are
	 * dropped, so the result can be shorter and its indices need not line up with the input. The
	 * input list is not modified.
	 */
	public static List<Node> calcAll(List<Node> tbdNodes)
	{
		List<Node> etdNodes = new ArrayList<Node>();
		for(int index=0;index<tbdNodes.size();index++)
		{
			// isExist runs here and again inside calc. For a rejected dynamic node, the assertion
			// is reached here and calc is never called.
			if(Tdb2Etd.isExist((Node)tbdNodes.get(index)))
			{
				// The added entry can be null, which happens for CalcVarTdb.
				etdNodes.add(Tdb2Etd.calc((Node)tbdNodes.get(index)));
			}
		}
		// An empty input gives an empty new list, and a null input fails at the size() call.
		return etdNodes;
	}
}
