/*
 * Configures a max-vector operation that runs over two parallel input paths. It splits the input
 * into two halves, normally along the pixel dimension, or along the channel dimension when there
 * is one pixel. It then adds a two-path driver command fed by AGU copies on engines 0 and 1. When
 * channel and SIMD indexes match, it adds a spread pass over the first output half. When the SIMD
 * size is not a multiple of 32 and the mode type is not 3, a vector generator command is also
 * placed before and after the main work.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import drivers.sdspV1.sdspa.MaxSpreadDriver;
import drivers.sdspV1.sdspa.MaxVector2PathDriver;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.MaxVectorTdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV1.sdma.AguCopy;

public class MaxVectorEtd extends EtdBox {

	public MaxVectorEtd(MaxVectorTdb t) {
		super(t);
	}
	@Override
	public EtdConfigSet getConfiguration() {


		setEtdName("MaxVector");

			    EtensorDescriptor ifmap = (EtensorDescriptor)getPortData(MaxVectorTdb.inputPort);
			    EtensorDescriptor ofmap = (EtensorDescriptor)getPortData(MaxVectorTdb.outputPort);
				int inSimdSize = getParamData("simdInLogicSize").getInt();
				int simdIdx = getParamData(MaxVectorTdb.simdIdxParam).getInt();
				int chIdx = getParamData(MaxVectorTdb.chIdxParam).getInt();

				// The remainder is passed to the generator; for example, an inSimdSize of 40 gives
				// 40 % 32 = 8. The slice is the last single entry along the simdIdx dimension.
				if((inSimdSize % 32 != 0) && (ifmap.getMant().getModeType()!=3) && (simdIdx == chIdx)) {
					Command vecGenCommand = new Command();
					TensorDescriptor sliceLastSimd = ifmap.getMant().getSlice(simdIdx, ifmap.getMant().getDimSize(simdIdx)-1, 1,1);
					vecGenCommand.add(VectorGeneratorExe.exec(128,this, sliceLastSimd, inSimdSize%32));
					addNewCommand(vecGenCommand);
				}


		// Built from ifmap before the permute, so the closing generator at 396 slices this
		// descriptor and not the permuted ifmap.
		EtensorDescriptor origIfmap = new EtensorDescriptor(ifmap);
		if(chIdx==1) {
			// Swaps dimensions 0 and 1, so the lines below can treat dimension 0 as channels and
			// dimension 1 as pixels.
			ifmap.permute(new ArrayList<>(Arrays.asList(1,0)));;
		}
		MaxVector2PathDriver driver = new MaxVector2PathDriver();

		IEngines sdmaEngInput0 = getEng(0);
		IEngines sdmaEngInput1 = getEng(1);

		// A single pixel is split over the channels instead of the pixels
		boolean combinePathFlag = ifmap.getMant().getShape().getDimSizes(1) == 1;
		double numberOfChannels = ifmap.getMant().getShape().getDimSizes(0);
		double numOfPixels = ifmap.getMant().getShape().getDimSizes(1);

		// The first half gets the extra pixel; for example, 7 pixels give 4 and 3, and 1 pixel
		// gives 1 and 0.
		int firstSliceLength = (int) Math.ceil(numOfPixels/2);
		int secondSliceLength  = (int) Math.floor(numOfPixels/2);
		// The output is always sliced along the pixel dimension with the pixel-based lengths,
		// computed before the combine branch overwrites them.
		TensorDescriptor ofmap0 = ofmap.getMant().getSlice(1, 0, 1, firstSliceLength);
		TensorDescriptor ofmap1 = ofmap.getMant().getSlice(1, firstSliceLength, 1, secondSliceLength);

		AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

		int ofmap0base = addrManagerSdspa.getAddr(ofmap0);
		int ofmap1base = addrManagerSdspa.getAddr(ofmap1);

		TensorDescriptor ifmap0;
		TensorDescriptor ifmap1;

		if (combinePathFlag) {
			firstSliceLength = (int) Math.ceil(numberOfChannels/2);
			secondSliceLength  = (int) Math.floor(numberOfChannels/2);
			ifmap0 = ifmap.getMant().getSlice(0, 0, 1, firstSliceLength);
			ifmap1 = ifmap.getMant().getSlice(0, firstSliceLength, 1, secondSliceLength);
		}
		else {
			ifmap0 = ifmap.getMant().getSlice(1, 0, 1, firstSliceLength);
			ifmap1 = ifmap.getMant().getSlice(1, firstSliceLength, 1, secondSliceLength);
		}
		Command command = new Command();
		Map<String,Integer> memParams = new LinkedHashMap<>();
		// The driver reads its inputs from the DFM addresses that the AGU copies at 376 and 377
		// fill, and writes to the two output slices directly.
		memParams.put("ifmapPort0", getDfmAddr(sdmaEngInput0, EngCapabilities.CopyType.DFM_SRC));
		memParams.put("ifmapPort1", getDfmAddr(sdmaEngInput1, EngCapabilities.CopyType.DFM_SRC));
		memParams.put("ofmapPort0", ofmap0base);
		memParams.put("ofmapPort1", ofmap1base);

		command.add(RoutineAdapter.getConfig(driver, getPortData(),getParamData(), memParams));

		command.add(AguCopy.getAguCopyCfg(ifmap0, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC, sdmaEngInput0, true, false));
        // The second copy is skipped when the second half is empty, for example with one pixel and
        // one channel.
        if (secondSliceLength > 0 )command.add(AguCopy.getAguCopyCfg(ifmap1, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC, sdmaEngInput1, true, false));

		addNewCommand(command);

		if (chIdx==simdIdx) {

		    Command maxSpreadCommand = new Command();
		    MaxSpreadDriver maxSpreadDriver = new MaxSpreadDriver();

		    // Set before the spread config is built, because the whole parameter set is passed to
		    // it. It equals the pixel count of the possibly permuted input.
		    setParamData("loopSize", ifmap.getMant().getShape().getDimSizes(1));
		    Map<String, Integer> maxSpreadMemParams = new LinkedHashMap<>();
		    // The spread pass reads and writes the first output half in place.
		    maxSpreadMemParams.put("ifmapPort", ofmap0base);
		    maxSpreadMemParams.put("ofmapPort", ofmap0base);
		    maxSpreadCommand.add(RoutineAdapter.getConfig(maxSpreadDriver, getPortData(), getParamData(), maxSpreadMemParams));
		    addNewCommand(maxSpreadCommand);

		}

		// Same test as the opening generator, but it passes 0 instead of 128 and slices origIfmap,
		// and it runs after all other commands.
		if((inSimdSize % 32 != 0) && (ifmap.getMant().getModeType()!=3) && (simdIdx == chIdx) ) {
			TensorDescriptor sliceLastSimd = origIfmap.getMant().getSlice(simdIdx, origIfmap.getMant().getDimSize(simdIdx)-1, 1,1);
			addNewCommand(VectorGeneratorExe.exec(0,this, sliceLastSimd, inSimdSize%32));
		}
		return getFinalEtdConfigList();

	}

}
