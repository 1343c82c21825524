/*
 * Configures the LNMu routine, which multiplies the input by 1/C and accumulates it in blocks of
 * C, where C is the size of input dimension 1. Results go to two directly addressed output words.
 * The input is reordered as dimensions (1, 0, 2) and streamed in through engine 0.
 * getConfiguration reads the two ports and calls getMuIO. getMuIO derives the fixed-point
 * multiplier and the accumulator shift, builds one command holding the routine and the source
 * copy, and registers it.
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
import dsp.etdmodel.boxes.MuTdb;

import java.util.Arrays;
import java.util.List;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.LNMu;
import routine.sdspV1.sdma.AguCopy;

public class LNMuEtd extends SizeConstrainEtdBox {

    public LNMuEtd(MuTdb a) {
        super(a);
        setInputsAndOutpusNames(1);
    }

    @Override
    protected void setInputsAndOutpusNames(int nofInputs) {
        inPortNames = List.of("input");
        outPortNames = List.of("output");
    }

    public EtdConfigSet getConfiguration() {
    	EtensorDescriptor ifmapPort = (EtensorDescriptor)getPortData(MuTdb.inputPort);
        EtensorDescriptor ofmap     = (EtensorDescriptor)getPortData(MuTdb.outputPort);
        getMuIO(ifmapPort, ofmap); 
        return getFinalEtdConfigList();
    }

    public void getMuIO(EtensorDescriptor ifmapPort, EtensorDescriptor ofmap) {
        setEtdName("LNMuTdb");
        LNMu routine1 = new LNMu();
        AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA); 
        IEngines sdmaEngInput = getEng(0);

        Command command = new Command();
        TensorDescriptor ifmapMantPort = ifmapPort.getMant();
        // C is both the accumulation block and a divisor, and loop_size / C below fails for C = 0.
        int C = ifmapMantPort.getDimSize(1);
        int loop_size = ifmapMantPort.getShape().getTotalSize();

        TensorDescriptor ifmapMant = ifmapMantPort.permute(Arrays.asList(1, 0, 2));

        double mul_value  = 1.0/C;

        // Splits 1/C into a power-of-two scale and a 16-bit signed mantissa. For C = 3:
        // ceil(log2(1/3)) = -1, the scale is 0.5 and the mantissa is round(0.667 * 32768) = 21845.
        // For C = 4 the scale is 0.25, and the mantissa 32768 is clamped to 32767.
        int mul_exp = (int) Math.ceil(Calc.log2(mul_value));
        int mul_mant = float2fxp(mul_value, Math.pow(2, mul_exp), 16, false);
        int mul_L_mt = 7;
        int mul_R_mt = 8;
        // The mode types depend only on whether the permuted input is unsigned.
        if (ifmapMant.getUnsigned()) {
            mul_L_mt = 9;
            mul_R_mt = 10;
        }

        // deltaExp is 0 when 1/C is a power of two and -1 otherwise. With log2SilBlock = ceil(log2
        // C), C = 3 gives shift 16 - (2 - 1) = 15, and C = 4 gives 16 - (2 + 0) = 14.
        int deltaExp = -(int) (Math.ceil(Calc.log2(mul_value)) - Math.floor(Calc.log2(mul_value)));
        int log2SilBlock = (int) Math.ceil(Calc.log2(C));
        int shiftFU = 16 - (log2SilBlock + deltaExp);

        int scmu_dis_first_mode = 1;
        int scmu_num_of_en = 1;
        int scmu_num_of_dis = C - 1;
        // For C = 1 the first-disable mode is off and the enable count is 65535 with 0 disables.
        // Otherwise one enable is followed by C - 1 disables.
        if (C == 1) {
            scmu_dis_first_mode = 0;
            scmu_num_of_en = 65535;
        }

        routine1.set("IFMAP_BASE", getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
        // L is written one address above the output base, and R is written at the base.
        routine1.set("OFMAP_L_BASE", addrManager.getAddr(ofmap.getMant()) + 1);
        routine1.set("OFMAP_R_BASE", addrManager.getAddr(ofmap.getMant()));
        routine1.set("MUL_VALUE", mul_mant);
        // Splits the loop size into 15-bit halves: bits 15 to 30 go to H and bits 0 to 14 go to L.
        // For example, 40000 gives H = 1 and L = 7232.
        routine1.set("LOOP_SIZE_H", (loop_size & 0x7fff8000) >> 15);
        routine1.set("LOOP_SIZE_L", loop_size & 0x7fff);

        routine1.set("VMUL_L_MODE_TYPE", mul_L_mt);
        routine1.set("VMUL_R_MODE_TYPE", mul_R_mt);

        routine1.set("VACCU_SIL_BLOCK", C);
        routine1.set("VACCU_SHIFT", shiftFU);

        routine1.set("SCMU_DIS_FIRST_MODE", scmu_dis_first_mode);
        routine1.set("SCMU_NUM_OF_EN", scmu_num_of_en);
        routine1.set("SCMU_NUM_OF_DIS", scmu_num_of_dis);

        // Integer division gives one output per block of C input elements.
        routine1.set("OFMAP_SIZE", loop_size / C);

        command.add(RoutineAdapter.getConfigList(routine1));

        // Add the SDMA copy
        AguCopy dfmCpIfmap = new AguCopy(ifmapMant, SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
        dfmCpIfmap.SetAgu(ifmapMant);
        dfmCpIfmap.setBaseGlobalRef(getFlnMemOptInfoBase(ifmapMant));
        command.add(dfmCpIfmap.setGetConfigListParamsAndDefaults(sdmaEngInput));

        addNewCommand(command);
    }

    /**
     * Scales value / ml to nofBits-bit fixed point, rounds to the nearest integer and clamps.
     * Signed results use scale 2^(nofBits-1) and range [-2^(nofBits-1), 2^(nofBits-1) - 1].
     * Unsigned results use scale 2^nofBits and range [0, 2^nofBits - 1].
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
