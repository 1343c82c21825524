/*
 * Builds the engine command for a nonlinear activation task from the input, lookup-table and
 * output tensor descriptors and a function-name parameter. getConfiguration picks one of three
 * builders using the function name and the input mantissa bit width. One builder uses a 16-bit
 * lookup driver that reads DSPA addresses directly. Another uses an 8-bit lookup driver whose
 * input and output pass through DFM copies run by SDMA engines 1 and 0. The third is a dedicated
 * 8-bit absolute-value routine using the same DFM copies. Each builder appends one Command through
 * addNewCommand, and getConfiguration returns whatever getFinalEtdConfigList has collected.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdConfigSet;
import cfgModel.SizeConstrainEtdBox;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;

import drivers.sdspV2.sdspa.NonlinInOut16Driver;
import drivers.sdspV2.sdspa.NonlinInOut8Driver;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.NonLinActFuncTdb;
import dsp.etdmodel.boxes.SizeConstrainsTdb;

import engineTask.sdspV2.services.EtdEnginesConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV2.api.sdspa.Abs8bits;
import routine.sdspV2.sdma.AguCopy;

public class NonLinActFuncEtd extends SizeConstrainEtdBox {
    // Ctor
    public NonLinActFuncEtd(SizeConstrainsTdb tdb) { super(tdb, 1); }

    public EtdConfigSet getConfiguration() {
        EtensorDescriptor ifmap = (EtensorDescriptor) getPortData(getInPortName(0));
        EtensorDescriptor lut = (EtensorDescriptor) getPortData(NonLinActFuncTdb.lutPort);
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData(getOutPortName());
        String nonLinType = getParamData(NonLinActFuncTdb.nonLinType).getString();

        // The route depends on both the name and the width. An unknown name adds no command; with
        // assertions enabled it stops at the assert instead.
        switch(nonLinType) {
            case "Sigmoid":
            case "Tanh":
            case "Swish":
            case "HardSwish":
            case "Sqrt":
            case "Rsqrt":
            case "HardSigmoid":
            case "Gelu":
            case "Prelu":
            case "Sin":
            case "Cos":
                // Only a width of exactly 8 takes the 8-bit driver; any other width, such as 16,
                // goes to the 16-bit driver.
                if (ifmap.getMant().getBits() == 8)
                    getNlu8BitIO(ifmap, lut, ofmap);
                else
                    getNlu16BitIO(ifmap, lut, ofmap);
                break;

            // Exp ignores the input width and always uses the 16-bit driver.
            case "Exp":
                getNlu16BitIO(ifmap, lut, ofmap);
                break;

            // Abs is the only 8-bit case that skips the lookup table; at other widths it falls
            // back to the 16-bit lookup driver with the LUT.
            case "Abs":
                if (ifmap.getMant().getBits() == 8)
                    getAbs8BitIO(ifmap, ofmap);
                else
                    getNlu16BitIO(ifmap, lut, ofmap);
                break;

            default:
                assert false: "FuncName not configured correctly";
        }

        return getFinalEtdConfigList();
    }

    /**
     * Input and output are passed to the 16-bit driver as plain DSPA addresses of their mantissa
     * tensors. The LUT is addressed at four points so the driver can read it through four ports.
     */
    public void getNlu16BitIO(EtensorDescriptor ifmap, EtensorDescriptor lut, EtensorDescriptor ofmap) {
        setEtdName("NonLinActFuncTdb");
        NonlinInOut16Driver driver = new NonlinInOut16Driver();
        Command command = new Command();

        AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

        Map<String, Integer> memParams = new LinkedHashMap<>();

        memParams.put("input0", addrManagerSdspa.getAddr(ifmap.getMant()));
        memParams.put("output0", addrManagerSdspa.getAddr(ofmap.getMant()));

        int lutNofDim = lut.getMant().getShape().getDimSizes().size();

        // The LUT ports sit at element offsets 0, 5, 10 and 15 along dimension 0, with every other
        // dimension at 0. For a 2-dim LUT the offsets are [5,0], [10,0] and [15,0], so dimension 0
        // must exist.
        List<Integer> lut1Offset = Calc.getConstList(lutNofDim, 0);
        int simdIdx = 0;
        lut1Offset.set(simdIdx,5);
        List<Integer> lut2Offset = Calc.getConstList(lutNofDim, 0);
        lut2Offset.set(simdIdx,10);
        List<Integer> lut3Offset = Calc.getConstList(lutNofDim, 0);
        lut3Offset.set(simdIdx,15);

        memParams.put("lut0Port", addrManagerSdspa.getAddr(lut.getMant()));
        memParams.put("lut1Port", addrManagerSdspa.getAddr(lut.getMant(), lut1Offset));
        memParams.put("lut2Port", addrManagerSdspa.getAddr(lut.getMant(), lut2Offset));
        memParams.put("lut3Port", addrManagerSdspa.getAddr(lut.getMant(), lut3Offset));

        // Both DFM flags are fixed to false, so isDfmInput0 and isDfmOutput0 are stored as 0. They
        // must be set before getConfig reads getParamData() below, or the driver would not see
        // them.
        boolean dfmInMode = false;
        boolean dfmOutMode = false;
        setParamData("isDfmInput0", dfmInMode ? 1 : 0);
        setParamData("isDfmOutput0", dfmOutMode ? 1 : 0);

        command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));
        addNewCommand(command);
    }

    /**
     * Unlike the 16-bit path, input and output addresses here are DFM endpoints. The input is the
     * DFM source of SDMA engine 1 and the output is the DFM sink of engine 0. The driver config
     * goes first, then the two SDMA copy commands are added to the same Command. The LUT
     * addressing matches the 16-bit path.
     */
    public void getNlu8BitIO(EtensorDescriptor ifmap, EtensorDescriptor lut, EtensorDescriptor ofmap) {
        setEtdName("NonLinActFuncTdb");
        NonlinInOut8Driver driver = new NonlinInOut8Driver();
        Command command = new Command();

        AddrSpaceApi addrManagerSdspa = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

        // Find Sdma engines corresponding to the DSPA engine
        IEngines sdmaEngInput = getEng(1);
        IEngines sdmaEngOutput = getEng(0);

        Map<String, Integer> memParams = new LinkedHashMap<>();
        memParams.put("input0", getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
        memParams.put("output0", getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK));

        int lutNofDim = lut.getMant().getShape().getDimSizes().size();

        List<Integer> lut1Offset = Calc.getConstList(lutNofDim, 0);
        int simdIdx = 0;
        lut1Offset.set(simdIdx,5);
        List<Integer> lut2Offset = Calc.getConstList(lutNofDim, 0);
        lut2Offset.set(simdIdx,10);
        List<Integer> lut3Offset = Calc.getConstList(lutNofDim, 0);
        lut3Offset.set(simdIdx,15);

        memParams.put("lut0Port", addrManagerSdspa.getAddr(lut.getMant()));
        memParams.put("lut1Port", addrManagerSdspa.getAddr(lut.getMant(), lut1Offset));
        memParams.put("lut2Port", addrManagerSdspa.getAddr(lut.getMant(), lut2Offset));
        memParams.put("lut3Port", addrManagerSdspa.getAddr(lut.getMant(), lut3Offset));

        command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));

        // The SDMA commands get the descriptors after AguCopy.fixDriverPattern, while the driver
        // config above was built from the raw port data.
        TensorDescriptor ifmapMantPort = ifmap.getMant();
        TensorDescriptor ifmapMant = AguCopy.fixDriverPattern(ifmapMantPort);

        TensorDescriptor ofmapMantPort = ofmap.getMant();
        TensorDescriptor ofmapMant = AguCopy.fixDriverPattern(ofmapMantPort);


        // Set the dfm in sdma
        command.add(EtdEnginesConfig.GetDfmInCommand(this, sdmaEngInput, ifmapMant));

        // Set out dfm sdma
        command.add(EtdEnginesConfig.GetDfmOutCommand(this, sdmaEngOutput, ofmapMant));


        addNewCommand(command);
    }


    /**
     * Runs the Abs8bits routine with no LUT. Its named fields are filled with the DFM addresses,
     * the loop length and the data modes, then followed by the same SDMA input and output DFM
     * commands as the 8-bit lookup path.
     */
    public void getAbs8BitIO(EtensorDescriptor ifmap, EtensorDescriptor ofmap) {
        setEtdName("NonLinActFuncTdb");

        // Set Generic DSPA control
        Abs8bits routine = new Abs8bits();

        // Find Sdma engines corresponding to the DSPA engine
        IEngines sdmaEngInput = getEng(1);
        IEngines sdmaEngOutput = getEng(0);

        Command command = new Command();

        routine.set("INPUT_BASE",getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
        // The loop covers every element of the input mantissa tensor, for example 4x16 gives 64.
        routine.set("LOOP_SIZE", ifmap.getMant().getShape().getTotalSize());
        routine.set("OUTPUT_BASE",getDfmAddr(sdmaEngOutput, EngCapabilities.CopyType.DFM_SNK));
        routine.set("IFMAP_MODE_TYPE", ifmap.getMant().getModeType());
        routine.set("OFMAP_MODE_TYPE", ofmap.getMant().getModeType());
        // The shifts follow signedness: an unsigned input uses 15 and a signed one 16, while an
        // unsigned output uses 1 and a signed one 0.
        routine.set("VACCU_SHIFT", ifmap.getMant().getUnsigned() ? 15 : 16);
        routine.set("VQUANT_SHIFT", ofmap.getMant().getUnsigned() ? 1 : 0);

        // Store the routine configuration
        command.add(RoutineAdapter.getConfigList(routine));

        TensorDescriptor ifmapMantPort = ifmap.getMant();
        TensorDescriptor ifmapMant = AguCopy.fixDriverPattern(ifmapMantPort);

        TensorDescriptor ofmapMantPort = ofmap.getMant();
        TensorDescriptor ofmapMant = AguCopy.fixDriverPattern(ofmapMantPort);

        // Set the dfm in sdma
        command.add(EtdEnginesConfig.GetDfmInCommand(this, sdmaEngInput, ifmapMant));

        // Set out dfm sdma
        command.add(EtdEnginesConfig.GetDfmOutCommand(this, sdmaEngOutput, ofmapMant));


        addNewCommand(command);
    }
}
