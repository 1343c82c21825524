/*
 * Builds the two-engine SDMA configuration that widens the input tensor into the output tensor and
 * attaches it to the given EtdBox as one Command. Engine 0 reads the input through its AGU,
 * decompresses 4 to 8 bits, packs half vectors, pads each row's run at the bottom, interleaves and
 * writes the stream to a DFM buffer. Engine 1 reads that buffer as groups of three, pads each
 * group to four, interleaves, compresses 8 to 4 bits, slices the bottom padding off again, unpacks
 * and writes the output. Stages are appended in the order the data passes through them.
 */
package engineTask.sdspV2.ispModes;

import cfgModel.Command;
import cfgModel.EtdBox;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.IspFormatTdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import routine.sdspV2.sdma.AguCopy;
import routine.sdspV2.sdma.Compression;
import routine.sdspV2.sdma.CopyZp;
import routine.sdspV2.sdma.Decompression;
import routine.sdspV2.sdma.Interleaver;
import routine.sdspV2.sdma.Pack;
import routine.sdspV2.sdma.SdmaConst;
import routine.sdspV2.sdma.Slicer;
import routine.sdspV2.sdma.Unpack;

public class Isp12BitTo16Bit {

	public static void calcConfiguration(EtdBox etdBox) {

		EtensorDescriptor ifmap = (EtensorDescriptor) etdBox.getPortData(IspFormatTdb.ifmapPort);
		EtensorDescriptor ofmap = (EtensorDescriptor) etdBox.getPortData(IspFormatTdb.outputPort);

		etdBox.setEtdName("Isp12BitTo16Bit");

		Command command = new Command();

		// Engine 0 runs every stage up to the DFM sink and engine 1 every stage from the DFM
		// source on, so the two halves meet only through that buffer.
		IEngines sdmaEng0 = EtdBox.getEng(0);
		IEngines sdmaEng1 = EtdBox.getEng(1);

		// The multiply happens before the division, which truncates: a first dimension of 24 gives
		// w = 128, and 25 gives 3200/24 = 133.
		int w = 128 * ifmap.getMant().getShape().getDimSizes(0) / 24;
		int h = ifmap.getMant().getShape().getDimSizes(1);
		int c = 4;

		double numberOfHalfVecsType = 3;
		double numberOfPixelsPerHalfVec = 3*128/36.0;
		
		double numberOfPixelsInGroup = 32*numberOfPixelsPerHalfVec;
		
		double numberOf_CW_PixelsPerType = (c * w)/numberOfHalfVecsType;
		// With w = 128 and c = 4, 512/3 ≈ 170.7 pixels per type against 32 * 10.67 ≈ 341.3 per
		// group gives ceil(0.5) = 1 W block; w = 300 gives 400/341.3, rounded up to 2.
		int numberOfWBlocks = (int) Math.ceil(numberOf_CW_PixelsPerType/numberOfPixelsInGroup);
		
		///Jump size between H's (for the AGU)
		int numberOfBitPerElement = 12;
		int numberOfBitInVector = 256;
		double wc = (double) w*c;
		double wcInVec = (double) numberOfBitInVector/numberOfBitPerElement;
		// The cast applies to the ceiling before the doubling: with w = 128, wc = 512 and 256/12 ≈
		// 21.33 give 24, so the H jump is 48.
		int nextHJump = (int) Math.ceil(wc/wcInVec)*2;

		AguCopy ifmapSrc = new AguCopy(ifmap.getMant(), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.SDMA);
		ifmapSrc.setLogic(true);
		Integer ifmapGlBase = etdBox.getFlnMemOptInfoBase(ifmap.getMant());
		ifmapSrc.setBaseGlobalRef(ifmapGlBase);

		TensorDescriptor ifmapPattern = new TensorDescriptor(ifmap.getMant());
		// The pattern steps 3 within a 32-entry run, 1 across the second dimension of 3, 96
		// between W blocks and nextHJump between rows; later stages reuse its dimension sizes for
		// padding and slicing.
		List<Integer> memInc = new ArrayList<>(Arrays.asList(3, 1, 96, nextHJump));
		ifmapPattern.setMeminc(memInc);
		ifmapPattern.setShape(new Shape(32, 3, numberOfWBlocks, h));

		TensorDescriptor ifmapForAgu = new TensorDescriptor(ifmapPattern);
		// The AGU descriptor starts from the pattern but replaces its strided increments with 1,
		// 1, 32, 1.
		ifmapForAgu.setMeminc(new ArrayList<>(Arrays.asList(1, 1, 32, 1)));
		ifmapSrc.SetAgu(ifmapForAgu);

		ifmapSrc.setEngAlloc(sdmaEng0);
		ifmapSrc.setDefaultsConfig();
		command.add(ifmapSrc.setGetConfigListTakeHalfVecParams(sdmaEng0));

//		 z agu src --> tdma Decompress 4bit-->8bit
		Decompression decompression = new Decompression(ifmap.getMant(), null);
		decompression
				.setDecompressionMode(SdmaConst.DecompressionModesEnum.MODE_4_8_LINEAR.ordinal());
		command.add(decompression
				.setGetConfigListParams(sdmaEng0));
////		z tdma Decompress --> tdma pack half_vec
		Pack pack = new Pack(SdmaConst.PackModesEnum.HALF_VEC, 0);
		command.add(pack.setGetConfigListParams(sdmaEng0));

//		z tdma pack --> tdma copy to ZP
		// Shift ifmap to the bottom of pipepipe
		int wAlignToGroupOf8 = (int) Math.ceil(w/(double)8)*8;
		int padBot = ifmapPattern.getDimSize(0) * ifmapPattern.getDimSize(2) - wAlignToGroupOf8/8;
		int[] permuteList = new int[] { 0, 1, 0, 3 };

		TensorDescriptor zPadDesc = new TensorDescriptor(ifmapPattern);
		// Both the first and third dimensions become 32 times the W-block count, which is the
		// length the bottom padding fills each run out to.
		zPadDesc.setShape(new Shape(ifmapPattern.getDimSize(0)*ifmapPattern.getDimSize(2), ifmapPattern.getDimSize(1), ifmapPattern.getDimSize(0)*ifmapPattern.getDimSize(2), ifmapPattern.getDimSize(3)));
		
		CopyZp copyZp = new CopyZp(zPadDesc, Shape.of(0, 0, 0, 0), Shape.of(padBot, 0, 0, 0), 0, true);

		copyZp.setEngAlloc(sdmaEng0);
		copyZp.setPermutlist(permuteList);
		copyZp.setConfigListParamsSumAguIsp12BitsTo16Bits();
		command.add(copyZp.getConfigList(sdmaEng0));

		int interleaverMOde = 0;
//		//		z Zero_padding-->Interleaver 
		Interleaver interleaver = new Interleaver(interleaverMOde);
		interleaver.setEngAlloc(sdmaEng0);
		interleaver.setConfigListParams();
		command.add(interleaver.getConfigList(sdmaEng0));


		// The pipe is one flat run of 96 * h * numberOfWBlocks entries, and its total size is the
		// transfer length on both DFM sides, so the sink and source agree.
		TensorDescriptor pipePattern = new TensorDescriptor(ofmap.getMant());
		List<Integer> memIncOut = new ArrayList<>(List.of(1));
		pipePattern.setMeminc(memIncOut);
		pipePattern.setShape(new Shape( 96 * h * numberOfWBlocks));

		
		int dfm0Base = etdBox.getDfmAddr(sdmaEng0, EngCapabilities.CopyType.TDMAsnk_to_DFML2src_CH0);
		Tuple2<Integer, Integer> dfmBase0 = etdBox.getDfmAddrHigLow(dfm0Base);
		AguCopy pipeTdma0Side = new AguCopy(dfmBase0.first, dfmBase0.second, pipePattern.getShape().getTotalSize(), SdmaModuls.AGU_SNK);
		command.add(pipeTdma0Side.setGetConfigListParamsDfm(sdmaEng0));

//		AGU pipeTdma0Side --> Interleaver
		int ofmapIBase = etdBox.getDfmAddr(sdmaEng1, EngCapabilities.CopyType.DFML2snk_to_TDMAsrc_CH0);
		Tuple2<Integer, Integer> ofmapDfmBase = etdBox.getDfmAddrHigLow(ofmapIBase);
		AguCopy pipeTdma1Side = new AguCopy(ofmapDfmBase.first, ofmapDfmBase.second, pipePattern.getShape().getTotalSize(), SdmaModuls.AGU_SRC);
		pipeTdma1Side.setLogic(true);
		pipeTdma1Side.setEngAlloc(sdmaEng1);
		pipeTdma1Side.setDefaultsConfig();
		TensorDescriptor ifmapForAguSecondTdma = new TensorDescriptor(ifmapPattern);
		ifmapForAguSecondTdma.setMeminc(new ArrayList<>(Arrays.asList(1, 3)));
		// Reads the pipe as 3 by one third of its length. With 384 values that is 3 x 128.
		ifmapForAguSecondTdma.setShape(new Shape(3, pipePattern.getDimSize(0)/3));
		pipeTdma1Side.SetAgu(ifmapForAguSecondTdma);
		command.add(pipeTdma1Side.setGetConfigListParamsDfm(sdmaEng1));

//		Interleaver-->copy whit zero padding
		int padBefore = 1;
		// The first dimension becomes 4 while the source reads 3 per column; padBefore adds the
		// one entry ahead that makes up the difference.
		TensorDescriptor zPadSecondDesc = new TensorDescriptor(pipePattern);
		List<Integer> memIncZpad = new ArrayList<>(Arrays.asList(0, 0));
		zPadSecondDesc.setMeminc(memIncZpad);
		zPadSecondDesc.setShape(new Shape(4, pipePattern.getDimSize(0)));
		CopyZp copyZpSecond = new CopyZp(zPadSecondDesc, Shape.of(padBefore, 0), Shape.of(0, 0), 0, true);
		copyZpSecond.setEngAlloc(sdmaEng1);

		copyZpSecond.setConfigListParams();
		command.add(copyZpSecond.getConfigList(sdmaEng1));

//		tdma copy whit zero padding -->Interleaver
		Interleaver interleaverSecond = new Interleaver(interleaverMOde);
		interleaverSecond.setEngAlloc(sdmaEng1);
		interleaverSecond.setConfigListParams();
		command.add(interleaverSecond.getConfigList(sdmaEng1));



//		interleaver-->compress(8->4)
		Compression compression = new Compression(SdmaConst.CompressionModesEnum.MODE_8_4, 0);
		command.add(compression.setGetConfigListParams(sdmaEng1));


//		Compression -->slicer (remove zeroPadding)
		// Like padBot this uses the rounded width, so w = 130 with one block gives 15 for both.
		int sliceBot = ifmapPattern.getDimSize(0) * ifmapPattern.getDimSize(2) - wAlignToGroupOf8/8;
		TensorDescriptor slicerDesc = new TensorDescriptor(ifmapPattern);
		// Increments come from the rounded width, evaluated left to right with integer division:
		// for w = 128 and h = 2 they are 1, 32, 32, 16.
		slicerDesc.setMeminc(new ArrayList<>(Arrays.asList(1, h*wAlignToGroupOf8/16*2, 32, wAlignToGroupOf8/16*2)));
		slicerDesc.setShape(new Shape(32*ifmapPattern.getDimSize(2), 4,32*ifmapPattern.getDimSize(2), ifmapPattern.getDimSize(3)));
		Slicer slicer = new Slicer(slicerDesc, Shape.of(0, 0, 0, 0), Shape.of(sliceBot, 0, 0, 0), true);

		slicer.setEngAlloc(sdmaEng1);
		slicer.setPermutlist(permuteList);
		slicer.setConfigListParamsSumAguIsp12BitsTo16Bits();
		command.add(slicer.getConfigList(sdmaEng1));

//		Slicer --> unPack
		Unpack unPack = new Unpack(SdmaConst.PackModesEnum.HALF_VEC, 0);
		command.add(unPack.setGetConfigListParams(sdmaEng1));

		TensorDescriptor ofmapForAgu = new TensorDescriptor(ofmap.getMant());
		ofmapForAgu.setMeminc(new ArrayList<>(Arrays.asList(1, 1, 32, 1)));
		// The output keeps the pattern's W-block and row counts but uses 4 entries in the second
		// dimension where the input pattern had 3.
		ofmapForAgu.setShape(new Shape(32, 4, ifmapPattern.getDimSize(2), ifmapPattern.getDimSize(3)));

		AguCopy ofmapSnk = new AguCopy(ofmapForAgu, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.SDMA);

		ofmapSnk.setLogic(true);
		Integer ofmapGlBase = etdBox.getFlnMemOptInfoBase(ofmap.getMant());
		ofmapSnk.setBaseGlobalRef(ofmapGlBase);
		ofmapSnk.SetAgu(ofmapForAgu);
		command.add(ofmapSnk.setGetConfigListTakeHalfVecParams(sdmaEng1));

		etdBox.addNewCommand(command);
	}
}
