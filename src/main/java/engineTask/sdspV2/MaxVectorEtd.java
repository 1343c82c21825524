package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import drivers.sdspV2.sdspa.MaxSpreadDriver;
import drivers.sdspV2.sdspa.MaxVector2PathDriver;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.MaxVectorTdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV2.sdma.AguCopy;

/*
 * This class uses when we need to find the maximum between one or group of vectors. 
 * first will be generated vector from the last SIMD(if need) it and start to find the logical max path. 
 * Then if we have more than one logical max path it will apply logical max between logical max paths
 * that if we still have more than one logical max path it will apply the logical max between logical 
 * maxes in two phase.
*/
public class MaxVectorEtd extends EtdBox {
	public MaxVectorEtd(MaxVectorTdb tdb) {
		super(tdb);
	}

	@Override
	public EtdConfigSet getConfiguration() {
		setEtdName("MaxVector");

		EtensorDescriptor ifmap = getPortData(MaxVectorTdb.inputPort);
		EtensorDescriptor ofmap = getPortData(MaxVectorTdb.outputPort);

		int inSimdSize = getParamData("simdInLogicSize").getInt();
		int simdIdx = getParamData(MaxVectorTdb.simdIdxParam).getInt();
		int chIdx = getParamData(MaxVectorTdb.chIdxParam).getInt();
		// check if we need to generate vector at start routine
		if (inSimdSize % 32 != 0 && ifmap.getMant().getModeType() != 3 && simdIdx == chIdx) {
			Command vecGenCommand = new Command();
			TensorDescriptor sliceLastSimd = ifmap.getMant().getSlice(simdIdx,
					ifmap.getMant().getDimSize(simdIdx) - 1, 1, 1);
			vecGenCommand.add(VectorGeneratorExe.exec(128, this, sliceLastSimd, inSimdSize % 32));
			addNewCommand(vecGenCommand);
		}

		// origIfmap is taken before the permute. The end-of-routine slice of the last SIMD uses
		// it, so it is cut in the original dimension order.
		EtensorDescriptor origIfmap = new EtensorDescriptor(ifmap);
		// permute input to changer the SIMD dimentionto apply logical max
		// permute if chidx=1, foreach ch by ch the calculate the max value from ch0 to
		// ch127
		if (chIdx == 1)
			ifmap.permute(new ArrayList<>(Arrays.asList(1, 0)));

		MaxVector2PathDriver driver = new MaxVector2PathDriver();
		IEngines sdmaEngInput0 = getEng(0); // get input engine
		IEngines sdmaEngInput1 = getEng(1);

		// When dimension 1 has size 1 there is nothing to split along x. The two input paths then
		// split the channels instead (see below).
		int combinePathFlag = ifmap.getMant().getShape().getDimSizes(1) == 1 ? 1 : 0;
		double numberOfChannels = ifmap.getMant().getShape().getDimSizes(0);
		double numOfPixels = ifmap.getMant().getShape().getDimSizes(1);
		// Ceil and floor split the pixels into two halves. For example, 7 pixels give 4 and 3, and
		// 1 pixel gives 1 and 0.
		int firstSliceLength = (int) Math.ceil(numOfPixels / 2.0);
		int secondSliceLength = (int) Math.floor(numOfPixels / 2.0);

		// define two slices of x-dim
		TensorDescriptor ofmap0 = ofmap.getMant().getSlice(1, 0, 1, firstSliceLength);
		TensorDescriptor ofmap1 = ofmap.getMant().getSlice(1, firstSliceLength, 1, secondSliceLength);

		AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
		int ofmap0base = addrManagerSdspa.getAddr(ofmap0);
		int ofmap1base = addrManagerSdspa.getAddr(ofmap1);

		TensorDescriptor ifmap0, ifmap1;
		// In this case both lengths are recomputed over channels. For example, 5 channels give 3
		// and 2.
		if (combinePathFlag == 1) { // we have 1 entity on x axis
			firstSliceLength = (int) Math.ceil(numberOfChannels / 2.0);
			secondSliceLength = (int) Math.floor(numberOfChannels / 2.0);
			ifmap0 = ifmap.getMant().getSlice(0, 0, 1, firstSliceLength);
			ifmap1 = ifmap.getMant().getSlice(0, firstSliceLength, 1, secondSliceLength);
		} else // we have more than one entity on x axis
		{
			ifmap0 = ifmap.getMant().getSlice(1, 0, 1, firstSliceLength);
			ifmap1 = ifmap.getMant().getSlice(1, firstSliceLength, 1, secondSliceLength);
		}

		Command command = new Command();
		Map<String, Integer> memParams = new LinkedHashMap<>();
		int ifmapBase0 = getDfmAddr(sdmaEngInput0, EngCapabilities.CopyType.DFM_SRC);
		int ifmapBase1 = getDfmAddr(sdmaEngInput1, EngCapabilities.CopyType.DFM_SRC);
		memParams.put("ifmapPort0", ifmapBase0);
		memParams.put("ifmapPort1", ifmapBase1);
		memParams.put("ofmapPort0", ofmap0base);
		memParams.put("ofmapPort1", ofmap1base);
		// LinkedHashMap keeps the four ports in the order they were inserted.
		command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));

		// sdma driver Input0
		AguCopy dfmCpRes0 = new AguCopy(ifmap0, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
		Integer resGlBase0 = getFlnMemOptInfoBase(ifmap0);
		dfmCpRes0.setBaseGlobalRef(resGlBase0); // set base ref
		dfmCpRes0.SetAgu(ifmap0);
		command.add(dfmCpRes0.setGetConfigListParamsAndDefaults(sdmaEngInput0));

		// The sink writes into engine 0's DFM source buffer, which is the address given to the
		// driver as ifmapPort0.
		Tuple2<Integer, Integer> resDfmBase0 = getDfmAddrHigLow(ifmapBase0); // base address of dfm in engine we are
																				// writing to
		AguCopy ifmapSnk0 = new AguCopy(resDfmBase0.first, resDfmBase0.second, ifmap0.getShape().getTotalSize(),
				SdmaModuls.AGU_SNK);
		command.add(ifmapSnk0.setGetConfigListParamsDfm(sdmaEngInput0));

		// we have and Input1
		if (secondSliceLength > 0) {
			// sdma driver Input1
			AguCopy dfmCpRes1 = new AguCopy(ifmap1, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
			Integer resGlBase1 = getFlnMemOptInfoBase(ifmap1);
			dfmCpRes1.setBaseGlobalRef(resGlBase1); // set base ref
			dfmCpRes1.SetAgu(ifmap1);
			command.add(dfmCpRes1.setGetConfigListParamsAndDefaults(sdmaEngInput1));

			Tuple2<Integer, Integer> resDfmBase1 = getDfmAddrHigLow(ifmapBase1);// base address of dfm in engine we are
																				// writing to
			AguCopy ifmapSnk1 = new AguCopy(resDfmBase1.first, resDfmBase1.second, ifmap1.getShape().getTotalSize(),
					SdmaModuls.AGU_SNK);
			command.add(ifmapSnk1.setGetConfigListParamsDfm(sdmaEngInput1));
		}

		// commit command
		addNewCommand(command);

		// we check the condition and not ch beccase we change the ifmap shape
		// so if the maxVector on first dim
		if (chIdx == simdIdx) {
			// firther reduction in one path
			Command maxSpreadCommand = new Command();
			MaxSpreadDriver maxSpreadDriver = new MaxSpreadDriver();

			// set loopSize
			setParamData("loopSize", ifmap.getMant().getShape().getDimSizes(1));
			Map<String, Integer> maxSpreadMemParams = new LinkedHashMap<>();

			maxSpreadMemParams.put("ifmapPort", ofmap0base);
			maxSpreadMemParams.put("ofmapPort", ofmap0base);
			maxSpreadCommand.add(
					RoutineAdapter.getConfig(maxSpreadDriver, getPortData(), getParamData(), maxSpreadMemParams));
			addNewCommand(maxSpreadCommand);

		}
		// check if we need to generate vector at end of routine
		if (inSimdSize % 32 != 0 && ifmap.getMant().getModeType() != 3 && simdIdx == chIdx) {
			TensorDescriptor sliceLastSimd = origIfmap.getMant().getSlice(simdIdx,
					origIfmap.getMant().getDimSize(simdIdx) - 1, 1, 1);
			addNewCommand(VectorGeneratorExe.exec(0, this, sliceLastSimd, inSimdSize % 32));
		}
		return getFinalEtdConfigList();
	}
}
