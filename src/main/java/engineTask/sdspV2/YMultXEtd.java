/*
 * Configures a Y-times-X box. It passes YMultXDriver the DSPA addresses of the Y mantissa, the X
 * mantissa and the X exponent. The output address is always the DFM sink of SDMA engine 0,
 * whatever the output's bank. Before the driver configuration is built, it derives the parameters
 * outputUnsigned, reluThHigh and channelsInSimd. Two AguCopy configurations then move the DFM
 * result into a descriptor built from the output, with dims 0 and 1 swapped when the channel index
 * is 1.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import drivers.sdspV2.sdspa.YMultXDriver;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.YMultXTdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV2.sdma.AguCopy;

public class YMultXEtd extends EtdBox {
	
	public YMultXEtd(YMultXTdb YMultXTdb) {
        super(YMultXTdb);
	}
	
	/**
	  * Build a configuration for y mult x based on the input written to the object
	  *
	  * @return list of commands 
	  */
	public EtdConfigSet getConfiguration() {

        setEtdName("YMultX");
        EtensorDescriptor ifmapX = (EtensorDescriptor) getPortData(YMultXTdb.inputXPort);
        EtensorDescriptor ifmapY = (EtensorDescriptor) getPortData(YMultXTdb.inputYPort);
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData(YMultXTdb.outputPort);

        YMultXDriver driver = new YMultXDriver();
        IEngines sdmaEngOutput = getEng(0);
        AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        int ifmapXBase = addrManagerSdspa.getAddr(ifmapX.getMant());
        int ifmapXExpBase = addrManagerSdspa.getAddr(ifmapX.getExp());
        int ifmapYBase = addrManagerSdspa.getAddr(ifmapY.getMant());
        int ofmapBase = getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK);
        
        Command command = new Command();
        
        Map<String, Integer> memParams = new LinkedHashMap<>();
        memParams.put("inputY", ifmapYBase);
        memParams.put("inputX", ifmapXBase);
        memParams.put("ifmapXExpPort", ifmapXExpBase);
        memParams.put("output", ofmapBase);
        
        boolean outputUnsigned = ofmap.getMant().getUnsigned();
        setParamData("outputUnsigned", outputUnsigned ? 1 : 0);
        // An unsigned output gets the threshold 0x7fff, and a signed output gets 0.
        int reluThHigh = outputUnsigned ? 0x7fff : 0;

        setParamData("reluThHigh", reluThHigh);
        
        int chIdx = getParamData(YMultXTdb.chIdxParam).getInt();
	    int simdIdx = getParamData(YMultXTdb.simdIdxParam).getInt();
	    // channelsInSimd is 1 only when the channel dimension is also the SIMD dimension.
	    if (chIdx == simdIdx) {
            setParamData("channelsInSimd", 1);
        } 
        else {
            setParamData("channelsInSimd", 0);
        }

        command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
        
        // The permutation is applied to this new descriptor built from ofmap, and both SDMA
        // configurations below use it.
        EtensorDescriptor ofmapFlip = new EtensorDescriptor(ofmap);
        // When chIdx is 1, the order (1, 0) swaps dims 0 and 1 before the sink-side AGU is set up.
        if(chIdx == 1) {
            ofmapFlip.permute(new ArrayList<>(Arrays.asList(1, 0)));
        }
        Integer ofmapOptBase = (Integer) getFlnMemOptInfoBase(ofmapFlip.getMant());
        AguCopy dfmOfmap = new AguCopy(ofmapFlip.getMant(), SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
        dfmOfmap.setBaseGlobalRef(ofmapOptBase);
        dfmOfmap.SetAgu(ofmapFlip.getMant());
        command.add(dfmOfmap.setGetConfigListParamsAndDefaults(sdmaEngOutput));

        // The source AGU reads as many DFM entries as the permuted output's total size from the
        // same sink address the driver writes to.
        Tuple2<Integer,Integer> resDfmBase0 = getDfmAddrHigLow(getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK));
        AguCopy ifmapSnk0 = new AguCopy(resDfmBase0.first, resDfmBase0.second, ofmapFlip.getMant().getShape().getTotalSize(), SdmaModuls.AGU_SRC);
        command.add(ifmapSnk0.setGetConfigListParamsDfm(sdmaEngOutput));

        addNewCommand(command);

        return getFinalEtdConfigList();
    }
}
