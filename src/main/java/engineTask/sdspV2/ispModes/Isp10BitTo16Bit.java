/*
 * Builds the two SDMA commands of an EtdBox that reads packed 10-bit pixel input, reshapes it
 * through a DFM pipe and a scratch buffer, and writes a widened output. The first command runs on
 * engines 0 and 1: engine 0 reads the ifmap in quarter vectors, decompresses, packs, zero-pads and
 * interleaves it into the pipe, and engine 1 reads the pipe, pads, interleaves, compresses, slices
 * and unpacks it into scratch. The second command runs on engine 2 and copies scratch into the
 * ofmap in its final order. The derived sizes w, h, numberOfWBlocks and wAlignToGroupOf8 tie the
 * stages together, and what the first command writes to scratch is what the second reads.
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

public class Isp10BitTo16Bit {
	
	/**
	 * The ifmap, output and scratch ports are all dereferenced below, so each must hold an
	 * EtensorDescriptor; nothing is returned, and the result is the two commands added to etdBox
	 * in order.
	 */
	public static void calcConfiguration(EtdBox etdBox) {
		EtensorDescriptor ifmap = (EtensorDescriptor) etdBox.getPortData(IspFormatTdb.ifmapPort);
		EtensorDescriptor ofmap = (EtensorDescriptor) etdBox.getPortData(IspFormatTdb.outputPort);
		EtensorDescriptor scratch = (EtensorDescriptor) etdBox.getPortData("scratchPort");
		
		etdBox.setEtdName("Isp10BitTo16Bit");
	
		Command command = new Command();
		
		final IEngines sdmaEng0 = EtdBox.getEng(0);
		final IEngines sdmaEng1 = EtdBox.getEng(1);
		
		
		final int C=4;
		final int numberOfElementPerPixel=5;
		final int numberOfBitPerElement =10;
		final int numberOfBitInVector=256;
		// Example: dim 0 of 10 gives w=128*10/20=64, with integer division truncating any
		// remainder, so wc=256; h is taken from dim 1.
		final int w= (128 *ifmap.getMant().getShape().getDimSizes(0))/ (C*numberOfElementPerPixel);//128 pixels split to 5 types. w is the width of a single type
		final double wc=(double)w*C;
		final int h=ifmap.getMant().getShape().getDimSizes(1);
		
		
		//-----------get first commad
		//sdmaEng0
		final double numberOfQuarterVecsType=5.;
		// A 64-bit quarter vector holds 6.4 ten-bit elements, so a group of 32 quarter vectors
		// holds 204.8; with wc=256 each of the 5 types has 51.2 pixels, giving
		// numberOfWBlocks=ceil(51.2/204.8)=1.
		final double numberOfPixelsPerQuarterVec=(64./numberOfBitPerElement);
		final double numberOfPixelsInGroup=32*numberOfPixelsPerQuarterVec;
		final double numberOf_CW_PixelsPerType=wc/numberOfQuarterVecsType;
		final int numberOfWBlocks=(int)Math.ceil(numberOf_CW_PixelsPerType/numberOfPixelsInGroup);
		// A 256-bit vector holds 25.6 elements, so with wc=256 a row spans ceil(10)=10 vectors and
		// nextHJump=10*4=40, the stride between rows.
		final double wcInVec= (double)numberOfBitInVector/numberOfBitPerElement;
		final int nextHJump=(int)Math.ceil(wc/wcInVec)*4;
		final AguCopy ifmapSrc = new AguCopy(ifmap.getMant(), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.SDMA);
		ifmapSrc.setLogic(true);
		Integer ifmapGlBase = etdBox.getFlnMemOptInfoBase(ifmap.getMant());
		ifmapSrc.setBaseGlobalRef(ifmapGlBase);
		
		TensorDescriptor ifmapPattern = new TensorDescriptor(ifmap.getMant());
		// The read pattern walks 32 quarter vectors with stride 5, then the 5 types with stride 1,
		// then blocks 160 apart (32*5), then rows nextHJump apart.
		List<Integer> memInc=new ArrayList<Integer>(Arrays.asList((int)numberOfQuarterVecsType,1, 160,nextHJump));
		ifmapPattern.setMeminc(memInc);
		ifmapPattern.setShape(new Shape(32,(int)numberOfQuarterVecsType,numberOfWBlocks,h));
		
		final TensorDescriptor ifmapForAgu = new TensorDescriptor(ifmapPattern);
		// The AGU copy keeps the pattern's shape but takes its own increments (1,1,32,1);
		// ifmapPattern keeps the strides above, and later descriptors take their sizes from it.
		ifmapForAgu.setMeminc(new ArrayList<Integer>(Arrays.asList( 1, 1, 32,1)));
		ifmapSrc.SetAgu(ifmapForAgu);
		ifmapSrc.setEngAlloc(sdmaEng0);
		ifmapSrc.setDefaultsConfig();
		command.add(ifmapSrc.setGetConfigListTakeQuarterVecParams(sdmaEng0));
		
		final Decompression decompression=new Decompression(ifmap.getMant(),null);
		decompression.setDecompressionMode(SdmaConst.DecompressionModesEnum.MODE_2_8_LINEAR.ordinal());//2 bit to 8 bit
		command.add(decompression.setGetConfigListParams(sdmaEng0));
		
		
		final Pack pack=new Pack(SdmaConst.PackModesEnum.QUARTER_VEC,0);// group of 8
		command.add(pack.setGetConfigListParams(sdmaEng0));
		// Width rounded up to whole groups of 8: w=64 stays 64 and w=60 becomes 64.
		int wAlignToGroupOf8=((int)Math.ceil(w/(double)8))*8;
		// The bottom pad fills the 32*numberOfWBlocks slots past ceil(w/8) groups, so w=32 with one
		// block gives 32-4=28. sliceBot takes the same rounded width, so the two always agree.
		int padBot=(ifmapPattern.getDimSize(0) *ifmapPattern.getDimSize(2))-(wAlignToGroupOf8/8);
		int[] permuteList={0,1,0,3};
		
		TensorDescriptor zPadDesc = new TensorDescriptor(ifmapPattern);
		// The padding view is (32*numberOfWBlocks, 5, 32*numberOfWBlocks, h); only the first
		// dimension gets padding, at the bottom, with none on top.
		zPadDesc.setShape(new Shape(ifmapPattern.getDimSize(0) *ifmapPattern.getDimSize(2),ifmapPattern.getDimSize(1),ifmapPattern.getDimSize(0) *ifmapPattern.getDimSize(2),ifmapPattern.getDimSize(3)));
		CopyZp copyZp = new CopyZp(zPadDesc,Shape.of(0,0,0,0),Shape.of(padBot,0,0,0),0,true);
		copyZp.setEngAlloc(sdmaEng0);
		copyZp.setPermutlist(permuteList);
		copyZp.setConfigListParamsSumAguIsp12BitsTo16Bits();
		command.add(copyZp.getConfigList(sdmaEng0));	
		
			
		final int interleaverMOde=0;
		final Interleaver interleaver = new Interleaver(interleaverMOde);
		interleaver.setEngAlloc(sdmaEng0);
		interleaver.setConfigListParams();
		command.add(interleaver.getConfigList(sdmaEng0));
		
		// The pipe is a flat run of 160 elements per block per row, so one block and h=4 give 640;
		// both pipe ends use this total, so engine 0 writes as many elements as engine 1 reads.
		TensorDescriptor pipePattern = new TensorDescriptor(ofmap.getMant());
		List<Integer> memIncOut=new ArrayList<Integer>(List.of(1));
		pipePattern.setMeminc(memIncOut);
		pipePattern.setShape(new Shape(160*numberOfWBlocks*h));
	
		// The DFM address is split by getDfmAddrHigLow into the two parts that the AguCopy sink
		// takes as its base.
		int dfm0Base=etdBox.getDfmAddr(sdmaEng0,EngCapabilities.CopyType.TDMAsnk_to_DFML2src_CH0);
		Tuple2<Integer,Integer> dfmBase0 = etdBox.getDfmAddrHigLow(dfm0Base);
		final AguCopy pipeTdma0Side = new AguCopy(dfmBase0.first,dfmBase0.second,pipePattern.getShape().getTotalSize(),SdmaModuls.AGU_SNK);
		command.add(pipeTdma0Side.setGetConfigListParamsDfm(sdmaEng0));
		
		
		//-----------end of first commad
		
		//-----------get second commad
		
		//sdmaEng1
		
		int ofmapIBase=etdBox.getDfmAddr(sdmaEng1, EngCapabilities.CopyType.DFML2snk_to_TDMAsrc_CH0);
		// Engine 1 reads from the DFM address of the opposite channel type, with the same total
		// size as engine 0's sink.
		Tuple2<Integer,Integer> ofmapDfmBase = etdBox.getDfmAddrHigLow(ofmapIBase);
		final AguCopy pipeTdma1Side = new AguCopy(ofmapDfmBase.first, ofmapDfmBase.second, pipePattern.getShape().getTotalSize(), SdmaModuls.AGU_SRC);
		pipeTdma1Side.setLogic(true);
		pipeTdma1Side.setEngAlloc(sdmaEng1);
		pipeTdma1Side.setDefaultsConfig();
		final TensorDescriptor ifmapForAguSecondTdma = new TensorDescriptor(ifmapPattern);
		// Engine 1's read view is (8, total/5) with strides 1 and 5; 640 pipe elements give 8 by
		// 128, and 160*blocks*h always divides by 5.
		ifmapForAguSecondTdma.setMeminc(new ArrayList<Integer>(Arrays.asList(1, 5)));
		ifmapForAguSecondTdma.setShape(new Shape(8,pipePattern.getDimSize(0)/5));
		pipeTdma1Side.SetAgu(ifmapForAguSecondTdma);
		command.add(pipeTdma1Side.setGetConfigListParamsDfm(sdmaEng1));
		
		
	    // Three padding slots go before the first dimension of an 8-by-total view with zero
	    // increments, and none go after.
	    final int padBefore=3;
	    TensorDescriptor zPadSecondDesc = new TensorDescriptor(pipePattern);
	    List<Integer> memIncZpad=new ArrayList<Integer>(Arrays.asList( 0,0));
		zPadSecondDesc.setMeminc(memIncZpad);
		zPadSecondDesc.setShape(new Shape(8,pipePattern.getDimSize(0)));
		CopyZp copyZpSecond = new CopyZp(zPadSecondDesc,Shape.of(padBefore,0),Shape.of(0,0),0,true);
		copyZpSecond.setEngAlloc(sdmaEng1);
		copyZpSecond.setConfigListParams();
		command.add(copyZpSecond.getConfigList(sdmaEng1));
		
		Interleaver interleaverSecond = new Interleaver(interleaverMOde);
		interleaverSecond.setEngAlloc(sdmaEng1);
		interleaverSecond.setConfigListParams();
		command.add(interleaverSecond.getConfigList(sdmaEng1));		
		
		Compression compression=new Compression(SdmaConst.CompressionModesEnum.MODE_8_2,0);
		command.add(compression.setGetConfigListParams(sdmaEng1));

		int sliceBot=(ifmapPattern.getDimSize(0) *ifmapPattern.getDimSize(2))-(wAlignToGroupOf8/8);
		
		TensorDescriptor slicerDesc = new TensorDescriptor(ifmapPattern);
		// The slicer increments depend on h and the rounded width, evaluated left to right so the
		// division truncates before doubling: h=4 and wAlignToGroupOf8=64 give (4*64)/16*2=32 and
		// 64/16*2=8.
		slicerDesc.setMeminc(new ArrayList<Integer>(Arrays.asList(   1,h*wAlignToGroupOf8/16*2,    32, wAlignToGroupOf8/16*2)));
		slicerDesc.setShape(new Shape(32 *ifmapPattern.getDimSize(2),8 ,32 *ifmapPattern.getDimSize(2) ,ifmapPattern.getDimSize(3)));
		Slicer slicer =new Slicer(slicerDesc,Shape.of(0,0,0,0),Shape.of(sliceBot,0,0,0),true);
		slicer.setEngAlloc(sdmaEng1);
		slicer.setPermutlist(permuteList);
		slicer.setConfigListParamsSumAguIsp12BitsTo16Bits();	
		command.add(slicer.getConfigList(sdmaEng1));
		

		final Unpack unPack=new Unpack(SdmaConst.PackModesEnum.QUARTER_VEC,0);// group of 8
		command.add(unPack.setGetConfigListParams(sdmaEng1));
		
		
		// Scratch is written as (32, 8, numberOfWBlocks, h) with increments (1,1,32,1), starting
		// from the scratch port's global base.
		final TensorDescriptor ofmapForAgu = new TensorDescriptor(scratch.getMant());
		ofmapForAgu.setMeminc(new ArrayList<Integer>(Arrays.asList( 1, 1, 32,1)));
		ofmapForAgu.setShape(new Shape(32, 8, ifmapPattern.getDimSize(2), ifmapPattern.getDimSize(3)));
		final AguCopy ofmapSnk = new AguCopy(ofmapForAgu, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.SDMA);
		ofmapSnk.setLogic(true);
		Integer ofmapGlBase = etdBox.getFlnMemOptInfoBase(scratch.getMant());
		ofmapSnk.setBaseGlobalRef(ofmapGlBase);
		ofmapSnk.SetAgu(ofmapForAgu);
		command.add(ofmapSnk.setGetConfigListTakeQuarterVecParams(sdmaEng1));
		
		
		
		
		// The first command is registered before the second is built, and the second reads the
		// scratch buffer that this one fills.
		etdBox.addNewCommand(command);
		
		Command secomdCommand = new Command();
		
		final IEngines sdmaEng2 = EtdBox.getEng(2);

		
		// Engine 2 reads scratch with logic set to false, unlike the two AguCopy reads in the
		// first command.
		final AguCopy scratchSrc = new AguCopy(scratch.getMant(), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.SDMA);
		scratchSrc.setLogic(false);
		Integer scratchGlBase = etdBox.getFlnMemOptInfoBase(scratch.getMant());
		scratchSrc.setBaseGlobalRef(scratchGlBase);
		
		final TensorDescriptor scratchForAgu = new TensorDescriptor(scratch.getMant());
		scratchForAgu.setMeminc(new ArrayList<Integer>(Arrays.asList(1)));
		// Scratch is read as one flat run of four times its element total, so a scratch of 256
		// elements gives a shape of 1024.
		scratchForAgu.setShape(new Shape(4*scratch.getMant().getShape().getTotalSize()));
		scratchSrc.SetAgu(scratchForAgu);
		scratchSrc.setEngAlloc(sdmaEng2);
		scratchSrc.setDefaultsConfig();
		secomdCommand.add(scratchSrc.setGetConfigListTakeQuarterVecParams(sdmaEng2));
		
		final Pack secindPack=new Pack(SdmaConst.PackModesEnum.QUARTER_VEC,0);// group of 8
		secomdCommand.add(secindPack.setGetConfigListParams(sdmaEng2));
	
		final Unpack secondUnPack=new Unpack(SdmaConst.PackModesEnum.QUARTER_VEC,0);// group of 8
		secomdCommand.add(secondUnPack.setGetConfigListParams(sdmaEng2));

		
		// round the number of groups of 8 up to an even count
		int roundW=(int)Math.floor((w/8));
		if(roundW%2==1)
		{
			roundW++;
		}
		
		final TensorDescriptor finalOfmapForAgu = new TensorDescriptor(ofmap.getMant());
		// The output shape is (roundW*h, 2, C) with increments (2,1,2*roundW*h): each pair fills
		// adjacent slots, consecutive pairs sit two apart, and each of the C=4 planes starts
		// 2*roundW*h further on; roundW=8 and h=4 give planes 64 apart and 256 elements in all.
		finalOfmapForAgu.setMeminc(new ArrayList<Integer>(Arrays.asList(     2,1,    2*roundW*h))  );
		finalOfmapForAgu.setShape(new Shape(roundW*h,2,C));
		final AguCopy finalOfmapSnk = new AguCopy(finalOfmapForAgu, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.SDMA);
		finalOfmapSnk.setLogic(false);
		Integer finalOfmapGlBase = etdBox.getFlnMemOptInfoBase(ofmap.getMant());
		finalOfmapSnk.setBaseGlobalRef(finalOfmapGlBase);
		finalOfmapSnk.SetAgu(finalOfmapForAgu);
		secomdCommand.add(finalOfmapSnk.setGetConfigListTakeQuarterVecParams(sdmaEng2));
		
		


		// Added last, so it comes after the command that fills scratch.
		etdBox.addNewCommand(secomdCommand);
	}
	

	
}
