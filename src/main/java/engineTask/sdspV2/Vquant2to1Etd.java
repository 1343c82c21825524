/*
 * Configures a box whose input has one dimension twice the size of the output's. It finds that
 * dimension by comparing sizes. It gives Vquant2to1Driver two input pointers, in0 at the start and
 * in1 one element further along that dimension, and doubles that dimension's increment so the two
 * pointers step over adjacent pairs. The ReLU threshold and exponent delta are stored as
 * parameters before the driver configuration is built. When the output is in L2, the driver writes
 * to the DFM sink of engine 0, and two AguCopy configurations move the result into the output
 * tensor.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import drivers.sdspV2.sdspa.Vquant2to1Driver;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.Vquant2to1Tdb;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV2.sdma.AguCopy;

public class Vquant2to1Etd extends EtdBox {
    
    public Vquant2to1Etd(Vquant2to1Tdb Vquant2to1Tdb) {
        super(Vquant2to1Tdb);
    }

    @Override
    public EtdConfigSet getConfiguration() {
        // Adds the command before the config list is collected.
        calcVquant2to1Configuration();
        return getFinalEtdConfigList();
    }

    private void calcVquant2to1Configuration() {
        EtensorDescriptor ifmap = (EtensorDescriptor) getPortData(Vquant2to1Tdb.inPort);
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData(Vquant2to1Tdb.outPort);
        int deltaExp = getParamData("deltaExp").getInt();
        int reluThHigh = getParamData(Vquant2to1Tdb.reluThHighName).getInt();

        int ifmapNofDim = ifmap.getMant().getShape().getDimSizes().size();
        assert ifmapNofDim == ofmap.getMant().getShape().getDimSizes().size() : "ifmap and ofmap must have the same number of dimensions";
        // the dimension that halves from ifmap to ofmap
        int simdIdx = -1;
        // The ratio uses integer division, so sizes 32 and 33 against 16 both count as halving,
        // while equal sizes give 1. A zero output dim throws ArithmeticException. If no dim
        // matches, simdIdx stays -1, and the set on the offset list then throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < ifmapNofDim; i++) {
            int ratio  = (ifmap.getMant().getShape().getDimSizes(i)/ofmap.getMant().getShape().getDimSizes(i));
            if (ratio == 2) {
                assert (simdIdx == -1) : "ifmap and ofmap have more than 1 dim that shrinks";
                simdIdx = i;
            }
        }
        AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        

        setEtdName("Vquant2to1Tdb");
        IEngines sdmaEng = getEng(0);
        
        Command command = new Command();
        // The offset list is all zeros except 1 at the halving dimension, which places in1 one
        // element after in0.
        List<Integer> ifmap1Offset = Calc.getConstList(ifmapNofDim, 0);
        ifmap1Offset.set(simdIdx,1);
        Vquant2to1Driver driver = new Vquant2to1Driver();
        Map<String, Integer> memParams = new LinkedHashMap<>();
        memParams.put("in0", addrManager.getAddr(ifmap.getMant()));
        memParams.put("in1", addrManager.getAddr(ifmap.getMant(), ifmap1Offset));
        memParams.put("out", ofmap.getMant().getMemBankName().equals(MemBankNames.L2) ? getDfmAddr(sdmaEng, EngCapabilities.CopyType.DFM_SNK).intValue() : addrManager.getAddr(ofmap.getMant()));
        // The flag is 1 for L2 (DFM) output and 0 for any other bank.
        memParams.put("isOfmapDfm", ofmap.getMant().getMemBankName().equals(MemBankNames.L2) ? 1 : 0);

        List<Integer> memInc = ifmap.getMant().getMeminc();
        // For example, an increment of 4 along the halving dimension becomes 8, so each pointer
        // skips the element the other one reads.
        memInc.set(simdIdx, memInc.get(simdIdx)*2);

        // A threshold of 0 is replaced by getReluThHigh depending on whether the output is signed.
        setParamData("reluTh", getReluThHigh(reluThHigh, ofmap.getMant().getUnsigned()));
        setParamData("deltaExp", deltaExp);

        command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
        
        // output in L2 - copy it out through the DFM
        if (ofmap.getMant().getMemBankName().equals(MemBankNames.L2)) {
            Integer ofmapGlBase = (Integer) getFlnMemOptInfoBase(ofmap.getMant());
            AguCopy dfmCpOfmap = new AguCopy(ofmap.getMant(), SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
            dfmCpOfmap.setBaseGlobalRef(ofmapGlBase);
            dfmCpOfmap.SetAgu(ofmap.getMant());
            command.add(dfmCpOfmap.setGetConfigListParamsAndDefaults(sdmaEng));  
            
            Tuple2<Integer,Integer> resDfmBase0 = getDfmAddrHigLow(getDfmAddr(sdmaEng, EngCapabilities.CopyType.DFM_SNK));
            AguCopy ifmapSnk0 = new AguCopy(resDfmBase0.first, resDfmBase0.second, ofmap.getMant().getShape().getTotalSize(), SdmaModuls.AGU_SRC);
            command.add(ifmapSnk0.setGetConfigListParamsDfm(sdmaEng));
        }
        addNewCommand(command);
    }

    /**
     * A non-zero threshold is returned unchanged. Zero becomes 0x7fff for unsigned output and
     * stays 0 for signed output.
     */
    private int getReluThHigh(int reluThHigh, boolean unsigned) {
        if (reluThHigh==0){
            return unsigned ? 0x7fff : 0;
          }else {
            return reluThHigh;
          }
    }
}
