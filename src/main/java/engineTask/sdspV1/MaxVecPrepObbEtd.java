/*
 * Builds the engine configuration for a two-stage DSPA routine that picks out values at selected
 * maximum indices. The first stage adds one command holding only the P0 routine's settings. The
 * second stage adds a command with four AGU source copies plus the P1 routine's settings. The
 * routine reads the coordinate, angle, A and Scov inputs through the DFM source addresses of
 * engines 0 to 3, and reads B and C directly in DSPA memory. Both stages read the same box ports
 * and append to the command list held by the EtdBox base, which getConfiguration returns at the
 * end.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.MaxVecPrepObbTdb;

import java.util.ArrayList;
import java.util.List;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.MaxVecPrep16BitP0Obb;
import routine.sdspV1.api.sdspa.MaxVecPrep16BitP1Obb;
import routine.sdspV1.sdma.AguCopy;

public class MaxVecPrepObbEtd extends EtdBox
{


	public MaxVecPrepObbEtd(MaxVecPrepObbTdb t) {
		super(t);
	}



	private final int argId0 = 0 ;


	@Override
	public EtdConfigSet getConfiguration()
	{


		// The P0 command is added before the P1 command, so it comes first in the final list.
		calcMaxVecPrepObbConfiguration0() ;
		calcMaxVecPrepObbConfiguration1() ;

		// Returns everything the two stages passed to addNewCommand.
		return getFinalEtdConfigList() ;

	}






	//This function configure the first part of the routine
	private void calcMaxVecPrepObbConfiguration0()
	{

		// ---------------------------------------------------------
		//          Get ETDBox ports
		// ---------------------------------------------------------

		EtensorDescriptor inMaxElementIndex = (EtensorDescriptor) getPortData(MaxVecPrepObbTdb.inMaxElementIndexPort) ;
		EtensorDescriptor inMaxClassIndex = (EtensorDescriptor) getPortData(MaxVecPrepObbTdb.inMaxClassIndexPort) ;
		EtensorDescriptor inMaxVectorIndex = (EtensorDescriptor) getPortData(MaxVecPrepObbTdb.inMaxVectorIndexPort) ;

		EtensorDescriptor outMaxClassIndex = (EtensorDescriptor) getPortData(MaxVecPrepObbTdb.outMaxClassIndexPort) ;
		EtensorDescriptor outMaxSQR = (EtensorDescriptor) getPortData(MaxVecPrepObbTdb.outMaxSQRPort) ;


		// ---------------------------------------------------------
		//          Taken different ETDBox params
		// ---------------------------------------------------------
		AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
		// The second stage sets the same name again, so calling the stages in either order leaves
		// it unchanged.
		setEtdName("MaxVecPrepObbTdb") ;

		MaxVecPrep16BitP0Obb routine = new MaxVecPrep16BitP0Obb() ;
		Command command = new Command() ;

		// ---------------------------------------------------------
		// 				Configuration
		// ---------------------------------------------------------


		routine.set("IN_MAX_INDX0_VEC_BASE", addrManager.getAddr(inMaxVectorIndex.getMant(),new int[]{0,0}) ) ;
		// Every base here is the DSPA address of the tensor's first element, which is why each
		// call uses index {0,0}.
		routine.set("IN_ELEMENT_INDX_BASE" , addrManager.getAddr(inMaxElementIndex.getMant(),new int[]{0,0})) ;

		routine.set("IN_CLASS_INDX0_BASE" , addrManager.getAddr(inMaxClassIndex.getMant(),new int[]{0,0}) ) ;
		routine.set("OUT_MAX_CLASS_INDX_BASE" , addrManager.getAddr(outMaxClassIndex.getMant(),new int[]{0,0}) ) ;
		// This base is a fixed literal and does not come from any port.
		routine.set("WRITE_TO_ARGUMENT_BASE" , 65280 ) ;



		// All routine settings become a single config list, so this command has one entry.
		command.add(RoutineAdapter.getConfigList(routine));

		//Add the configuration to the ETDBox.
		addNewCommand(command) ;

	}



	//This function configure the second part of the routine
	private void calcMaxVecPrepObbConfiguration1()
	{




		// ---------------------------------------------------------
		//          Get ETDBox ports
		// ---------------------------------------------------------

		EtensorDescriptor inMaxElementIndex = (EtensorDescriptor) getPortData(MaxVecPrepObbTdb.inMaxElementIndexPort) ;
		EtensorDescriptor inMaxClassIndex = (EtensorDescriptor) getPortData(MaxVecPrepObbTdb.inMaxClassIndexPort) ;

		EtensorDescriptor inSQR_a = (EtensorDescriptor) getPortData(MaxVecPrepObbTdb.inSQRPort_a) ;
		EtensorDescriptor inSQR_b = (EtensorDescriptor) getPortData(MaxVecPrepObbTdb.inSQRPort_b) ;
		EtensorDescriptor inSQR_c = (EtensorDescriptor) getPortData(MaxVecPrepObbTdb.inSQRPort_c) ;
		EtensorDescriptor inSQR_scov= (EtensorDescriptor) getPortData(MaxVecPrepObbTdb.inSQRPort_scov) ;


		EtensorDescriptor inMaxVectorIndex = (EtensorDescriptor) getPortData(MaxVecPrepObbTdb.inMaxVectorIndexPort) ;
		EtensorDescriptor inCordinate = (EtensorDescriptor) getPortData(MaxVecPrepObbTdb.inCordinatePort) ;

		EtensorDescriptor outMaxCordinate = (EtensorDescriptor) getPortData(MaxVecPrepObbTdb.outMaxCordinatePort) ;
		EtensorDescriptor outMaxSQR = (EtensorDescriptor) getPortData(MaxVecPrepObbTdb.outMaxSQRPort) ;

		EtensorDescriptor inAngle = (EtensorDescriptor) getPortData(MaxVecPrepObbTdb.inAnglesPort) ;
		EtensorDescriptor outAngle = (EtensorDescriptor) getPortData(MaxVecPrepObbTdb.outMaxAnglePort) ;



		// ---------------------------------------------------------
		//          Taken different ETDBox params
		// ---------------------------------------------------------
		AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
		setEtdName("MaxVecPrepObbTdb") ;

		MaxVecPrep16BitP1Obb routine = new MaxVecPrep16BitP1Obb() ;
		// Engine indexes 0 to 3 each carry one DFM source copy below. The same engine object is
		// passed to getDfmAddr for the matching routine base, which ties each copy to the
		// parameter that reads it.
		IEngines dfmSrcEngInCord = getEng(0);
		IEngines dfmSrcEngAngle =  getEng(1);
		IEngines dfmSrcEngParamA = getEng(2);
		IEngines dfmSrcEngParamScov = getEng(3);
		Command command = new Command() ;

		// ---------------------------------------------------------
		// 				Configuration
		// ---------------------------------------------------------



		routine.set("IN_MAX_INDX0_VEC_BASE", addrManager.getAddr(inMaxVectorIndex.getMant(),new int[]{0,0}) ) ;
		routine.set("IN_ELEMENT_INDX_BASE" , addrManager.getAddr(inMaxElementIndex.getMant(),new int[]{0,0})) ;
		routine.set("IN_CLASS_INDX0_BASE" , addrManager.getAddr(inMaxClassIndex.getMant(),new int[]{0,0}) ) ;


		// The box, A and Scov offset bases point at engine DFM source addresses rather than at the
		// tensors. The routine therefore reads what the AGU copies below stream in.
		routine.set("MAX_BOX_OFFSET_BASE" , getDfmAddr(dfmSrcEngInCord, EngCapabilities.CopyType.DFM_SRC) );
		routine.set("MAX_COVA_OFFSET_BASE" , getDfmAddr(dfmSrcEngParamA, EngCapabilities.CopyType.DFM_SRC) );
		// B and C have no copy. Their bases are plain DSPA addresses, taken with the getAddr
		// overload that has no index array.
		routine.set("MAX_COVB_OFFSET_BASE" , addrManager.getAddr(inSQR_b.getMant()) );
		routine.set("MAX_COVC_OFFSET_BASE" , addrManager.getAddr(inSQR_c.getMant()) );
		routine.set("MAX_COVS_OFFSET_BASE" , getDfmAddr(dfmSrcEngParamScov, EngCapabilities.CopyType.DFM_SRC) );



		routine.set("OUT_MAX_BOX_VEC_BASE" , addrManager.getAddr(outMaxCordinate.getMant(),new int[]{0,0}) ) ;
		routine.set("OUT_COV_BASE" , addrManager.getAddr(outMaxSQR.getMant(),new int[]{0,0}) ) ;

		// The box output stride is the memory increment of dimension 1 of the output coordinate
		// tensor; for example, a meminc of 8 there gives OUT_BOX_INC 8. The covariance output
		// always steps by 1.
		int outCordInc = ((Integer)outMaxCordinate.mant.meminc.get(1)).intValue() ;
		routine.set("OUT_BOX_INC" , outCordInc ) ;
		routine.set("OUT_COV_INC" , 1 ) ;



		routine.set("MAX_ANGLE_OFFSET_BASE" , getDfmAddr(dfmSrcEngAngle, EngCapabilities.CopyType.DFM_SRC) );
		routine.set("OUT_MAX_ANGLE_VEC_BASE" , addrManager.getAddr(outAngle.getMant() )) ;



		// Set the agu copy in scor
		AguCopy dfmCpSrcInScore = new AguCopy( inCordinate.getMant(), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC ) ;
		// SetAgu loads the AGU from the coordinate tensor's layout, and the calls below then
		// override single dimensions.
		dfmCpSrcInScore.SetAgu ( inCordinate.getMant()) ;

		// Set the agu params
		int incDim0CpOut = (Integer)inCordinate.getMant().getMeminc().get(1);

		// Dim 0: increment and loop length of 4
		dfmCpSrcInScore.setAguIncDimIdx( incDim0CpOut, 0) ;
		// The dimension-0 increment comes from the input's dimension-1 memory increment, so the
		// four reads step along input dimension 1 and not dimension 0.
		dfmCpSrcInScore.setAguLengthDimIdx(4  , 0)     ;

		// Dims 1 and 2 are not looped
		dfmCpSrcInScore.setAguLengthDimIdx(0 , 1)     ;
		dfmCpSrcInScore.setAguLengthDimIdx(0 , 2)     ;


		// This copy is generated for engine 0, the engine whose DFM address became
		// MAX_BOX_OFFSET_BASE.
		ConfigList cfgList = dfmCpSrcInScore.setGetConfigListParamsAndDefaults( dfmSrcEngInCord ) ;

		List<Tuple2<String, Integer>> argMapList0 = new ArrayList<>();
		// Pairs the field SRC_ND_AGU_OFST_1 with the value 0 in the adapter's argument mapping.
		// The same pairing is repeated for each of the four copies.
		argMapList0.add(new Tuple2("SRC_ND_AGU_OFST_1"    , 0));

		// Replaces the list with the adapter's mapped version, and only that version is added to
		// the command.
		cfgList = RoutineAdapter.getConfigList(cfgList,argMapList0) ;

		command.add(cfgList) ;


		AguCopy dfmCpSrcAngle = new AguCopy( inAngle.getMant(), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC ) ;
		dfmCpSrcAngle.SetAgu ( inAngle.getMant()) ;

		// Set the agu params
		dfmCpSrcAngle.setAguLengthDimIdx(1  , 0)     ;
		// The angle copy reads one element on dimension 0. Unlike the other copies, it leaves
		// dimension 2 and the dimension-0 increment as SetAgu loaded them.
		dfmCpSrcAngle.setAguLengthDimIdx(0 , 1)     ;
		// Generated for engine 1, which matches MAX_ANGLE_OFFSET_BASE.
		ConfigList cfgListAngle =dfmCpSrcAngle.setGetConfigListParamsAndDefaults( dfmSrcEngAngle ) ;



		List<Tuple2<String, Integer>> argMapList1 = new ArrayList<>();
		argMapList1.add(new Tuple2("SRC_ND_AGU_OFST_1"    , 0));

		cfgListAngle = RoutineAdapter.getConfigList(cfgListAngle,argMapList1) ;

		command.add(cfgListAngle) ;

		AguCopy dfmCpParamA = new AguCopy( inSQR_a.getMant(), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC ) ;
		dfmCpParamA.SetAgu ( inSQR_a.getMant()) ;

		// Set the agu params
		dfmCpParamA.setAguLengthDimIdx(1 , 0)     ;

		// Like the Scov copy below, the A copy reads a single element and turns off dimensions 1
		// and 2.
		dfmCpParamA.setAguLengthDimIdx(0 , 1)     ;
		dfmCpParamA.setAguLengthDimIdx(0 , 2)     ;


		// Engine 2 matches MAX_COVA_OFFSET_BASE.
		ConfigList cfgListParamA = dfmCpParamA.setGetConfigListParamsAndDefaults( dfmSrcEngParamA ) ;

		List<Tuple2<String, Integer>> argMapList2 = new ArrayList<>();
		argMapList2.add(new Tuple2("SRC_ND_AGU_OFST_1"    , 0));

		cfgListParamA = RoutineAdapter.getConfigList(cfgListParamA,argMapList2) ;
		command.add(cfgListParamA) ;





		AguCopy dfmCpParamScov = new AguCopy( inSQR_scov.getMant(), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC ) ;
		dfmCpParamScov.SetAgu ( inSQR_scov.getMant()) ;

		// Set the agu params
		dfmCpParamScov.setAguLengthDimIdx(1  , 0)     ;
		dfmCpParamScov.setAguLengthDimIdx(0 , 1)     ;
		dfmCpParamScov.setAguLengthDimIdx(0 , 2)     ;


		// Engine 3 matches MAX_COVS_OFFSET_BASE.
		ConfigList cfgListParamScov = dfmCpParamScov.setGetConfigListParamsAndDefaults( dfmSrcEngParamScov ) ;

		List<Tuple2<String, Integer>> argMapList3 = new ArrayList<>();
		argMapList3.add(new Tuple2("SRC_ND_AGU_OFST_1"    , 0));

		cfgListParamScov = RoutineAdapter.getConfigList(cfgListParamScov,argMapList3) ;
		command.add(cfgListParamScov) ;



		// The routine's settings come last in the command, after all four copy configs.
		command.add(RoutineAdapter.getConfigList(routine));


		//Add the configuration to the ETDBox.
		addNewCommand(command) ;

	}



}
