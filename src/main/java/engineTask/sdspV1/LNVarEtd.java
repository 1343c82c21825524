/*
 * Configures the LNVar routine from an input tensor and a mu tensor, accumulating in blocks of C,
 * where C is the size of input dimension 1. The input, reordered as dimensions (1, 0, 2), is
 * streamed in twice through engines 0 and 1. mu and the four output words are addressed directly.
 * getConfiguration reads the three ports and calls getMuIO. getMuIO derives an 8-bit unsigned
 * multiplier for sqrt(1/C) and the accumulator shift, then registers one command holding the
 * routine and both copies.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdConfigSet;
import cfgModel.SizeConstrainEtdBox;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.VarTdb;

import java.util.Arrays;
import java.util.List;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.LNVar;
import routine.sdspV1.sdma.AguCopy;

public class LNVarEtd extends SizeConstrainEtdBox {

    public LNVarEtd(VarTdb a) {
        super(a);
        setInputsAndOutpusNames(1);
    }

    @Override
    protected void setInputsAndOutpusNames(int nofInputs) {
        // The port names are fixed as input and mu whatever nofInputs is passed.
        inPortNames = Arrays.asList("input", "mu");
        outPortNames = List.of("output");
    }

    public EtdConfigSet getConfiguration() {
        EtensorDescriptor ifmapPort = (EtensorDescriptor) getPortData(VarTdb.ifmapPort);
        EtensorDescriptor muPort = (EtensorDescriptor) getPortData(VarTdb.muInputPort);
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData(VarTdb.outputPort);
        getMuIO(ifmapPort, muPort, ofmap); 
        return getFinalEtdConfigList();
    }

    public void getMuIO(EtensorDescriptor ifmapPort, EtensorDescriptor mu, EtensorDescriptor ofmap) {
        setEtdName("LNVarTdb");
        LNVar routine1 = new LNVar();
        AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA); 
        IEngines sdmaEngInput = getEng(0);
        // A second source engine streams the same input, so the routine reads it at both
        // IFMAP_BASE and IFMAP_COPY_BASE.
        IEngines sdmaEngInput_copy = getEng(1);
        Command command = new Command();

        TensorDescriptor ifmapMantPort = ifmapPort.getMant();
        int C = ifmapMantPort.getDimSize(1);
        boolean ifmap_isUnsigned = ifmapMantPort.getUnsigned();
        
        int loop_size = ifmapMantPort.getShape().getTotalSize();
        // The shift is 16 for signed input and 15 for unsigned input.
        int ifmap_promote_shift = 16 - (ifmap_isUnsigned ? 1 : 0);
        TensorDescriptor ifmapMant = ifmapMantPort.permute(Arrays.asList(1, 0, 2));

        double mul_value  = Math.sqrt(1.0/C);

        int mul_exp = (int) Math.ceil(Calc.log2(mul_value));
        // Encodes sqrt(1/C) as an unsigned 8-bit mantissa over a power-of-two scale. C = 3 gives
        // sqrt ≈ 0.577, ceil(log2) = 0, scale 1 and mantissa round(0.577 * 256) = 148. C = 4 gives
        // scale 0.5, and the mantissa 256 is clamped to 255.
        int mul_mant = float2fxp(mul_value, Math.pow(2, mul_exp), 8, true);
        
        // Compares twice the scale exponent with floor(log2(1/C)). C = 3 gives -(0 - (-2)) = -2
        // and shift 16 - (2 - 2) = 16. C = 4 gives -(-2 - (-2)) = 0 and shift 14.
        int deltaExp = -(int) (2 * Math.ceil(Calc.log2(mul_value)) - Math.floor(Calc.log2(1.0/C)));
        int log2SilBlock = (int) Math.ceil(Calc.log2(C));
        int shiftFU = 16 - (log2SilBlock + deltaExp);

        int scmu_dis_first_mode = 1;
        int scmu_num_of_en = 1;
        int scmu_num_of_dis = C - 1;
        // For C = 1 the first-disable mode is off with 65535 enables. Otherwise one enable is
        // followed by C - 1 disables.
        if (C == 1) {
            scmu_dis_first_mode = 0;
            scmu_num_of_en = 65535;
        }

        routine1.set("IFMAP_BASE", getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
        routine1.set("IFMAP_COPY_BASE", getDfmAddr(sdmaEngInput_copy, EngCapabilities.CopyType.DFM_SRC));
        

        routine1.set("MU_BASE", addrManager.getAddr(mu.getMant()));
        routine1.set("IFMAP_MT", ifmapMant.getModeType());
        routine1.set("IFMAP_PROMOTE_SHIFT", ifmap_promote_shift);
        routine1.set("MUL_VALUE", mul_mant);
        // Bits 15 to 30 of the loop size go to H and bits 0 to 14 go to L.
        routine1.set("LOOP_SIZE_H", (loop_size & 0x7fff8000) >> 15);
        routine1.set("LOOP_SIZE_L", loop_size & 0x7fff);

        routine1.set("VACCU_SIL_BLOCK", C);
        routine1.set("VACCU_SHIFT", shiftFU);
        routine1.set("MU_DIS", C - 1);
        // The four output words take consecutive addresses from the output base: RR at +0, RL at
        // +1, LR at +2 and LL at +3.
        routine1.set("OFMAP_LL_BASE", addrManager.getAddr(ofmap.getMant()) + 3);
        routine1.set("OFMAP_LR_BASE", addrManager.getAddr(ofmap.getMant()) + 2);
        routine1.set("OFMAP_RL_BASE", addrManager.getAddr(ofmap.getMant()) + 1);
        routine1.set("OFMAP_RR_BASE", addrManager.getAddr(ofmap.getMant()));
        routine1.set("SCMU_DIS_FIRST_MODE", scmu_dis_first_mode);
        routine1.set("SCMU_NUM_OF_EN", scmu_num_of_en);
        routine1.set("SCMU_NUM_OF_DIS", scmu_num_of_dis);
        routine1.set("OFMAP_SIZE", loop_size / C);

        
        command.add(RoutineAdapter.getConfigList(routine1));

        // Add the SDMA copy
        AguCopy dfmCpIfmap = new AguCopy(ifmapMant, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
        dfmCpIfmap.SetAgu(ifmapMant);
        dfmCpIfmap.setBaseGlobalRef(getFlnMemOptInfoBase(ifmapMant));
        // The same copy object builds a configuration list for each source engine, so both engines
        // stream identical data.
        command.add(dfmCpIfmap.setGetConfigListParamsAndDefaults(sdmaEngInput));
        command.add(dfmCpIfmap.setGetConfigListParamsAndDefaults(sdmaEngInput_copy));

        addNewCommand(command);

    }

    /**
     * Same conversion as in LNMuEtd, but called here with 8 unsigned bits, so results fall in [0,
     * 255].
     */
    private static int float2fxp(double value, double ml, int nofBits, boolean unsigned) {
        long twoPowerN = unsigned ? (long) Math.pow(2.0, nofBits) : (long) Math.pow(2.0, nofBits-1);
        long minVal    = unsigned ? 0 : -twoPowerN;
        long maxVal    = twoPowerN - 1;
        long fraction = Math.round((value / ml * twoPowerN));       
        long intVal = Math.max(Math.min(fraction, maxVal), minVal);
        return (int) intVal;
    }


}
