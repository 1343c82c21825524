/*
 * Configures max pooling in a single command. The MaxPooling routine gets loop counts and
 * kernel-dependent enable cycles. The input is copied into DFM through an AGU pattern that walks
 * each kernel window at the stride, with padding added by a CopyZp on the same engine. The DFM
 * output is then written back through engine 1.
 */
package engineTask.sdspV2;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.MaxPoolingTdb;

import engineTask.sdspV2.services.EtdEnginesConfig;

import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV2.api.sdspa.MaxPooling;
import routine.sdspV2.sdma.AguCopy;
import routine.sdspV2.sdma.CopyZp;

public class MaxPoolingEtd extends EtdBox {

	public MaxPoolingEtd(MaxPoolingTdb maxPoolingTdb) {
		super(maxPoolingTdb);
	}

	@Override
	public EtdConfigSet getConfiguration() {
		calcMaxPoolingConfiguration();
		return getFinalEtdConfigList();
	}
	
	private void calcMaxPoolingConfiguration() {
		TensorDescriptor ifmapMant = ((EtensorDescriptor) getPortData(MaxPoolingTdb.inPort)).getMant();
		TensorDescriptor ofmapMant = ((EtensorDescriptor) getPortData(MaxPoolingTdb.outPort)).getMant();
		
		int kernelH = this.getParamData("kernelH").getInt();
		int kernelW = this.getParamData("kernelW").getInt();
		int strideH = this.getParamData("strideH").getInt();
		int strideW = this.getParamData("strideW").getInt();
		int padTop = this.getParamData("zpHTop").getInt();
		int padBot = this.getParamData("zpHLow").getInt();
		int padLeft = this.getParamData("zpWLeft").getInt();
		int padRight = this.getParamData("zpWRight").getInt();
		
		setEtdName("MaxPooling");
		
		IEngines sdmaEngInput = getEng(0);
		IEngines sdmaEngOutput = getEng(1);
		Command command = new Command();
		
		int kHkW = kernelH*kernelW;
		// Every output element reads kernelH*kernelW inputs; a 2x2 kernel over 100 outputs gives
		// loopSize 400.
		int loopSize = ofmapMant.getShape().getTotalSize() * kHkW;
		
		MaxPooling routine = new MaxPooling();
		// The loop size is split into its low 15 bits and the next 16 bits: 40000 gives LOW 7232
		// and HIGH 1.
		routine.set("LOOP_SIZE_LOW", loopSize & 0x00007FFF);
		routine.set("LOOP_SIZE_HIGH", (loopSize & 0x7FFF8000) >> 15);  
		routine.set("IN_BASE", getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
		routine.set("OUT_BASE", getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK));
		routine.set("VARU_SIL_BLOCK_MODE", kHkW);
		routine.set("VARU_MODE_TYPE", ifmapMant.getModeType());
		routine.set("OFMAP_SIZE", ofmapMant.getShape().getTotalSize());
		// With a 1x1 kernel, the first cycle is not disabled and the enable stays on for 65535
		// cycles with none disabled. A 3x3 kernel instead gives one enabled cycle followed by 8
		// disabled ones.
		routine.set("SCMU_DISABLED_FIRST", kHkW==1?0:1);
		routine.set("NUM_OF_EN_CYC", kHkW==1?65535:1);
		routine.set("NUM_OF_DIS_CYC", kHkW-1);
		command.add(RoutineAdapter.getConfigList(routine));
		
		//###################################### input to dfm
		Map<String, AguCopy> cpIn = EtdEnginesConfig.GetDfmIn(this, sdmaEngInput, ifmapMant);
		AguCopy inDfmCp0 = cpIn.get("AGU_SRC_2_DFM_SRC");
		AguCopy inDfmCp1 = cpIn.get("DFM_SRC_2_AGU_SNK");
		inDfmCp0.setLogic(true); 
		// Pattern dimensions 0 and 1 step by 1 across the kernel rows and columns, and dimensions
		// 2 and 3 step by the strides across the output height and width, so the input is read
		// window by window.
		inDfmCp0.setAguPatternDimIdx(0, 1, kernelH, 0);
		inDfmCp0.setAguPatternDimIdx(0, 1, kernelW, 1);
		inDfmCp0.setAguPatternDimIdx(0, strideH, ofmapMant.getDimSize(0), 2);
		inDfmCp0.setAguPatternDimIdx(0, strideW, ofmapMant.getDimSize(1), 3);
		// The total repeat count is refreshed after the pattern changes, because inDfmCp1 below
		// copies it.
		inDfmCp0.updateTotalRpt();
		
		// Signed inputs pad with 0x80808080, and unsigned ones pad with 0.
		int padVal = ifmapMant.getUnsigned() ? 0 : 0x80808080;
		int channelDimension = 2;
		// The channel dimension is merged before padding, and padding is given for height and
		// width only, as top/left and bottom/right pairs.
		TensorDescriptor ifmapUnited = ifmapMant.uniteDim(channelDimension);
		int[] permuteList = new int[] {0, 1, 0, 1};
		CopyZp copyZp = new CopyZp(ifmapUnited, Shape.of(new int[] {padTop, padLeft}), Shape.of(new int[] {padBot, padRight}), padVal, true);
		copyZp.setEngAlloc(sdmaEngInput);
		copyZp.setPermutlist(permuteList);
		copyZp.setConfigListParamsSumAgu();
		
		ConfigList dfmSrcCfgList = inDfmCp0.setGetConfigListParamsAndDefaults(sdmaEngInput);
		// The padding configuration is appended to the same list as the DFM source copy on the
		// input engine.
		dfmSrcCfgList.add(copyZp.getConfigList(sdmaEngInput));
		command.add(dfmSrcCfgList);
		
		// The DFM-to-AGU copy repeats once per element the source pattern produces, using a step
		// of 0.
		inDfmCp1.setAguPatternDimIdx(0,0,inDfmCp0.getTotalRpt(),0);
		inDfmCp1.updateTotalRpt();
		command.add(inDfmCp1.setGetConfigListParamsDfm(sdmaEngInput));
		
		//###################################### output from dfm
		command.add(EtdEnginesConfig.GetDfmOutCommand(this, sdmaEngOutput, ofmapMant));
		
		addNewCommand(command);
	}
}
