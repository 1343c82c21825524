/*
 * Builds the command sequence for a DSP box that reads a coordinate tensor and an angle tensor and
 * writes four output tensors: outSqr_a, outSqr_b, outSqr_c and outSqr_scov. getConfiguration runs
 * calcCalcSqrConfiguration, which appends commands one by one through addNewCommand, and then
 * returns getFinalEtdConfigList. Each command pairs optional copy-engine source or sink setups
 * with one vector routine, configured through one of the private set helpers. Eight scratch
 * buffers are laid out past the end of outSqr_c. Commands overwrite those buffers in place, so the
 * order in which commands are appended decides which values each routine reads.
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
import dsp.common.Param;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.CalcCMatrixTdb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.AddTwoVecs16bits;
import routine.sdspV1.api.sdspa.MulTwoVecs16bits;
import routine.sdspV1.api.sdspa.NonlinInOut16;
import routine.sdspV1.api.sdspa.Norm2Vec;
import routine.sdspV1.api.sdspa.Norm3Vec;
import routine.sdspV1.api.sdspa.SubTwoVecs16bits;
import routine.sdspV1.sdma.AguCopy;

public class CalcCMatrixEtd extends EtdBox {

	public CalcCMatrixEtd(CalcCMatrixTdb tdb) {
		super(tdb);
	}
    @Override
    public EtdConfigSet getConfiguration() {
    	// The configuration has to be built before getFinalEtdConfigList is read, because every
    	// command reaches the box only through addNewCommand inside this call.
    	calcCalcSqrConfiguration();
        return getFinalEtdConfigList();
    }

    private void calcCalcSqrConfiguration() {

    	EtensorDescriptor cordinate  = (EtensorDescriptor) getPortData(CalcCMatrixTdb.cordinatePort);
    	EtensorDescriptor outSqr_a = (EtensorDescriptor) getPortData(CalcCMatrixTdb.outSqrPort_a);
    	EtensorDescriptor outSqr_b = (EtensorDescriptor) getPortData(CalcCMatrixTdb.outSqrPort_b);
    	EtensorDescriptor outSqr_c = (EtensorDescriptor) getPortData(CalcCMatrixTdb.outSqrPort_c);
    	EtensorDescriptor outSqr_scov = (EtensorDescriptor) getPortData(CalcCMatrixTdb.outSqrPort_scov);
    	EtensorDescriptor angle = (EtensorDescriptor) getPortData(CalcCMatrixTdb.anglesPort);
    	EtensorDescriptor const2 = (EtensorDescriptor)  getPortData(CalcCMatrixTdb.const2Port);
    	EtensorDescriptor  const0833 = (EtensorDescriptor) getPortData(CalcCMatrixTdb.const0833Port);
    	EtensorDescriptor lutSin = (EtensorDescriptor ) getPortData(CalcCMatrixTdb.lutSinPort);
    	EtensorDescriptor lutCos = (EtensorDescriptor ) getPortData(CalcCMatrixTdb.lutCosPort);

   		// The scratch area starts past outSqr_c's mantissa: its base plus its first-dimension
   		// size. For example, base 100 with size 50 gives 150.
   		int  matTempBase = outSqr_c.getMant().base + outSqr_c.getMant().getShape().getDimSizes(0);

        AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

        setEtdName("CalcCMatrixTdb");
        List<IEngines> copyEng = new ArrayList<>();

		if(cordinate.getMant().getMemBankName()==MemBankNames.L2){
			copyEng.add(getEng(0));
			copyEng.add(getEng(1));
			copyEng.add(getEng(2));
			copyEng.add(getEng(3));

    	}
   		// Every routine below processes loop_size elements, which is the coordinate tensor's
   		// first-dimension size.
   		int loop_size = cordinate.getMant().getShape().getDimSizes(0);
	    int temp_mem_base = 8192;
	    int boxes_size = 525;
	    int lut_base = -1;
	    int ml = 16;

	    Map<String, Param> p = getParams();
	    Param mlAnglesParam = p.get("mlAngles");
   		double mlAngles = mlAnglesParam.getDouble();
   		// The log2 of mlAngles is later truncated to an int, so a non-power-of-two loses its
   		// fraction. For example, 8 gives 3, and 10 gives about 3.32, which becomes 3.
   		double mlAngles_log2 = Math.log(mlAngles) / Math.log(2.0);

	    // scratch buffers of boxes_size words each, placed after the temp memory base
	    int temp1 = temp_mem_base + matTempBase;
	    int temp2 = temp_mem_base + matTempBase + boxes_size;
	    int temp3 = temp_mem_base + matTempBase + boxes_size * 2;
	    int temp4 = temp_mem_base + matTempBase + boxes_size * 3;
	    int temp5 = temp_mem_base + matTempBase + boxes_size * 4;
	    int temp6 = temp_mem_base + matTempBase + boxes_size * 5;
	    int temp7 = temp_mem_base + matTempBase + boxes_size * 6;
	    // With matTempBase 150, temp1 is 8342 and temp8 is 12017. Because outputs advance by one
	    // word per element, the buffers stay separate only while loop_size is at most 525.
	    int temp8 = temp_mem_base + matTempBase + boxes_size * 7;

        AddrSpaceApi addrManagerCopy = new AddrSpaceApi(EngCapabilities.EngineType.COPY);

        Command command0 = new Command();

   		if(cordinate.getMant().getMemBankName()==MemBankNames.L2){
   			AguCopy dfmCpSrc = new AguCopy(SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
   			dfmCpSrc.setAguIncDimIdx((Integer) cordinate.getMant().getMeminc().get(0), 0);
   			dfmCpSrc.setAguLengthDimIdx(cordinate.getMant().getDimSize(0), 0);
   			// addr_src is getAddr minus both base refs, so addr_src plus the local and global refs
   			// written to dims 1 and 2 equals the getAddr result for element {0,0,2}.
   			int addr_src = addrManagerCopy.getAddr(cordinate.getMant(), new int[] {0,0,2}) - dfmCpSrc.getBaseGlobalRef() - dfmCpSrc.getBaseLocalRef();
   			dfmCpSrc.setAguAddrDimIdx(addr_src, 0);
   			dfmCpSrc.setAguAddrDimIdx(dfmCpSrc.getBaseLocalRef(), 1);
   			dfmCpSrc.setAguAddrDimIdx(dfmCpSrc.getBaseGlobalRef(), 2);
   			command0.add(dfmCpSrc.setGetConfigListParamsAndDefaults(copyEng.get(0)));
   		}

   		// This block repeats the previous one for element {0,0,3} and places it on copy engine 1
   		// instead of engine 0.
   		if(cordinate.getMant().getMemBankName()==MemBankNames.L2){
   			AguCopy dfmCpSrc = new AguCopy(SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
   			dfmCpSrc.setAguIncDimIdx((Integer) cordinate.getMant().getMeminc().get(0), 0);
   			dfmCpSrc.setAguLengthDimIdx(cordinate.getMant().getDimSize(0), 0);
   			int addr_src = addrManagerCopy.getAddr(cordinate.getMant(), new int[] {0,0,3}) - dfmCpSrc.getBaseGlobalRef() - dfmCpSrc.getBaseLocalRef();
   			dfmCpSrc.setAguAddrDimIdx(addr_src, 0);
   			dfmCpSrc.setAguAddrDimIdx(dfmCpSrc.getBaseLocalRef(), 1);
   			dfmCpSrc.setAguAddrDimIdx(dfmCpSrc.getBaseGlobalRef(), 2);
   			command0.add(dfmCpSrc.setGetConfigListParamsAndDefaults(copyEng.get(1)));
   		}

		Norm2Vec routineNorm2 = new Norm2Vec();
		// The norm routine reads its two inputs from the DFM source addresses of copy engines 0
		// and 1, the streams set up just above.
		int vec0 = getDfmAddr(copyEng.get(0), EngCapabilities.CopyType.DFM_SRC);
		int vec1 = getDfmAddr(copyEng.get(1), EngCapabilities.CopyType.DFM_SRC);

		int sqa_alphaOut = temp4;
		int scb_bOut = temp5;
		int sqrt_gammaOut = temp1;

		// The outputs go to temp4, temp5 and temp1 in that order. The input increment is 0 and the
		// output increment is 1. temp1 is not written again until command19 reads it.
		norm2RoutineSet(routineNorm2, vec0, vec1, sqa_alphaOut, scb_bOut, sqrt_gammaOut, loop_size, 0, 1);
		command0.add(RoutineAdapter.getConfigList(routineNorm2));
		addNewCommand(command0);

		Command command1 = new Command();
		MulTwoVecs16bits routineMul1 = new MulTwoVecs16bits();

		int dataAinputRoutine = sqa_alphaOut;
		int dataBinputRoutine = sqa_alphaOut;
		int dataOutputRoutine = temp2;

		// temp2 = temp4 * temp4, element by element. This runs before command5 overwrites temp4.
		mulRoutineSet(routineMul1, 1, 1, 1, 0, 0, 0, loop_size, dataAinputRoutine, dataBinputRoutine, dataOutputRoutine, 0, 1);
		command1.add(RoutineAdapter.getConfigList(routineMul1));
		addNewCommand(command1);

		Command command2 = new Command();
		MulTwoVecs16bits routineMul3 = new MulTwoVecs16bits();

		dataAinputRoutine = temp2;
		dataBinputRoutine = addrManager.getAddr(const0833.getMant(), new int[] {0,0});
		dataOutputRoutine = temp2;

		// The B increment of 0 repeats the single const0833 element for every lane, so temp2 is
		// scaled in place by that constant.
		mulRoutineSet(routineMul3, 1, 0, 1, 0, 0, 0, loop_size, dataAinputRoutine, dataBinputRoutine, dataOutputRoutine, 0, 1);
		command2.add(RoutineAdapter.getConfigList(routineMul3));
		addNewCommand(command2);

		Command command3 = new Command();
		MulTwoVecs16bits routineMul2 = new MulTwoVecs16bits();

		dataAinputRoutine = temp5;
		dataBinputRoutine = temp5;
        dataOutputRoutine = temp3;

		// temp3 = temp5 * temp5. This must run before command6, which overwrites temp5 with the
		// sine results.
		mulRoutineSet(routineMul2, 1, 1, 1, 0, 0, 0, loop_size, dataAinputRoutine, dataBinputRoutine, dataOutputRoutine, 0, 1);
		command3.add(RoutineAdapter.getConfigList(routineMul2));
		addNewCommand(command3);

		Command command4 = new Command();
		MulTwoVecs16bits routineMul4 = new MulTwoVecs16bits();

		dataAinputRoutine = temp3;
		dataBinputRoutine = addrManager.getAddr(const0833.getMant(), new int[] {0,0});
		dataOutputRoutine = temp3;

		// The same scalar scaling as command2, applied in place to temp3.
		mulRoutineSet(routineMul4, 1, 0, 1, 0, 0, 0, loop_size, dataAinputRoutine, dataBinputRoutine, dataOutputRoutine, 0, 1);
		command4.add(RoutineAdapter.getConfigList(routineMul4));
		addNewCommand(command4);

		Command command5 = new Command();
		SubTwoVecs16bits routineSub9 = new SubTwoVecs16bits();

		dataAinputRoutine = temp2;
		dataBinputRoutine = temp3;
		dataOutputRoutine = temp4;

		// temp4 = temp2 - temp3. Both predicate values are loop_size, MODE_ML is 0, and both input
		// shifts are 16.
		subRoutineSet(routineSub9, 1, 1, 1, 0, 0, loop_size, dataAinputRoutine, dataBinputRoutine, dataOutputRoutine, loop_size, loop_size, 0, 0, 16, 16, 0, 0);
		command5.add(RoutineAdapter.getConfigList(routineSub9));
		addNewCommand(command5);

		// sine of the angles via LUT
		Command command6 = new Command();

		// The angle tensor is streamed in through the DFM source of engine 2. The same descriptor
		// is set up again for the cosine command.
		AguCopy dfmCpSrc0 = new AguCopy(angle.getMant(), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
		dfmCpSrc0.SetAgu(angle.getMant());
		ConfigList cfgListSrc0 = dfmCpSrc0.setGetConfigListParamsAndDefaults(getEng(2));
		command6.add(cfgListSrc0);

		NonlinInOut16 routineNonlin5 = new NonlinInOut16();

		lut_base = addrManager.getAddr(lutSin.getMant(), new int[]{0,0,0});

		int inTempVec = temp5;
		int inVec = getDfmAddr(getEng(2), EngCapabilities.CopyType.DFM_SRC);
		int outVec = inTempVec;
		// The truncated log2 of mlAngles becomes DELTA_SHIFT_IN_ML_POS. The negative-side input
		// shift is fixed at 2, and both output shifts are 0.
		int mlInPos = (int)mlAngles_log2;
		// The sine lookup writes into temp5, replacing the norm output that command3 has already
		// consumed.
		nonLinRoutineSet(routineNonlin5, 1, lut_base, loop_size, inVec, outVec, 0, 1, mlInPos, 2, 0, 0);

		command6.add(RoutineAdapter.getConfigList(routineNonlin5));
		addNewCommand(command6);

		// cosine of the angles via LUT
		Command command7 = new Command();

		// Each command carries its own source setup, so the angles are streamed a second time for
		// the cosine lookup.
		AguCopy dfmCpSrc1 = new AguCopy(angle.getMant(), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
		dfmCpSrc1.SetAgu(angle.getMant());
		ConfigList cfgListSrc1 = dfmCpSrc1.setGetConfigListParamsAndDefaults(getEng(2));
		command7.add(cfgListSrc1);

		NonlinInOut16 routineNonlin6 = new NonlinInOut16();

		lut_base = addrManager.getAddr(lutCos.getMant(), new int[]{0,0,0});

		inTempVec = temp6;
		inVec =  getDfmAddr(getEng(2), EngCapabilities.CopyType.DFM_SRC);
		outVec = inTempVec;
		mlInPos = (int)mlAngles_log2;

		// The cosine lookup writes into temp6, which has not been used before this point.
		nonLinRoutineSet(routineNonlin6, 1, lut_base, loop_size, inVec, outVec, 0, 1, mlInPos, 2, 0, 0);
		command7.add(RoutineAdapter.getConfigList(routineNonlin6));
		addNewCommand(command7);

		Command command8 = new Command();
		MulTwoVecs16bits routineMul10 = new MulTwoVecs16bits();

		dataAinputRoutine = temp5;
		dataBinputRoutine = temp6;
		dataOutputRoutine = temp7;

		// temp7 = sine * cosine.
		mulRoutineSet(routineMul10, 1, 1, 1, 0, 0, 0, loop_size, dataAinputRoutine, dataBinputRoutine, dataOutputRoutine, 0, 1);
		command8.add(RoutineAdapter.getConfigList(routineMul10));
		addNewCommand(command8);

		Command command9 = new Command();
		MulTwoVecs16bits routineMul17 = new MulTwoVecs16bits();

		dataAinputRoutine = temp4;
		dataBinputRoutine = temp7;
		dataOutputRoutine = temp4;


		// temp4 = temp4 * temp7, in place. The result stays in temp4 until it becomes Norm3Vec's
		// third input.
		mulRoutineSet(routineMul17, 1, 1, 1, 0, 0, 0, loop_size, dataAinputRoutine, dataBinputRoutine, dataOutputRoutine, 0, 1);
		command9.add(RoutineAdapter.getConfigList(routineMul17));
		addNewCommand(command9);

		Command command10 = new Command();
		MulTwoVecs16bits routineMul7 = new MulTwoVecs16bits();

		dataAinputRoutine = temp5;
		dataBinputRoutine = temp5;
		dataOutputRoutine = temp7;

		// temp7 = sine squared. This overwrites the product just consumed by command9.
		mulRoutineSet(routineMul7, 1, 1, 1, 0, 0, 0, loop_size, dataAinputRoutine, dataBinputRoutine, dataOutputRoutine, 0, 1);
		command10.add(RoutineAdapter.getConfigList(routineMul7));
		addNewCommand(command10);

		Command command11 = new Command();
		MulTwoVecs16bits routineMul8 = new MulTwoVecs16bits();

		dataAinputRoutine = temp6;
		dataBinputRoutine = temp6;
		dataOutputRoutine = temp5;

		// temp5 = cosine squared. It has to follow command10, because this write destroys the sine
		// values held in temp5.
		mulRoutineSet(routineMul8, 1, 1, 1, 0, 0, 0, loop_size, dataAinputRoutine, dataBinputRoutine, dataOutputRoutine, 0, 1);
		command11.add(RoutineAdapter.getConfigList(routineMul8));
		addNewCommand(command11);

		Command command12 = new Command();
		MulTwoVecs16bits routineMul11 = new MulTwoVecs16bits();

		dataAinputRoutine = temp2;
		dataBinputRoutine = temp5;
		dataOutputRoutine = temp6;

		// temp6 = temp2 * cosine squared. It has to follow command11, because it overwrites the
		// cosine values command11 reads.
		mulRoutineSet(routineMul11, 1, 1, 1, 0, 0, 0, loop_size, dataAinputRoutine, dataBinputRoutine, dataOutputRoutine, 0, 1);
		command12.add(RoutineAdapter.getConfigList(routineMul11));
		addNewCommand(command12);

		Command command13 = new Command();
		MulTwoVecs16bits routineMul12 = new MulTwoVecs16bits();

		dataAinputRoutine = temp7;
		dataBinputRoutine = temp3;
		dataOutputRoutine = temp8;

		// temp8 = sine squared * temp3. It reads temp3 before command15 changes it in place.
		mulRoutineSet(routineMul12, 1, 1, 1, 0, 0, 0, loop_size, dataAinputRoutine, dataBinputRoutine, dataOutputRoutine, 0, 1);
		command13.add(RoutineAdapter.getConfigList(routineMul12));
		addNewCommand(command13);

		// command16 is appended before command14 and command15. It computes temp6 = temp6 + temp8
		// with MODE_ML 1, whereas the subtraction in command5 uses MODE_ML 0.
		Command command16 = new Command();
		AddTwoVecs16bits routineAdd15 = new AddTwoVecs16bits();

		dataAinputRoutine = temp6;
		dataBinputRoutine = temp8;
		dataOutputRoutine = temp6;
		addRoutineSet(routineAdd15, 1, 1, 1, 0, 0, loop_size, dataAinputRoutine, dataBinputRoutine, dataOutputRoutine, loop_size, loop_size, 1, 0, 16, 16, 0, 0);

		command16.add(RoutineAdapter.getConfigList(routineAdd15));
		addNewCommand(command16);

		Command command14 = new Command();
		MulTwoVecs16bits routineMul13 = new MulTwoVecs16bits();

		dataAinputRoutine = temp2;
		dataBinputRoutine = temp7;
		dataOutputRoutine = temp2;


		// temp2 = temp2 * sine squared. It comes after command12, which needed the unmodified
		// temp2.
		mulRoutineSet(routineMul13, 1, 1, 1, 0, 0, 0, loop_size, dataAinputRoutine, dataBinputRoutine, dataOutputRoutine, 0, 1);
		command14.add(RoutineAdapter.getConfigList(routineMul13));
		addNewCommand(command14);

		Command command15 = new Command();
		MulTwoVecs16bits routineMul14 = new MulTwoVecs16bits();

		dataAinputRoutine = temp3;
		dataBinputRoutine = temp5;
		dataOutputRoutine = temp3;


		// temp3 = temp3 * cosine squared. It comes after command13, which needed the unmodified
		// temp3.
		mulRoutineSet(routineMul14, 1, 1, 1, 0, 0, 0, loop_size, dataAinputRoutine, dataBinputRoutine, dataOutputRoutine, 0, 1);
		command15.add(RoutineAdapter.getConfigList(routineMul14));
		addNewCommand(command15);

		Command command17 = new Command();
		AddTwoVecs16bits routineAdd17 = new AddTwoVecs16bits();

		dataAinputRoutine = temp2;
		dataBinputRoutine = temp3;
		dataOutputRoutine = temp7;
		// temp7 = temp2 + temp3. This overwrites the sine-squared values only after command13 and
		// command14 have both read them.
		addRoutineSet(routineAdd17, 1, 1, 1, 0, 0, loop_size, dataAinputRoutine, dataBinputRoutine, dataOutputRoutine, loop_size, loop_size, 1, 0, 16, 16, 0, 0);
		command17.add(RoutineAdapter.getConfigList(routineAdd17));
		addNewCommand(command17);

		Command command18 = new Command();
		Norm3Vec routineNorm3 = new Norm3Vec();

		vec0 = temp6;
		vec1 = temp7;
		int vec2 = temp4;

		// The outSqr_a tensor is written through the DFM sink of engine 0.
		AguCopy dfmCpSnk_a = new AguCopy(outSqr_a.getMant(), SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
		dfmCpSnk_a.SetAgu(outSqr_a.getMant());
		ConfigList cfgListSnk_a = dfmCpSnk_a.setGetConfigListParamsAndDefaults(getEng(0));
		command18.add(cfgListSnk_a);

		// Only the first output goes through a copy sink. outSqr_b and outSqr_c are written
		// directly at their DSPA addresses.
		int out0 = getDfmAddr(getEng(0), EngCapabilities.CopyType.DFM_SNK);
		int out1 = addrManager.getAddr(outSqr_b.getMant());
		int out2 = addrManager.getAddr(outSqr_c.getMant());
        int vec3 = temp5;

		// The inputs are temp6, temp7 and temp4. The fourth output lands in temp5, replacing the
		// cosine squared. OFMAP0_INC is set to 0 and OFMAP1_INC to 1.
		norm3RoutineSet(routineNorm3, vec0, vec1, vec2, out0, out1, out2, vec3, loop_size, 0, 1);
		command18.add(RoutineAdapter.getConfigList(routineNorm3));
		addNewCommand(command18);


		Command command19 = new Command();

		AddTwoVecs16bits routineAdd19 = new AddTwoVecs16bits();


		dataAinputRoutine = temp1;
		dataBinputRoutine = temp5;
		dataOutputRoutine = temp2;
		// temp2 = temp1 + temp5, combining norm2's third output with norm3's fourth. The input
		// shifts differ (16 and 15), DELTA_SHIFT is 1, and MODE_ML is 0.
		addRoutineSet(routineAdd19, 1, 1, 1, 0, 0, loop_size, dataAinputRoutine, dataBinputRoutine, dataOutputRoutine, loop_size, loop_size, 0, 0, 16, 15, 1, 0);
		command19.add(RoutineAdapter.getConfigList(routineAdd19));
		addNewCommand(command19);


		Command command20 = new Command();
		// The outSqr_scov tensor leaves through the DFM sink of engine 1, the same engine command0
		// used as a coordinate source.
		AguCopy dfmCpSnk = new AguCopy(outSqr_scov.getMant(), SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
		dfmCpSnk.SetAgu(outSqr_scov.getMant());

		ConfigList cfgListSnk = dfmCpSnk.setGetConfigListParamsAndDefaults(getEng(1));
		command20.add(cfgListSnk);

		AddTwoVecs16bits routineAdd20 = new AddTwoVecs16bits();

		dataAinputRoutine = temp2;
		dataBinputRoutine = addrManager.getAddr(const2.getMant(), new int[] {0,0});
		dataOutputRoutine =  getDfmAddr(getEng(1), EngCapabilities.CopyType.DFM_SNK);

		// B increment 0 repeats the single const2 element for each lane. Output increment 0 keeps
		// every result at the engine 1 sink address.
		addRoutineSet(routineAdd20, 1, 0, 0, 0, 0, loop_size, dataAinputRoutine, dataBinputRoutine, dataOutputRoutine, loop_size, loop_size, 0, 0, 16, 16, 0, 0);
		command20.add(RoutineAdapter.getConfigList(routineAdd20));
		addNewCommand(command20);
	}
    /**
     * The positional arguments map to keys that differ in name: a, b and OFM are the increments;
     * inA, inB and OFM_Base are the bases; act and weight are the predicate values; k is RELU_THR;
     * shift_o is DELTA_SHIFT; vaccu is VACCU_SIZE_OUT.
     */
    private void addRoutineSet(AddTwoVecs16bits routineAdd, int a, int b, int OFM, int ifmMode, int ofmMode, int loopSize, int inA, int inB, int OFM_Base, int act, int weight, int mlmode, int k, int shift_a, int shift_b, int shift_o, int vaccu ){
    	routineAdd.set("SHIFT_IN_B",    		shift_b);
		routineAdd.set("DELTA_SHIFT",    		shift_o);
		routineAdd.set("LOOP_SIZE",    			loopSize);
		routineAdd.set("IFMAPA_INC", 			a);
		routineAdd.set("IFMAPB_INC",          	b);
    	routineAdd.set("IFMAP_MOD",           	ifmMode);
    	routineAdd.set("OFMAP_INC",           	OFM);
    	routineAdd.set("OFMAP_MOD",    			ofmMode);
   	    routineAdd.set("IFMAP0_BASE",			inA);
		routineAdd.set("IFMAP1_BASE", 			inB);
		routineAdd.set("OFMAP_BASE",        	OFM_Base);
		routineAdd.set("IFMAP_A_PREDICAT_VALUE",act);
		routineAdd.set("IFMAP_B_PREDICAT_VALUE",weight);
		routineAdd.set("MODE_ML",   	  		mlmode);
		routineAdd.set("RELU_THR",    			k);
		routineAdd.set("SHIFT_IN_A", 			shift_a);
		routineAdd.set("VACCU_SIZE_OUT", 		vaccu);
    }

    /**
     * This uses the same argument-to-key mapping as addRoutineSet, applied to the subtraction
     * routine, so calls to the two helpers line up position by position.
     */
    private void subRoutineSet(SubTwoVecs16bits routineSub, int a, int b, int OFM, int ifmMode, int ofmMode, int loopSize, int inA, int inB, int OFM_Base, int act, int weight, int mlmode, int k, int shift_a, int shift_b, int shift_o, int vaccu){
    	routineSub.set("SHIFT_IN_B",    		shift_b);
		routineSub.set("DELTA_SHIFT",    		shift_o);
		routineSub.set("LOOP_SIZE",    			loopSize);
		routineSub.set("IFMAPA_INC", 			a);
		routineSub.set("IFMAPB_INC",          	b);
    	routineSub.set("IFMAP_MOD",           	ifmMode);
    	routineSub.set("OFMAP_INC",           	OFM);
    	routineSub.set("OFMAP_MOD",    			ofmMode);
   	    routineSub.set("IFMAP0_BASE",			inA);
		routineSub.set("IFMAP1_BASE", 			inB);
		routineSub.set("OFMAP_BASE",        	OFM_Base);
		routineSub.set("IFMAP_A_PREDICAT_VALUE",act);
		routineSub.set("IFMAP_B_PREDICAT_VALUE",weight);
		routineSub.set("MODE_ML",   	  		mlmode);
		routineSub.set("RELU_THR",    			k);
		routineSub.set("SHIFT_IN_A", 			shift_a);
		routineSub.set("VACCU_SIZE_OUT", 		vaccu);
    }

    /**
     * The multiply routine uses the keys IFMAPA_BASE and IFMAPB_BASE, not the IFMAP0/IFMAP1 keys
     * the add and subtract helpers use. Every call in this class passes RELU_THR 0 and
     * VQUANT_SHIFT 1.
     */
    private void mulRoutineSet(MulTwoVecs16bits routine, int inAInc, int inBInc, int outInc,
    		int inAMode, int inBMode, int outMode, int loopSize,
    		int dataAinputRoutine, int  dataBinputRoutine, int  dataOutputRoutine,
    		int  reluThr, int  shift
    		){
		routine.set("IFMAPA_BASE", dataAinputRoutine);
		routine.set("IFMAPB_BASE", dataBinputRoutine);
		routine.set("OFMAP_BASE",  dataOutputRoutine);
		routine.set("IFMAPA_INC", inAInc);
		routine.set("IFMAPA_MOD", inAMode);
		routine.set("IFMAPB_INC", inBInc);
		routine.set("IFMAPB_MOD", inBMode);
		routine.set("OFMAP_INC", outInc);
		routine.set("OFMAP_MOD",outMode);
		routine.set("LOOP_SIZE", loopSize);
		routine.set("RELU_THR",  reluThr);
		routine.set("VQUANT_SHIFT",shift);
    }

    /**
     * modeLut is written as MODE_TYPE. The four ml arguments set the input and output delta shifts
     * separately for positive and negative values.
     */
    private void nonLinRoutineSet(NonlinInOut16 routine,
    		int modeLut, int lut_base, int loopSize, int inVec, int outVec,
    		int inInc, int outInc, int mlInPos, int mlInNeg, int mlOutPos, int mlOutNeg ){

		routine.set("MODE_TYPE", modeLut);
		routine.set("LUT_BASE", lut_base);
		routine.set("LOOP_SIZE", loopSize);
		routine.set("IN_VEC_BASE", inVec);
		routine.set("OUT_VEC_BASE", outVec);

		routine.set("INPUT_INC", inInc);
		routine.set("OUTPUT_INC", outInc);
		routine.set("DELTA_SHIFT_IN_ML_POS", mlInPos);
		routine.set("DELTA_SHIFT_IN_ML_NEG", mlInNeg);
		routine.set("DELTA_SHIFT_OUT_ML_POS", mlOutPos);
		routine.set("DELTA_SHIFT_OUT_ML_NEG", mlOutNeg);

    }
    /**
     * A single IFMAP_INC covers both inputs, and a single OFMAP_INC covers all three outputs.
     */
    private void norm2RoutineSet(Norm2Vec routinenorm2, int in0base, int in1Base, int out0base, int out1base, int out2base, int loopSize, int inInc, int outInc ){
		routinenorm2.set("IFMAP0_BASE", in0base);
		routinenorm2.set("IFMAP1_BASE", in1Base);
		routinenorm2.set("OFMAP0_BASE", out0base);
		routinenorm2.set("OFMAP1_BASE", out1base);
		routinenorm2.set("OFMAP2_BASE", out2base);

		routinenorm2.set("LOOP_SIZE", loopSize);
		routinenorm2.set("IFMAP_INC", inInc);
		routinenorm2.set("OFMAP_INC", outInc);
    }

    /**
     * Only the first two outputs get an increment key. No input increments and no OFMAP2_INC or
     * OFMAP3_INC are set here.
     */
    private void norm3RoutineSet(Norm3Vec routinenorm3, int in0base, int in1base, int in2base, int out0base, int out1base, int out2base, int out3base, int loopSize, int outInc0, int outInc1){
		routinenorm3.set("IFMAP0_BASE", in0base);
		routinenorm3.set("IFMAP1_BASE", in1base);
		routinenorm3.set("IFMAP2_BASE", in2base);
		routinenorm3.set("OFMAP0_BASE", out0base);
		routinenorm3.set("OFMAP1_BASE", out1base);
		routinenorm3.set("OFMAP2_BASE", out2base);
		routinenorm3.set("OFMAP3_BASE", out3base);
		routinenorm3.set("LOOP_SIZE", loopSize);
		routinenorm3.set("OFMAP0_INC", outInc0);
		routinenorm3.set("OFMAP1_INC", outInc1);
    }

}
