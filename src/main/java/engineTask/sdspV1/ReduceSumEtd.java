/*
 * Builds the hardware configuration for a reduce operation (Sum, Mean or Max) over chosen tensor
 * dimensions. getConfiguration picks one of five builders from the input and output memory banks,
 * from whether dimension 0 is among the reduced dimensions, and from the function name. Each
 * builder reads the port descriptors and the ReduceSumTdb parameters. It fills a routine's named
 * registers, adds AguCopy source and/or sink copy configs, and queues the result with
 * addNewCommand. Paths that read from or write to L1_SDSPA address the 32-bit side through DSPA
 * addresses and use a single copy engine; the 8-bit paths use engine 0 for input and engine 1 for
 * output.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdConfigSet;
import cfgModel.SizeConstrainEtdBox;

import controlResources.common.EngCapabilities.CopyType;
import controlResources.common.EngCapabilities.EngineType;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.ReduceSumTdb;

import java.util.ArrayList;
import java.util.List;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.ReduceMax;
import routine.sdspV1.api.sdspa.ReduceSum32Vto8Scalar;
import routine.sdspV1.api.sdspa.ReduceSum32Vto8V;
import routine.sdspV1.api.sdspa.ReduceSum8VecIn8ScalarOut;
import routine.sdspV1.api.sdspa.ReduceSum8Vin8Vout;
import routine.sdspV1.api.sdspa.ReduceSum8Vto32V;
import routine.sdspV1.sdma.AguCopy;
import routine.sdspV1.sdma.CfgServices;

/**
 * Size-constrained ETD box for reduce operations; all the state it uses comes from the inherited
 * port and parameter data.
 */
public class ReduceSumEtd extends SizeConstrainEtdBox{

    /**
     * Passes the descriptor box and the integer 1 to SizeConstrainEtdBox; the ports and parameters
     * read later come from reduceSumTdb.
     */
    public ReduceSumEtd(ReduceSumTdb reduceSumTdb) {
        super(reduceSumTdb, 1);
    }

    /**
     * Chooses one builder and returns whatever it queued. The branch order matters: the 32-bit
     * Sum/Mean cases are tested first, so the later Max tests only catch the cases left over. If
     * the input or output bank is L1_SDSPA and the function is none of Mean, Sum or Max, no branch
     * matches and nothing is queued before getFinalEtdConfigList.
     */
    @Override
    public EtdConfigSet getConfiguration() {
        TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData("input0")).getMant();
        TensorDescriptor ofmapMant = ((EtensorDescriptor) getPortData("output0")).getMant();

        List<Integer> dimsList = getParamData(ReduceSumTdb.dimsList).getIntList();
        // Dimension 0 being reduced means the sum runs across the SIMD lanes, which yields a
        // scalar-style output rather than a vector.
        boolean sumSimd = dimsList.contains(0);
        // The bank name alone decides the 32-bit side: an input in L1_SDSPA selects the 32-to-8
        // builders, and an output there selects the 8-to-32 builder.
        boolean from32bit = ifmapMant.getMemBankName().equals(MemBankNames.L1_SDSPA);
        boolean to32bit = ofmapMant.getMemBankName().equals(MemBankNames.L1_SDSPA);
        String funcName = getParamData(ReduceSumTdb.funcName).getString();

        if (from32bit && sumSimd && (funcName.equals("Mean") || funcName.equals("Sum"))) {
            calcReduceSum32to8ScalarConfiguration();
        } else if (from32bit && !sumSimd && (funcName.equals("Mean") || funcName.equals("Sum"))) {
            calcReduceSum32to8VectorConfiguration();
        } else if (to32bit && (funcName.equals("Mean") || funcName.equals("Sum"))) {
            calcReduceSum8to32Configuration();
        } else if ((!from32bit && !to32bit && !sumSimd) || (!sumSimd && funcName.equals("Max"))) {
            calcReduceSum8Vinto8VoutConfiguration();
        } else if ((!from32bit && !to32bit && sumSimd) || (sumSimd && funcName.equals("Max"))) {
            calcReduceSum8Vinto8ScalarOutConfiguration();
        }

        return getFinalEtdConfigList();
    }

    /**
     * Builds the 8-bit vector-in, vector-out reduce. It queues one command that holds a Sum/Mean
     * or Max routine plus source and sink AguCopy configs. For signed Max with a partial last SIMD
     * group, it also queues one vector-generator command before that command and one after.
     */
    private void calcReduceSum8Vinto8VoutConfiguration() {
        // ReduceSum8Vinto8Vout
        TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData("input0")).getMant();
        TensorDescriptor ofmapMant = ((EtensorDescriptor) getPortData("output0")).getMant();

        List<Integer> dimsList = getParamData(ReduceSumTdb.dimsList).getIntList();
        int expIn = getParamData(ReduceSumTdb.expIn).getInt();
        int expOut = getParamData(ReduceSumTdb.expOut).getInt();
        int expNF = getParamData(ReduceSumTdb.expNF).getInt();
        int normFactor = getParamData(ReduceSumTdb.normFactor).getInt();
        int nofElementsSum = getParamData(ReduceSumTdb.nofElementsSum).getInt();
        int nofVectorsSum = getParamData(ReduceSumTdb.nofVectorsSum).getInt();
        boolean unsigned = ifmapMant.getUnsigned();
        String funcName = getParamData(ReduceSumTdb.funcName).getString();
        int simdIdx = getParamData("simdInIdx").getInt();
        int simdInOrigSize = getParamData("simdInLogicSize").getInt();

        setEtdName("ReduceSum8Vinto8Vout");
        // maskCond must be computed before the dimension indices are shifted below, because
        // simdIdx is compared in the unshifted numbering. Example: a signed Max over simdIdx with
        // a logical size of 40 gives 40 % 32 = 8, so maskCond is true.
        Boolean maskCond = !ifmapMant.unsigned
                && funcName.equals("Max")
                && dimsList.contains(simdIdx)
                && (simdInOrigSize % 32 != 0);
        // Shifts every reduce-dimension index down by one so it indexes the descriptor's
        // dimensions. Note that this writes into the list returned by getIntList.
        for (int i = 0; i < dimsList.size(); i++) {
            dimsList.set(i, dimsList.get(i)-1);
        }
        int ofmapUnsignedFactor;
        ofmapUnsignedFactor = ofmapMant.getUnsigned() ? 1 : 0;

        IEngines sdmaEngInput = getEng(0);
        IEngines sdmaEngOutput = getEng(1);

        AddrSpaceApi addrManagerCopy = new AddrSpaceApi(EngineType.COPY);
        int loopSize = ifmapMant.getShape().getTotalSize();
        List<Integer> freeDims = Calc.getSeries(0, 1, ifmapMant.getShape().getNumOfDim());
        // The cast to Integer makes List.remove(Object) remove the value dim rather than the
        // element at index dim.
        for (int dim : dimsList) {
            freeDims.remove((Integer) dim);
        }
        // permuteOrder lists the reduced dimensions first and then the remaining ones. The AGU
        // loops below rely on this: positions below dimsList.size() are reduce dims, and positions
        // from there on are free dims.
        List<Integer> permuteOrder = new ArrayList<>(dimsList);
        permuteOrder.addAll(freeDims);

        Command command = new Command();

        // expDelta is the bit growth of summing nofElementsSum values, capped by the output
        // headroom. Example: nofElementsSum 100 gives ceil(log2 100) = 7; if expOut - expNF + 2 -
        // expIn is 5, expDelta becomes 5.
        int expDelta = (int) Math.ceil(Calc.log2(nofElementsSum));
        if (expDelta > (expOut - expNF + 2 - expIn)) {
            expDelta = expOut - expNF + 2 - expIn;
        }
        // Clamping to 0..16 keeps vaccuExpDelta in 0..16, so VACCU_ML_OUT_NEG is always 0 here.
        // With expDelta 5, vaccuExpDelta is 11.
        expDelta = Math.max(0, Math.min(expDelta, 16));
        int vaccuExpDelta = 16 - expDelta;

        if (funcName.equals("Sum") || funcName.equals("Mean")) {
            setEtdName("ReduceSum8Vin8Vout");

            // Calculate Routine
            ReduceSum8Vin8Vout routine = new ReduceSum8Vin8Vout();
            routine.set("LOOP_SIZE", loopSize);
            routine.set("IN_BASE", getDfmAddr(sdmaEngInput, CopyType.DFM_SRC));
            routine.set("OUT_BASE", getDfmAddr(sdmaEngOutput, CopyType.DFM_SNK));
            routine.set("SUMMATION_SIZE", nofVectorsSum);
            routine.set("NORM_FACTOR", normFactor);
            routine.set("OFMAP_SIZE", ofmapMant.getShape().getTotalSize());
            // These three registers follow nofVectorsSum. With 4 vectors they are 1, 3 and 1. With
            // one vector they are 0, 32767 and 32767.
            routine.set("DISABLE_FIRST", (nofVectorsSum > 1) ? 1 : 0);
            routine.set("NUM_OF_DIS_CYC", (nofVectorsSum > 1) ? (nofVectorsSum - 1) : 32767);
            routine.set("NUM_OF_EN_CYC", (nofVectorsSum > 1) ? 1 : 32767);
            routine.set("VACCU_MODE_TYPE", (unsigned ? 3 : 0));  // 3 for 16x16 unsigned sub-mult / 0 signed
            routine.set("PROMOTE_MODE_TYPE", (unsigned ? 3 : 0));  // 3 for unsigned promote 8 bit to 16 bit / 0 not use promote unit
            // PROMOTE_DELTA_EXP is 15 for unsigned input and 16 for signed input.
            routine.set("PROMOTE_DELTA_EXP", 16 - (unsigned ? 1 : 0));
            routine.set("VACCU_ML_OUT_POS", Math.max(vaccuExpDelta, 0));
            routine.set("VACCU_ML_OUT_NEG", Math.max(-vaccuExpDelta, 0));
            routine.set("QUANT_MODE_TYPE_OUT", (ofmapUnsignedFactor == 1) ? 3 : 0);   // 3 for 16 bit to unsigned 8 / 0 signed
            // The output shift is split into a positive and a negative register, so only one of
            // them is nonzero. Example: shiftOut -3 gives POS 0 and NEG 3.
            int shiftOut = (expIn + expDelta + expNF - expOut + ofmapUnsignedFactor);
            routine.set("QUANT_SHIFT_OUT_POS", Math.max(shiftOut, 0));
            routine.set("QUANT_SHIFT_OUT_NEG", Math.max(-shiftOut, 0));
            // RELU_THR is 0 for a signed output and Short.MAX_VALUE (32767) for an unsigned one.
            routine.set("RELU_THR", ofmapMant.getUnsigned() ? Short.MAX_VALUE : 0); // 0 for signed / Short.MAX_VALUE for unsigned

            // Add to command
            command.add(RoutineAdapter.getConfigList(routine));
        } else if (funcName.equals("Max")) {
            // This generator command is queued before the main command, with argument 128, on the
            // last index of dimension simdIdx - 1 and with the leftover lane count simdInOrigSize
            // % 32.
            if (maskCond) {
                TensorDescriptor ifmapSliceForMask = ifmapMant.getSlice(simdIdx - 1,
                        ifmapMant.getDimSize(simdIdx - 1) - 1, 1, 1);
                addNewCommand(VectorGeneratorExe.exec(128, this, ifmapSliceForMask, simdInOrigSize % 32));
            }

            // Calculate Routine
            ReduceMax routine = new ReduceMax();
            routine.set("LOOP_SIZE", loopSize);
            routine.set("IN_BASE", getDfmAddr(sdmaEngInput, CopyType.DFM_SRC));
            routine.set("OUT_BASE", getDfmAddr(sdmaEngOutput, CopyType.DFM_SNK));
            routine.set("OFMAP_SIZE", ofmapMant.getShape().getTotalSize());
            routine.set("DISABLE_FIRST", (nofVectorsSum > 1) ? 1 : 0);
            // Unlike the Sum branch, NUM_OF_DIS_CYC is taken directly as nofVectorsSum - 1, so a
            // single vector gives 0.
            routine.set("NUM_OF_DIS_CYC", (nofVectorsSum - 1));
            if (nofVectorsSum > 1) {
                routine.set("NUM_OF_EN_CYC", 1);
            } else {
                routine.set("NUM_OF_EN_CYC", Short.MAX_VALUE);
            }
            routine.set("VARU_SIL_BLOCK", nofVectorsSum);
            routine.set("VARU_MODE_TYPE", (unsigned ? 3 : 0));
            // SIMD_SUM 0 keeps the max per lane; the scalar-out builder sets it to 1.
            routine.set("SIMD_SUM", 0);

            // Add to command
            command.add(RoutineAdapter.getConfigList(routine));
        }

        // Add DFMCP takes data from DDR to SRAM
        AguCopy dfmCpIfmap = new AguCopy(ifmapMant, SdmaModuls.AGU_SRC, CopyType.DFM_SRC);
        // Reduce dims take the innermost AGU pattern slots 0..k-1, in dimsList order, each with
        // that dimension's memory increment and size.
        for (int i = 0; i < dimsList.size(); i++) { // reduce dims
            int sumDim = dimsList.get(i);
            dfmCpIfmap.setAguPatternDimIdx(0, ifmapMant.getMeminc().get(sumDim), ifmapMant.getDimSize(sumDim), i); // AguCopy set by order of dim from inner to outer
        }
        // The free dims fill the outer slots in permuteOrder order. Example: dimsList [2] and
        // freeDims [0, 1] give slots 0, 1 and 2 for dims 2, 0 and 1.
        for (int i = dimsList.size(); i < ifmapMant.getShape().getNumOfDim(); i++) { // other dims (except reduce dims)
            int freeDim = permuteOrder.get(i);
            dfmCpIfmap.setAguPatternDimIdx(0,
                    ifmapMant.getMeminc().get(freeDim), ifmapMant.getDimSize(freeDim), i);
        }
        // The source AGU start address comes from the COPY address space. updateTotalRpt runs
        // after the pattern and address are set, just before the config list is produced.
        int addrSrc = addrManagerCopy.getAddr(ifmapMant);
        dfmCpIfmap.setAguAddrDimIdx(addrSrc, 0);
        dfmCpIfmap.updateTotalRpt();
        command.add(dfmCpIfmap.setGetConfigListParamsAndDefaults(sdmaEngInput));

        // Add DFMCP takes data from SRAM to DDR
        AguCopy dfmCpOfmap = new AguCopy(ofmapMant, SdmaModuls.AGU_SNK, CopyType.DFM_SNK);
        // Set AGU address and update total repeats
        int addrSnk = addrManagerCopy.getAddr(ofmapMant);
        // The sink copy keeps the output descriptor's own pattern and only sets its start address
        // before updating the repeats.
        dfmCpOfmap.setAguAddrDimIdx(addrSnk, 0);
        dfmCpOfmap.updateTotalRpt();
        command.add(dfmCpOfmap.setGetConfigListParamsAndDefaults(sdmaEngOutput));

        // Add commands to the queue
        addNewCommand(command);

        // Add VectorGenerator()
        if (maskCond) {
            // The closing generator command, with argument 0 and the same slice and remainder, is
            // queued after the main command so that it follows the reduce.
            TensorDescriptor ifmapSliceForMask = ifmapMant.getSlice(simdIdx - 1,ifmapMant.getDimSize(simdIdx - 1) - 1, 1, 1);
            addNewCommand(VectorGeneratorExe.exec(0, this, ifmapSliceForMask, simdInOrigSize % 32));
        }
    }

    /**
     * Builds the 8-bit vector-in, scalar-out reduce used when dimension 0 is summed. It does not
     * shift dimsList or set an AGU pattern; both copies use the descriptors' own layouts. The Max
     * and masking handling mirrors the vector-out builder, but with SIMD_SUM set to 1.
     */
    private void calcReduceSum8Vinto8ScalarOutConfiguration() {
        // ReduceSum8Vinto8ScalarOut
        TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData("input0")).getMant();
        TensorDescriptor ofmapMant = ((EtensorDescriptor) getPortData("output0")).getMant();

        List<Integer> dimsList = getParamData(ReduceSumTdb.dimsList).getIntList();
        int expIn = getParamData(ReduceSumTdb.expIn).getInt();
        int expOut = getParamData(ReduceSumTdb.expOut).getInt();
        int expNF = getParamData(ReduceSumTdb.expNF).getInt();
        int normFactor = getParamData(ReduceSumTdb.normFactor).getInt();
        int nofVectorsSum = getParamData(ReduceSumTdb.nofVectorsSum).getInt();
        boolean unsigned = ifmapMant.getUnsigned();
        int ofmapModeType = CfgServices.getModeType(ofmapMant);
        String funcName = getParamData(ReduceSumTdb.funcName).getString();
        int simdIdx = getParamData("simdInIdx").getInt();
        int simdInOrigSize = getParamData("simdInLogicSize").getInt();

        setEtdName("ReduceSum8Vinto8ScalarOut");
        Boolean maskCond = !ifmapMant.unsigned
                && funcName.equals("Max")
                && dimsList.contains(simdIdx)
                && (simdInOrigSize % 32 != 0);
        // exp_curr is the input exponent raised by 7 + 16 bits of growth. delta_exp is the part
        // above expOut - expNF + 2 that the 16-bit quantizer removes. Example: expIn -7, expOut 4
        // and expNF 0 give exp_curr 16, a limit of 6 and delta_exp 10.
        int exp_curr = expIn + 7 + 16;
        int delta_exp = 0;
        if (exp_curr > (expOut - expNF + 2)) {
            delta_exp = exp_curr - expOut + expNF - 2;
        }

        int ofmapUnsignedFactor;
        int ifmapUnsignedFactor;
        ofmapUnsignedFactor = ofmapMant.getUnsigned() ? 1 : 0;
        ifmapUnsignedFactor = ifmapMant.getUnsigned() ? 1 : 0;

        IEngines sdmaEngInput = getEng(0);
        IEngines sdmaEngOutput = getEng(1);

        AddrSpaceApi addrManagerCopy = new AddrSpaceApi(EngineType.COPY);
        int loopSize = ifmapMant.getShape().getTotalSize();

        Command command = new Command();

        // Because expDelta equals Short.SIZE (16), the two 16 terms in shiftOut cancel, leaving
        // expIn + expNF - expOut + ofmapUnsignedFactor.
        int expDelta = Short.SIZE;
        if (funcName.equals("Sum") || funcName.equals("Mean")) {
            setEtdName("ReduceSum8VecIn8ScalarOut");

            // Calculate Routine
            ReduceSum8VecIn8ScalarOut routine = new ReduceSum8VecIn8ScalarOut();
            routine.set("LOOP_SIZE", loopSize);
            routine.set("IN_BASE", getDfmAddr(sdmaEngInput, CopyType.DFM_SRC));
            routine.set("OUT_BASE", getDfmAddr(sdmaEngOutput, CopyType.DFM_SNK));
            // The promote exponent is 8 for unsigned input and 9 for signed input, the same values
            // the 8-to-32 builder uses.
            routine.set("PROMOTE_DELTA_EXP", (unsigned ? 8 : 9));
            routine.set("NORM_FACTOR", normFactor);
            routine.set("DISABLE_FIRST", (nofVectorsSum > 1) ? 1 : 0);
            routine.set("PROMOTE_MODE_TYPE", unsigned ? 3 : 0);
            routine.set("OFMAP_MODE_TYPE", ofmapModeType);
            routine.set("VQUANT_16BIT_SHIFT", delta_exp);
            // Whenever delta_exp is positive, this equals 2 plus the unsigned factor. Continuing
            // the example above: 16 - 10 - 4 + 0 = 2.
            routine.set("VQUANT_8BIT_SHIFT", exp_curr - delta_exp - expOut + expNF + (ofmapUnsignedFactor));
            int shiftOut = (expIn + expDelta + expNF - expOut - Short.SIZE + ofmapUnsignedFactor);
            routine.set("QUANT_SHIFT_OUT_POS", Math.max(shiftOut, 0));
            routine.set("QUANT_SHIFT_OUT_NEG", Math.max(-shiftOut, 0));
            routine.set("RELU_THR", ofmapMant.getUnsigned() ? Short.MAX_VALUE : 0); // 0 for signed / Short.MAX_VALUE for unsigned

            // Add to command
            command.add(RoutineAdapter.getConfigList(routine));

        } else if (funcName.equals("Max")) {
            if (maskCond) {
                TensorDescriptor ifmapSliceForMask = ifmapMant.getSlice(simdIdx - 1,
                        ifmapMant.getDimSize(simdIdx - 1) - 1, 1, 1);
                addNewCommand(VectorGeneratorExe.exec(128, this, ifmapSliceForMask, simdInOrigSize % 32));
            }

            // Calculate Routine
            ReduceMax routine = new ReduceMax();
            routine.set("LOOP_SIZE", loopSize);
            routine.set("IN_BASE", getDfmAddr(sdmaEngInput, CopyType.DFM_SRC));
            routine.set("OUT_BASE", getDfmAddr(sdmaEngOutput, CopyType.DFM_SNK));
            routine.set("OFMAP_SIZE", ofmapMant.getShape().getTotalSize());
            // Max always holds back the first result with a maximal disable count and a single
            // enable cycle, regardless of nofVectorsSum.
            routine.set("DISABLE_FIRST", 1);
            routine.set("NUM_OF_DIS_CYC", Short.MAX_VALUE);
            routine.set("NUM_OF_EN_CYC", 1);
            routine.set("VARU_SIL_BLOCK", nofVectorsSum);
            routine.set("VARU_MODE_TYPE", (unsigned ? 3 : 0));
            routine.set("SIMD_SUM", 1);

            // Add to command
            command.add(RoutineAdapter.getConfigList(routine));
        }

        // Add DFMCP takes data from DDR to SRAM
        AguCopy dfmCpIfmap = new AguCopy(ifmapMant, SdmaModuls.AGU_SRC, CopyType.DFM_SRC);
        // Set AGU address and update total repeats
        int addrSrc = addrManagerCopy.getAddr(ifmapMant);
        // Neither copy here has AGU pattern slots set; only the start addresses from the COPY
        // address space are applied.
        dfmCpIfmap.setAguAddrDimIdx(addrSrc, 0);
        dfmCpIfmap.updateTotalRpt();
        command.add(dfmCpIfmap.setGetConfigListParamsAndDefaults(sdmaEngInput));

        // Add DFMCP takes data from SRAM to DDR
        AguCopy dfmCpOfmap = new AguCopy(ofmapMant, SdmaModuls.AGU_SNK, CopyType.DFM_SNK);
        // Set AGU address and update total repeats
        int addrSnk = addrManagerCopy.getAddr(ofmapMant);
        dfmCpOfmap.setAguAddrDimIdx(addrSnk, 0);
        dfmCpOfmap.updateTotalRpt();
        command.add(dfmCpOfmap.setGetConfigListParamsAndDefaults(sdmaEngOutput));

        // Add commands to the queue
        addNewCommand(command);

        // Add VectorGenerator()
        if (maskCond) {
            // The masking commands bracket the main command in the same way as in the vector-out
            // builder: 128 before and 0 after.
            TensorDescriptor ifmapSliceForMask = ifmapMant.getSlice(simdIdx - 1,ifmapMant.getDimSize(simdIdx - 1) - 1, 1, 1);
            addNewCommand(VectorGeneratorExe.exec(0, this, ifmapSliceForMask, simdInOrigSize % 32));
        }
    }

    /**
     * Builds the reduce that reads a 32-bit input from L1_SDSPA and writes an 8-bit scalar-style
     * output. The routine reads its input directly at a DSPA address, so only a sink copy on
     * engine 0 is configured.
     */
    private void calcReduceSum32to8ScalarConfiguration() {
        // ReduceSum32to8Scalar
        TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData("input0")).getMant();
        TensorDescriptor ofmapMant = ((EtensorDescriptor) getPortData("output0")).getMant();

        List<Integer> dimsList = getParamData(ReduceSumTdb.dimsList).getIntList();
        int expIn = getParamData(ReduceSumTdb.expIn).getInt();
        int expOut = getParamData(ReduceSumTdb.expOut).getInt();
        int expNF = getParamData(ReduceSumTdb.expNF).getInt();
        int normFactor = getParamData(ReduceSumTdb.normFactor).getInt();
        int nofVectorsSum = getParamData(ReduceSumTdb.nofVectorsSum).getInt();
        int ofmapModeType = CfgServices.getModeType(ofmapMant);

        setEtdName("ReduceSum32to8Scalar");
        // Integer.valueOf makes remove(Object) drop the value 0, the SIMD dimension, rather than
        // the first element. The remaining indices are then shifted down by one.
        boolean sumSimd = dimsList.contains(0);
        if (sumSimd) {
            dimsList.remove(Integer.valueOf(0));
        }
        for (int i = 0; i < dimsList.size(); i++) {
            dimsList.set(i, dimsList.get(i)-1);
        }
        int ofmapUnsignedFactor;
        ofmapUnsignedFactor = ofmapMant.getUnsigned() ? 1 : 0;

        // There is no source copy on this path, so engine 0 serves the output sink.
        IEngines sdmaEngOutput = getEng(0);

        AddrSpaceApi addrManagerCopy = new AddrSpaceApi(EngineType.COPY);
        int loopSize = ifmapMant.getShape().getTotalSize();
        List<Integer> freeDims = Calc.getSeries(0, 1, ifmapMant.getShape().getNumOfDim());
        for (int dim : dimsList) {
            freeDims.remove((Integer) dim);
        }
        List<Integer> permuteOrder = new ArrayList<>(dimsList);
        permuteOrder.addAll(freeDims);

        Command command = new Command();

        // Calculate Routine
        int delta_exp = 0;
        // delta_exp is set only when expIn exceeds expOut - expNF + 2, then clamped to at most 15.
        // Example: expIn 10, expOut 3 and expNF 0 give 5; expIn 30 gives 15.
        int quantBackOff = 2;
        if (expIn > (expOut - expNF + quantBackOff)) {
            delta_exp = Math.min(15, Math.max(expIn + expNF - expOut - quantBackOff, -15));
        }
        ReduceSum32Vto8Scalar routine = new ReduceSum32Vto8Scalar();
        AddrSpaceApi addrManagerDSPA = new AddrSpaceApi(EngineType.DSPA);
        routine.set("LOOP_SIZE", loopSize);
        routine.set("IFMAP_BASE", addrManagerDSPA.getAddr(ifmapMant)); // fixme: not sure
        routine.set("OUT_BASE", getDfmAddr(sdmaEngOutput, CopyType.DFM_SNK));
        routine.set("OFMAP_MODE_TYPE", ofmapModeType);
        routine.set("NORM_FACTOR", normFactor);
        routine.set("DISABLE_FIRST", (nofVectorsSum > 1) ? 1 : 0);
        routine.set("NUM_OF_DIS_CYC", (nofVectorsSum - 1));
        if (nofVectorsSum > 1) {
            routine.set("NUM_OF_EN_CYC", 1);
        } else {
            routine.set("NUM_OF_EN_CYC", Short.MAX_VALUE);
        }
        routine.set("VQUANT_16BIT_SHIFT", delta_exp);
        // The 8-bit shift takes whatever the 16-bit stage did not. With expIn 30, delta 15 and
        // expOut 3 it is 12 plus the unsigned factor.
        routine.set("VQUANT_8BIT_SHIFT", expIn - delta_exp - expOut + expNF + (ofmapUnsignedFactor));
        routine.set("RELU_THR", ofmapMant.getUnsigned() ? Short.MAX_VALUE : 0); // 0 for signed / Short.MAX_VALUE for unsigned

        // Add to command
        command.add(RoutineAdapter.getConfigList(routine));

        // Add DFMCP takes data from SRAM to DDR
        AguCopy dfmCpOfmap = new AguCopy(ofmapMant, SdmaModuls.AGU_SNK, CopyType.DFM_SNK);
        // Set AGU address and update total repeats
        int addrSnk = addrManagerCopy.getAddr(ofmapMant);
        dfmCpOfmap.setAguAddrDimIdx(addrSnk, 0);
        dfmCpOfmap.updateTotalRpt();
        command.add(dfmCpOfmap.setGetConfigListParamsAndDefaults(sdmaEngOutput));

        // Add commands to the queue
        addNewCommand(command);
    }

    /**
     * Builds the 32-bit-to-8-bit vector reduce. It splits the SIMD dimension of the L1_SDSPA input
     * into four slice descriptors, whose DSPA addresses feed the routine's four input bases. The
     * output leaves through a sink copy on engine 0.
     */
    private void calcReduceSum32to8VectorConfiguration() {
        // ReduceSum32to8Vector
        TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData("input0")).getMant();
        TensorDescriptor ofmapMant = ((EtensorDescriptor) getPortData("output0")).getMant();
        List<Integer> dimsList = getParamData(ReduceSumTdb.dimsList).getIntList();
        int expIn = getParamData(ReduceSumTdb.expIn).getInt();
        int expOut = getParamData(ReduceSumTdb.expOut).getInt();
        int expNF = getParamData(ReduceSumTdb.expNF).getInt();
        int normFactor = getParamData(ReduceSumTdb.normFactor).getInt();
        int nofVectorsSum = getParamData(ReduceSumTdb.nofVectorsSum).getInt();
        int ofmapModeType = CfgServices.getModeType(ofmapMant);
        // Here simdIdx is already shifted down by one, so it is used directly as the slice
        // dimension.
        int simdIdx = getParamData("simdInIdx").getInt() - 1;

        setEtdName("ReduceSum32to8Vector");
        boolean sumSimd = dimsList.contains(0);
        if (sumSimd) {
            dimsList.remove(Integer.valueOf(0));
        }
        for (int i = 0; i < dimsList.size(); i++) {
            dimsList.set(i, dimsList.get(i)-1);
        }
        int ofmapUnsignedFactor;
        int ifmapUnsignedFactor;
        ofmapUnsignedFactor = ofmapMant.getUnsigned() ? 1 : 0;
        ifmapUnsignedFactor = ifmapMant.getUnsigned() ? 1 : 0;

        IEngines sdmaEngOutput = getEng(0);

        AddrSpaceApi addrManagerCopy = new AddrSpaceApi(EngineType.COPY);
        // The loop count is a quarter of the input elements, matching the four parallel input
        // bases.
        int loopSize = ifmapMant.getShape().getTotalSize() / 4;
        List<Integer> freeDims = Calc.getSeries(0, 1, ifmapMant.getShape().getNumOfDim());
        for (int dim : dimsList) {
            freeDims.remove((Integer) dim);
        }
        List<Integer> permuteOrder = new ArrayList<>(dimsList);
        permuteOrder.addAll(freeDims);

        Command command = new Command();

        // Calculate Routine
        ReduceSum32Vto8V routine = new ReduceSum32Vto8V();
        // All four slices use the same dimension, stride argument 4 and count of dimension size /
        // 4, and differ only in their start offset 0..3. Example: a SIMD dimension of 128 gives a
        // count of 32 each.
        TensorDescriptor ifmapSlice1 = ifmapMant.getSlice(simdIdx, 0, 4, (ifmapMant.getDimSize(simdIdx) / 4));
        TensorDescriptor ifmapSlice2 = ifmapMant.getSlice(simdIdx, 1, 4, (ifmapMant.getDimSize(simdIdx) / 4));
        TensorDescriptor ifmapSlice3 = ifmapMant.getSlice(simdIdx, 2, 4, (ifmapMant.getDimSize(simdIdx) / 4));
        TensorDescriptor ifmapSlice4 = ifmapMant.getSlice(simdIdx, 3, 4, (ifmapMant.getDimSize(simdIdx) / 4));

        AddrSpaceApi addrManagerDSPA = new AddrSpaceApi(EngineType.DSPA);
        List<Integer> memInc = ifmapSlice1.getMeminc();
        routine.set("LOOP_SIZE", loopSize);
        // OFMAP_SIZE is 0 when the SIMD dimension is summed, otherwise the output's total size.
        routine.set("OFMAP_SIZE", sumSimd ? 0 : ofmapMant.getShape().getTotalSize());
        routine.set("IFMAP0_BASE", addrManagerDSPA.getAddr(ifmapSlice1));
        routine.set("IFMAP1_BASE", addrManagerDSPA.getAddr(ifmapSlice2));
        routine.set("IFMAP2_BASE", addrManagerDSPA.getAddr(ifmapSlice3));
        routine.set("IFMAP3_BASE", addrManagerDSPA.getAddr(ifmapSlice4));
        routine.set("OFMAP_BASE", getDfmAddr(sdmaEngOutput, CopyType.DFM_SNK));
        routine.set("NORM_FACTOR", normFactor);
        routine.set("DISABLE_FIRST", (nofVectorsSum > 1) ? 1 : 0);
        routine.set("NUM_OF_DIS_CYC", (nofVectorsSum - 1));
        if (nofVectorsSum > 1) {
            routine.set("NUM_OF_EN_CYC", 1);
        } else {
            routine.set("NUM_OF_EN_CYC", Short.MAX_VALUE);
        }
        routine.set("OFMAP_MODE_TYPE", ofmapModeType);

        int shiftScalar16bit = 0;
        int quantBackOff = 2;
        if (expIn > (expOut - expNF + quantBackOff)) {
            shiftScalar16bit = Math.min(15, Math.max(expIn + expNF - expOut - quantBackOff, -15));
        }
        // The 8-bit stage takes the remaining exponent difference plus the difference between the
        // output and input unsigned factors. Example: expIn 10, shift16 5, expOut 3, expNF 0, an
        // unsigned output and a signed input give 3.
        int shiftScalar8bit = expIn - shiftScalar16bit - expOut + expNF + (ofmapUnsignedFactor - ifmapUnsignedFactor);

        // Only the non-negative part of each shift is written; negative values become 0.
        routine.set("QUANT32_TO_16_SHIFT", Math.max(shiftScalar16bit, 0));
        routine.set("QUANT_SHIFT_OUT", Math.max(shiftScalar8bit, 0));
        routine.set("RELU_THR", ofmapMant.getUnsigned() ? Short.MAX_VALUE : 0); // 0 for signed / Short.MAX_VALUE for unsigned
        // The stepping comes from the first slice alone, on the assumption that all four share its
        // layout. Increments and repeats for dimensions the slice lacks are set to 0.
        routine.set("IFMAP_INC_D1", memInc.get(0));
        routine.set("IFMAP_INC_D2", ifmapSlice1.getNofDim() > 1 ? memInc.get(1) : 0);
        routine.set("IFMAP_INC_D3", ifmapSlice1.getNofDim() > 2 ? memInc.get(2) : 0);
        routine.set("IFMAP_RPT_D1", ifmapSlice1.getDimSize(0));
        routine.set("IFMAP_RPT_D2", ifmapSlice1.getNofDim() > 1 ? ifmapSlice1.getDimSize(1) : 0);

        // Add to command
        command.add(RoutineAdapter.getConfigList(routine));

        // Add DFMCP takes data from SRAM to DDR
        AguCopy dfmCpOfmap = new AguCopy(ofmapMant, SdmaModuls.AGU_SNK, CopyType.DFM_SNK);
        // Set AGU address and update total repeats
        int addrSnk = addrManagerCopy.getAddr(ofmapMant);
        dfmCpOfmap.setAguAddrDimIdx(addrSnk, 0);
        dfmCpOfmap.updateTotalRpt();
        command.add(dfmCpOfmap.setGetConfigListParamsAndDefaults(sdmaEngOutput));

        // Add commands to the queue
        addNewCommand(command);
    }

    /**
     * Builds the 8-bit-to-32-bit vector reduce. Data is copied in through the source AGU on engine
     * 0, and the routine writes its result into four slices of the L1_SDSPA output at DSPA
     * addresses. No sink copy is configured.
     */
    private void calcReduceSum8to32Configuration() {
        // ReduceSum8to32
        TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData("input0")).getMant();
        TensorDescriptor ofmapMant = ((EtensorDescriptor) getPortData("output0")).getMant();

        List<Integer> dimsList = getParamData(ReduceSumTdb.dimsList).getIntList();
        int nofVectorsSum = getParamData(ReduceSumTdb.nofVectorsSum).getInt();
        boolean unsigned = ifmapMant.getUnsigned();
        // simdIdx is shifted down by one here, matching the 32-bit vector builder, because it
        // indexes the output descriptor's dimensions.
        int simdIdx = getParamData("simdInIdx").getInt() - 1;

        setEtdName("ReduceSum8Vto32V");
        boolean sumSimd = dimsList.contains(0);
        if (sumSimd) {
            dimsList.remove(Integer.valueOf(0));
        }
        for (int i = 0; i < dimsList.size(); i++) {
            dimsList.set(i, dimsList.get(i)-1);
        }

        // This path uses only engine 0, and only for the input copy.
        IEngines sdmaEngInput = getEng(0);

        AddrSpaceApi addrManagerCopy = new AddrSpaceApi(EngineType.COPY);
        int loopSize = ifmapMant.getShape().getTotalSize();
        List<Integer> freeDims = Calc.getSeries(0, 1, ifmapMant.getShape().getNumOfDim());
        for (int dim : dimsList) {
            freeDims.remove((Integer) dim);
        }
        List<Integer> permuteOrder = new ArrayList<>(dimsList);
        permuteOrder.addAll(freeDims);

        Command command = new Command();

        // Calculate Routine
        ReduceSum8Vto32V routine = new ReduceSum8Vto32V();
        // The output's SIMD dimension is split into four slices with offsets 0..3, the mirror of
        // the input split in the 32-to-8 vector builder.
        TensorDescriptor ofmapSlice1 = ofmapMant.getSlice(simdIdx, 0, 4, (ofmapMant.getDimSize(simdIdx) / 4));
        TensorDescriptor ofmapSlice2 = ofmapMant.getSlice(simdIdx, 1, 4, (ofmapMant.getDimSize(simdIdx) / 4));
        TensorDescriptor ofmapSlice3 = ofmapMant.getSlice(simdIdx, 2, 4, (ofmapMant.getDimSize(simdIdx) / 4));
        TensorDescriptor ofmapSlice4 = ofmapMant.getSlice(simdIdx, 3, 4, (ofmapMant.getDimSize(simdIdx) / 4));

        List<Integer> memInc = ofmapSlice1.getMeminc();
        AddrSpaceApi addrManagerDSPA = new AddrSpaceApi(EngineType.DSPA);
        routine.set("LOOP_SIZE", loopSize);
        // OFMAP_SIZE is a quarter of the output elements, one share per output base, while
        // LOOP_SIZE covers the whole input.
        routine.set("OFMAP_SIZE", ofmapMant.getShape().getTotalSize() / 4);
        routine.set("IN_BASE", getDfmAddr(sdmaEngInput, CopyType.DFM_SRC));
        routine.set("OUT_BASE1", addrManagerDSPA.getAddr(ofmapSlice1));
        routine.set("OUT_BASE2", addrManagerDSPA.getAddr(ofmapSlice2));
        routine.set("OUT_BASE3", addrManagerDSPA.getAddr(ofmapSlice3));
        routine.set("OUT_BASE4", addrManagerDSPA.getAddr(ofmapSlice4));
        routine.set("SUMMATION_SIZE", nofVectorsSum);
        routine.set("DISABLE_FIRST", (nofVectorsSum > 1) ? 1 : 0);
        // A single vector gives a disable count of 0 and an enable count of Short.MAX_VALUE. With
        // more vectors, all but the last are disabled and one is enabled.
        routine.set("NUM_OF_DIS_CYC", (nofVectorsSum - 1));
        if (nofVectorsSum > 1) {
            routine.set("NUM_OF_EN_CYC", 1);
        } else {
            routine.set("NUM_OF_EN_CYC", Short.MAX_VALUE);
        }
        routine.set("PROMOTE_MODE_TYPE", (unsigned ? 3 : 0));  // 3 for unsigned promote 8 bit to 16 bit / 0 not use promote unit
        routine.set("PROMOTE_DELTA_EXP", (unsigned ? 8 : 9));
        routine.set("OFMAP_INC_D1", memInc.get(0));
        routine.set("OFMAP_INC_D2", ofmapSlice1.getNofDim() > 1 ? memInc.get(1) : 0);
        routine.set("OFMAP_INC_D3", ofmapSlice1.getNofDim() > 2 ? memInc.get(2) : 0);
        routine.set("OFMAP_RPT_D1", ofmapSlice1.getDimSize(0));
        routine.set("OFMAP_RPT_D2", ofmapSlice1.getNofDim() > 1 ? ofmapSlice1.getDimSize(1) : 0);

        // Add to command
        command.add(RoutineAdapter.getConfigList(routine));

        // Add DFMCP takes data from DDR to SRAM
        AguCopy dfmCpIfmap = new AguCopy(ifmapMant, SdmaModuls.AGU_SRC, CopyType.DFM_SRC);
        // As in the vector-out builder, reduce dims are placed in the innermost AGU slots so that
        // the values summed together are streamed consecutively.
        for (int i = 0; i < dimsList.size(); i++) { // reduce dims
            int sumDim = dimsList.get(i);
            dfmCpIfmap.setAguPatternDimIdx(0, ifmapMant.getMeminc().get(sumDim), ifmapMant.getDimSize(sumDim), i); // AguCopy set by order of dim from inner to outer
        }
        // Free dims fill the remaining outer slots in permuteOrder order.
        for (int i = dimsList.size(); i < ifmapMant.getShape().getNumOfDim(); i++) { // other dims (except reduce dims)
            int freeDim = permuteOrder.get(i);
            dfmCpIfmap.setAguPatternDimIdx(0,
                    ifmapMant.getMeminc().get(freeDim), ifmapMant.getDimSize(freeDim), i);
        }
        // The source copy gets its COPY-space start address and repeat count last; it is the only
        // copy in this command.
        int addrSrc = addrManagerCopy.getAddr(ifmapMant);
        dfmCpIfmap.setAguAddrDimIdx(addrSrc, 0);
        dfmCpIfmap.updateTotalRpt();
        command.add(dfmCpIfmap.setGetConfigListParamsAndDefaults(sdmaEngInput));

        // Add commands to the queue
        addNewCommand(command);
    }

}
