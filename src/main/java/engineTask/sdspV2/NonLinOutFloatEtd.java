/*
 * Configures a task that runs OneDivSqrt2PathDriver over an input whose one dimension is twice the
 * output's. It reads the input through two addresses one element apart along that dimension, with
 * the stride doubled. It writes both the output mantissa and exponent, and reads the LUT at two
 * offsets along the same dimension. Parameters come from the task's input exponent and epsilon,
 * and one Command is emitted.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;

import drivers.sdspV2.sdspa.OneDivSqrt2PathDriver;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.etdmodel.boxes.NonLinOutFloatTdb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import routine.acml.RoutineAdapter;

public class NonLinOutFloatEtd extends EtdBox {
    public NonLinOutFloatEtd(NonLinOutFloatTdb tdb) {
        super(tdb);
    }

    public EtdConfigSet getConfiguration() {
        EtensorDescriptor ifmap = (EtensorDescriptor) getPortData(NonLinOutFloatTdb.inputPort);
        EtensorDescriptor lut = (EtensorDescriptor) getPortData(NonLinOutFloatTdb.lutPort);
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData(NonLinOutFloatTdb.outputPort);

        setEtdName("NonLinOutFloatTdb");

        OneDivSqrt2PathDriver driver = new OneDivSqrt2PathDriver();
        Command command = new Command();

        Map<String, Integer> memParams = new LinkedHashMap<>();

        int ifmapNofDim = ifmap.getMant().getShape().getDimSizes().size();
        assert ifmapNofDim == ofmap.getMant().getShape().getDimSizes().size(): "ifmap and ofmap must have the same number of dimensions";
        int simdIdx = -1;
        // Searches for the single dimension where ifmap is twice ofmap by integer division. For
        // example, ifmap [64,8] and ofmap [32,8] give ratio 2 at index 0, so simdIdx is 0. If no
        // dimension halves, simdIdx stays -1 and the set on memInc, an ArrayList, throws
        // IndexOutOfBoundsException.
        for (int i=0; i < ifmapNofDim; i++) {
            int ratio = ifmap.getMant().getShape().getDimSizes(i)/ ofmap.getMant().getShape().getDimSizes(i);
            if (ratio == 2) {
                assert  simdIdx == -1:"ifmap and ofmap have more than 1 dim that shrinks";
                simdIdx = i;
            }
        }
        AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);

        // The second input address starts one element further along simdIdx. Together with the
        // doubled stride below, input0 and input1 walk alternate elements, for example 0,2,4 and
        // 1,3,5.
        List<Integer> ifmap1Offset = Calc.getConstList(ifmapNofDim, 0);
        ifmap1Offset.set(simdIdx,1);
        List<Integer> memInc =  new ArrayList<>(ifmap.getMant().getMeminc());
        memInc.set(simdIdx,memInc.get(simdIdx)*2);
        memParams.put("input0", addrManager.getAddr(ifmap.getMant()));
        memParams.put("input1", addrManager.getAddr(ifmap.getMant(),ifmap1Offset));
        // Only the dimension-0 increment is passed to the driver, for example a meminc of 1
        // doubled to 2 when simdIdx is 0.
        setParamData("ifmapInc", memInc.get(0));
        memParams.put("output", addrManager.getAddr(ofmap.getMant()));
        memParams.put("outputExp", addrManager.getAddr(ofmap.getExp()));

        int lutNofDim = lut.getMant().getShape().getDimSizes().size();
        List<Integer> lut1Offset = Calc.getConstList(lutNofDim, 0);
        lut1Offset.set(simdIdx,5);  //lut replicates every 5 values in mem
        List<Integer> lut2Offset = Calc.getConstList(lutNofDim, 0);
        lut2Offset.set(simdIdx,10);
        List<Integer> lut3Offset = Calc.getConstList(lutNofDim, 0);
        lut3Offset.set(simdIdx,15);
        // The driver's lut0 and lut1 are taken at offsets 10 and 15 along simdIdx, not at the LUT
        // base.
        memParams.put("lut0", addrManager.getAddr(lut.getMant(),lut2Offset)); // lut0 CAd
        memParams.put("lut1", addrManager.getAddr(lut.getMant(),lut3Offset)); // lut1 CAd

        setParamData("inExp", getParamData(NonLinOutFloatTdb.inputExpParam).getInt());
        setParamData("epsilonMant", getParamData(NonLinOutFloatTdb.epsilonParam).getInt());
        // Each iteration consumes one element from each of the two input addresses, so the loop
        // runs half the input size, for example 128 elements give 64.
        setParamData("loopSize", ifmap.getMant().getShape().getTotalSize() / 2);

        command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));

        addNewCommand(command);
        return getFinalEtdConfigList();
    }
}
