package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.etdmodel.boxes.Vquant2to1Tdb;

import java.util.ArrayList;
import java.util.List;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.Vquant_2Vec_to_1Vec;
import routine.sdspV1.sdma.AguCopy;

/**
 * Vquant2to1Tdb
 */
public class Vquant2to1Etd extends EtdBox {

    public Vquant2to1Etd(Vquant2to1Tdb tdb) {
        super(tdb);
    }

    @Override
    public EtdConfigSet getConfiguration() {
        calcVquant2to1Configuration();
        return getFinalEtdConfigList();
    }

    private void calcVquant2to1Configuration(){
        // Get the ports data in terms of EtensorDescriptor
        EtensorDescriptor ifmap = (EtensorDescriptor) getPortData(Vquant2to1Tdb.inPort);
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData(Vquant2to1Tdb.outPort);
        int deltaExp = getParamData("deltaExp").getInt();
        int reluThHigh = getParamData(Vquant2to1Tdb.reluThHighName).getInt();
        int ifmapNofDim = ifmap.getMant().getShape().getDimSizes().size();
        assert ifmapNofDim == ofmap.getMant().getShape().getDimSizes().size() : "ifmap and ofmap must have the same number of dimensions";

        // Find the dimension that shrinks between the input and output ports
        int simdIdx = -1;
        for(int i = 0; i < ifmapNofDim; i++){
            // Integer ratio of input to output size; the dim whose ratio is 2 becomes simdIdx. If
            // no dim matches, simdIdx stays -1 and ifmap1Offset.set below throws.
            int ratio = ifmap.getMant().getShape().getDimSizes(i) / ofmap.getMant().getShape().getDimSizes(i);
            if (ratio == 2){
                // Java asserts run only with -ea. Without them, the last halving dim is the one
                // kept.
                assert simdIdx == -1 : "ifmap and ofmap have more than 1 dim that shrinks";
                simdIdx = i;
                // no break for making assert on all other dims
            }
        }

        AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

        // config etd
        setEtdName("Vquant2to1Tdb");

        // setting Vquant 2-to-1 routine configuration values
        Vquant_2Vec_to_1Vec routine = new Vquant_2Vec_to_1Vec();

        IEngines sdmaEng = getEng(0);
        Command command = new Command();

        // set the routine parameters
        List<Integer> ifmap1Offset = Calc.getConstList(ifmapNofDim, 0);
        // IFMAP1 starts one element further along the simd dim. With the doubled increment below,
        // the two pointers read alternate elements: for a simd dim of 8, IFMAP0 reads 0,2,4,6 and
        // IFMAP1 reads 1,3,5,7.
        ifmap1Offset.set(simdIdx, 1);
        routine.set("IFMAP0_PTR", addrManager.getAddr(ifmap.getMant()));
        routine.set("IFMAP1_PTR", addrManager.getAddr(ifmap.getMant(), ifmap1Offset));
        // Copied so that doubling the increment does not change the descriptor's own list.
        List<Integer> memInc = new ArrayList<>(ifmap.getMant().getMeminc());
        memInc.set(simdIdx, memInc.get(simdIdx) * 2); // double the mem increment of the dim being merged (simd) since it is twice smaller than ifmap0
        routine.set("IFMAP_INC_D1", memInc.get(0));
        // At most three dims are configured, and any missing ones get 0.
        routine.set("IFMAP_INC_D2", ifmapNofDim > 1 ? memInc.get(1) : 0);
        routine.set("IFMAP_INC_D3", ifmapNofDim > 2 ? memInc.get(2) : 0);
        // Uses the possibly doubled increment. For example, a dim size of 16 with increment 2
        // gives 8 repeats.
        routine.set("IFMAP_RPT_D1", ifmap.getMant().getDimSize(0) / memInc.get(0));
        routine.set("IFMAP_RPT_D2", ifmapNofDim > 1? ifmap.getMant().getDimSize(1) : 0);
        routine.set("S2V_MODE_TYPE", ofmap.getMant().getBits() == 8 ? 0 : 1);
        // (1<<15) - 1 is 32767 for both counts.
        routine.set("INPUT1_NUM_OF_EN", (1<<15) - 1);
        routine.set("INPUT1_NUM_OF_DIS", (1<<15) - 1);
        // The cast applies before the halving, so an input of 64 values gives 32.
        routine.set("INPUT1_PREDICAT_VAL", (int)ifmap.getMant().getShape().getTotalSize() / 2);
        routine.set("LOOP_SIZE_PTR", (int)ifmap.getMant().getShape().getTotalSize()/2);
        routine.set("OFMAP_PTR", getDfmAddr(sdmaEng, EngCapabilities.CopyType.DFM_SNK));
        // Only 16-bit, 8-bit signed and 8-bit unsigned outputs set VMANIPU_MODE_PTR; any other
        // width leaves it unset.
        if (ofmap.getMant().getBits() == 16)
            routine.set("VMANIPU_MODE_PTR", 1); // 16bit output -> 0 for 8bit and 1 for 16bit
        if (ofmap.getMant().getBits() == 8 && !ofmap.getMant().getUnsigned())
            routine.set("VMANIPU_MODE_PTR", 0);
        if (ofmap.getMant().getBits() == 8 && ofmap.getMant().getUnsigned()){
            // 8bit unsigned is achieved by clipping the output to 8 bits signed and then converting to unsigned using vmanip
            // The value -128 in the vmanip mode then becomes 128
            // When 2*(-128) = 0x100 is clipped to 8 bits it becomes 0 because the first bit (0x100) is omitted
            // This is not the expected result because with unsigned we expect the value 2*(255) = 0xfe to become 0xff and not 0x00
            routine.set("VMANIPU_MODE_PTR", 3); // Mode type 3 for DSPA encoding
            deltaExp += 1; // clipping the output of asymmetric quantization requires adding 1 to delta_exp in order to fit signed 16 bit to 8 bit (not adding this 1 will cause low 4 bits of 0xff to be 0xf0 instead of 0xff)
        }
        // deltaExp must already include the unsigned +1 here. The signed shift is split into two
        // non-negative fields: -3 gives POS 0 and NEG 3, while 2 gives POS 2 and NEG 0.
        routine.set("VQUANT_SHIFT_DELTA_ML_POS", Math.max(0, deltaExp));
        routine.set("VQUANT_SHIFT_DELTA_ML_NEG", Math.max(0, -deltaExp));
        int reluMode = ifmap.getMant().getModeType();
        routine.set("RELU_MODE_TYPE", reluMode);
        routine.set("RELU_THR", getReluThHigh(reluThHigh, ofmap.getMant().getUnsigned()));

        command.add(RoutineAdapter.getConfigList(routine));

        //----- SDMA
        // AGU copy, dfm --> ddr
        Integer ofmapGlBase = getFlnMemOptInfoBase(ofmap.getMant());
        AguCopy dfmCpOfmap = new AguCopy(ofmap.getMant(), SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
        dfmCpOfmap.setBaseGlobalRef(ofmapGlBase);
        dfmCpOfmap.SetAgu(ofmap.getMant());
        command.add(dfmCpOfmap.setGetConfigListParamsAndDefaults(sdmaEng));

        addNewCommand(command);
    }

    /**
     * A threshold of 0 becomes 32767 for unsigned output and stays 0 for signed output. Any other
     * value passes through unchanged.
     */
    private int getReluThHigh(int reluThHigh, boolean unsigned) {
        if (reluThHigh == 0)
            return unsigned ? (1<<15) - 1 : 0;
        else
            return reluThHigh;
    }
}
