/*
 * Builds the two-engine SDMA configuration for the reverse direction, turning groups of four
 * entries back into groups of three, and attaches it to the given EtdBox as one Command. Engine 0
 * reads the input, decompresses 4 to 8 bits on a 4-bit view of it, packs half vectors, pads each
 * row's run at the bottom, interleaves, slices away the first of every four entries and writes the
 * stream to a DFM buffer. Engine 1 reads that buffer as groups of three, interleaves, compresses 8
 * to 4, unpacks, slices off the bottom padding and writes the output tensor. The last slicer's row
 * increment depends on the W entry of the box's parameter data.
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

public class Isp16BitTo12Bit {

	public static void calcConfiguration(EtdBox etdBox) {

		EtensorDescriptor ifmap = (EtensorDescriptor) etdBox.getPortData(IspFormatTdb.ifmapPort);
		EtensorDescriptor ofmap = (EtensorDescriptor) etdBox.getPortData(IspFormatTdb.outputPort);

		etdBox.setEtdName("Isp16BitTo12Bit");

		Command command = new Command();

		IEngines sdmaEng0 = EtdBox.getEng(0);
		IEngines sdmaEng1 = EtdBox.getEng(1);
		// Width is twice the input's first dimension, and each W block covers 32 of it: w = 130
		// gives ceil(130/32) = 5 blocks.
		int w = ifmap.getMant().getShape().getDimSizes(0) * 2;
		int h = ifmap.getMant().getShape().getDimSizes(1);
		int c = 4;
		int numberOfWBlocks = (int) Math.ceil(w / (double) 32);

		AguCopy ifmapSrc = new AguCopy(ifmap.getMant(), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.SDMA);
		ifmapSrc.setLogic(true);
		Integer ifmapGlBase = etdBox.getFlnMemOptInfoBase(ifmap.getMant());
		ifmapSrc.setBaseGlobalRef(ifmapGlBase);
		TensorDescriptor ifmapPattern = new TensorDescriptor(ifmap.getMant());
		// The pattern steps 1 within a 32-entry run, w*h between the four channels, 32 between W
		// blocks and w between rows.
		List<Integer> memInc = new ArrayList<>(Arrays.asList(1, w * h, 32, w));
		ifmapPattern.setMeminc(memInc);
		ifmapPattern.setShape(new Shape(32, c, numberOfWBlocks, h));

		TensorDescriptor ifmapForAgu = new TensorDescriptor(ifmapPattern);
		ifmapForAgu.setMeminc(new ArrayList<>(Arrays.asList(1, 1, 32, 1)));
		ifmapSrc.SetAgu(ifmapForAgu);

		ifmapSrc.setEngAlloc(sdmaEng0);
		ifmapSrc.setDefaultsConfig();
		command.add(ifmapSrc.setGetConfigListTakeHalfVecParams(sdmaEng0));

//		 z agu src --> tdma Decompress 4bit-->8bit
		EtensorDescriptor ifmap4Bit = new EtensorDescriptor(ifmap);
		// Decompression is configured from a descriptor whose mantissa width is set to 4 bits.
		ifmap4Bit.getMant().setBits(4);
		Decompression decompression = new Decompression(ifmap4Bit.getMant(), null);
		decompression
				.setDecompressionMode(SdmaConst.DecompressionModesEnum.MODE_4_8_LINEAR.ordinal());
		command.add(decompression
				.setGetConfigListParams(sdmaEng0));
////		z tdma Decompress --> tdma pack half_vec
		Pack pack = new Pack(SdmaConst.PackModesEnum.HALF_VEC, 0);
		command.add(pack.setGetConfigListParams(sdmaEng0));

//		z tdma pack --> tdma copy to ZP
		// Shift ifmap to the bottom of pipepipe
		int padBot = ifmapPattern.getDimSize(0) * ifmapPattern.getDimSize(2) - w;
		int[] permuteList = new int[] { 0, 1, 0, 3 };

		TensorDescriptor zPadDesc = new TensorDescriptor(ifmapPattern);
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

//		//		z Interleaver --> tdma slice
		TensorDescriptor pipePattern = new TensorDescriptor(ofmap.getMant());
		List<Integer> memIncOut = new ArrayList<>(Arrays.asList(0, 0));
		pipePattern.setMeminc(memIncOut);
		// The pipe is 4 rows of 32 * h * numberOfWBlocks entries, and the total of all four rows
		// is the transfer length given to both DFM sides.
		pipePattern.setShape(new Shape( 4, 32 * h * numberOfWBlocks));

		TensorDescriptor slicerDesc = new TensorDescriptor(ifmapPattern);
		List<Integer> memIncSlicer = new ArrayList<>(Arrays.asList(0, 0));
		slicerDesc.setMeminc(memIncSlicer);
		slicerDesc.setShape(new Shape(4, pipePattern.getDimSize(1)));
		// Removing one leading entry of the first dimension turns each group of 4 into 3.
		Slicer slicer = new Slicer(slicerDesc, Shape.of(1, 0), Shape.of(0, 0), true);

		slicer.setEngAlloc(sdmaEng0);
		slicer.setPermutlist(permuteList);
		slicer.setConfigListParamsSumAguIsp16BitsTo12Bits();
		command.add(slicer.getConfigList(sdmaEng0));

		int dfm0Base = etdBox.getDfmAddr(sdmaEng0, EngCapabilities.CopyType.TDMAsnk_to_DFML2src_CH0);
		Tuple2<Integer, Integer> dfmBase0 = etdBox.getDfmAddrHigLow(dfm0Base);
		AguCopy pipeTdma0Side = new AguCopy(dfmBase0.first, dfmBase0.second, pipePattern.getShape().getTotalSize(), SdmaModuls.AGU_SNK);
		pipeTdma0Side.setLogic(true);
		pipeTdma0Side.setEngAlloc(sdmaEng0);
		pipeTdma0Side.setForceTdb(true);
		pipeTdma0Side.SetAgu(pipePattern);
		command.add(pipeTdma0Side.setGetConfigListParamsDfm(sdmaEng0));

////		AGU pipeTdma0Side --> Interleaver
		int ofmapIBase = etdBox.getDfmAddr(sdmaEng1, EngCapabilities.CopyType.DFML2snk_to_TDMAsrc_CH0);
		Tuple2<Integer, Integer> ofmapDfmBase = etdBox.getDfmAddrHigLow(ofmapIBase);
		AguCopy pipeTdma1Side = new AguCopy(ofmapDfmBase.first, ofmapDfmBase.second, pipePattern.getShape().getTotalSize(), SdmaModuls.AGU_SRC);
		pipeTdma1Side.setLogic(false);
		pipeTdma1Side.setEngAlloc(sdmaEng1);
		pipeTdma1Side.setDefaultsConfig();
		TensorDescriptor ifmapForAguSecondTdma = new TensorDescriptor(ifmapPattern);
		ifmapForAguSecondTdma.setMeminc(new ArrayList<>(Arrays.asList(0, 0)));
		// Engine 1 reads the pipe as 3 rows of the same length, matching what the slicer kept.
		ifmapForAguSecondTdma.setShape(new Shape(3, pipePattern.getDimSize(1)));
		pipeTdma1Side.SetAgu(ifmapForAguSecondTdma);
		command.add(pipeTdma1Side.setGetConfigListParamsDfm(sdmaEng1));

		Interleaver interleaverSecond = new Interleaver(interleaverMOde);
		interleaverSecond.setEngAlloc(sdmaEng1);
		interleaverSecond.setConfigListParams();
		command.add(interleaverSecond.getConfigList(sdmaEng1));

////		interleaver-->compress(8->4)
		Compression compression = new Compression(SdmaConst.CompressionModesEnum.MODE_8_4, 0);
		command.add(compression.setGetConfigListParams(sdmaEng1));

////		Compression -->unPack
		Unpack unPack = new Unpack(SdmaConst.PackModesEnum.HALF_VEC, 0);
		command.add(unPack.setGetConfigListParams(sdmaEng1));

		// The W parameter must be present as an Integer, or the cast or unboxing throws; dividing
		// by 8 truncates, so W = 1030 gives 128.
		int wReal = (int)((Integer) etdBox.getParamData().get("W")/8);
//		unPack -->slicer (remove zeroPadding)

		int wAlignToGroupOf8 = w * 8;
		int sliceBot = ifmapPattern.getDimSize(0) * ifmapPattern.getDimSize(2) - wAlignToGroupOf8 / 8;
		TensorDescriptor slicerDescSec = new TensorDescriptor(ifmapPattern);

		// Each row advances three per real width unit, plus one when that width is below w: wReal
		// = 128 gives 384 with w = 128 and 385 with w = 130.
		int hInc = wReal*3;
		if (wReal < w) {
			hInc ++;
		}
		// The steps 3, 1 and 96 mirror the source increments used by Isp12BitTo16Bit.
		slicerDescSec.setMeminc(new ArrayList<>(Arrays.asList(3, 1, 96, hInc)));
		slicerDescSec.setShape(new Shape(32 * ifmapPattern.getDimSize(2), 3, 32 * ifmapPattern.getDimSize(2), ifmapPattern.getDimSize(3)));
		Slicer slicerSec = new Slicer(slicerDescSec, Shape.of(0, 0, 0, 0), Shape.of(sliceBot, 0, 0, 0), true);

		slicerSec.setEngAlloc(sdmaEng1);
		slicerSec.setPermutlist(permuteList);
		slicerSec.setConfigListParamsSumAguIsp12BitsTo16Bits();
		command.add(slicerSec.getConfigList(sdmaEng1));

		TensorDescriptor ofmapForAgu = new TensorDescriptor(ofmap.getMant());
		ofmapForAgu.setMeminc(new ArrayList<>(Arrays.asList(1, 1, 32, 1)));
		// The output AGU uses 3 in the second dimension against the input pattern's 4 channels.
		ofmapForAgu.setShape(new Shape(32, 3, ifmapPattern.getDimSize(2), ifmapPattern.getDimSize(3)));

		AguCopy ofmapSnk = new AguCopy(ofmapForAgu, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.SDMA);

		ofmapSnk.setLogic(true);
		Integer ofmapGlBase = etdBox.getFlnMemOptInfoBase(ofmap.getMant());
		ofmapSnk.setBaseGlobalRef(ofmapGlBase);
		ofmapSnk.SetAgu(ofmapForAgu);
		command.add(ofmapSnk.setGetConfigListTakeHalfVecParams(sdmaEng1));

		etdBox.addNewCommand(command);
	}
}
