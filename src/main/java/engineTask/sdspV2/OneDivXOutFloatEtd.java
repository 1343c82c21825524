/*
 * Configures OneDivXDriver over an input that is twice the output along one dimension, in the same
 * way as the 1/sqrt path. It splits the input into two interleaved addresses with a doubled
 * stride, writes the output mantissa and exponent, and passes a loop count of half the input size.
 * The LUT is read at its base and at offset 15, and one Command is added.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;

import drivers.sdspV2.sdspa.OneDivXDriver;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.etdmodel.boxes.OneDivXOutFloatTdb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import routine.acml.RoutineAdapter;

public class OneDivXOutFloatEtd extends EtdBox {
    public OneDivXOutFloatEtd(OneDivXOutFloatTdb tdb) { super(tdb);  }

    /**
     * Here the name is set before the ports are read; it only has to precede addNewCommand.
     */
    @Override
    public EtdConfigSet getConfiguration() {

        setEtdName("OneDivXOutFloat");
        EtensorDescriptor ifmap = (EtensorDescriptor) getPortData(OneDivXOutFloatTdb.inputPort);
        EtensorDescriptor lut = (EtensorDescriptor) getPortData(OneDivXOutFloatTdb.lutPort);
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData(OneDivXOutFloatTdb.outputPort);

        OneDivXDriver driver = new OneDivXDriver();
        Command command = new Command();

        Map<String, Integer> memParams = new LinkedHashMap<>();

        int ifmapNofDim = ifmap.getMant().getShape().getDimSizes().size();
        assert ifmapNofDim == ofmap.getMant().getShape().getDimSizes().size(): "ifmap and ofmap must have the same number of dimensions";
        int simdIdx = -1;
        // Locates the one dimension that halves. For example, ifmap [8,32] and ofmap [8,16] give
        // simdIdx 1. If none halves, simdIdx stays -1 and the memInc set below throws
        // IndexOutOfBoundsException.
        for (int i=0; i < ifmapNofDim; i++) {
            int ratio = ifmap.getMant().getShape().getDimSizes(i)/ ofmap.getMant().getShape().getDimSizes(i);
            if (ratio == 2) {
                assert  simdIdx == -1:"ifmap and ofmap have more than 1 dim that shrinks";
                simdIdx = i;
            }
        }
        AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        List<Integer> ifmap1Offset = Calc.getConstList(ifmapNofDim, 0);
        ifmap1Offset.set(simdIdx,1);
        List<Integer> memInc =  new ArrayList<>(ifmap.getMant().getMeminc());
        // Doubling the stride on simdIdx, together with the one-element offset of input1, makes
        // the two inputs cover even and odd positions. Only the dimension-0 increment is sent as
        // ifmapInc.
        memInc.set(simdIdx,memInc.get(simdIdx)*2);
        memParams.put("input0", addrManager.getAddr(ifmap.getMant()));
        memParams.put("input1", addrManager.getAddr(ifmap.getMant(),ifmap1Offset));
        setParamData("ifmapInc", memInc.get(0));
        memParams.put("output", addrManager.getAddr(ofmap.getMant()));
        memParams.put("ofmapExpPort", addrManager.getAddr(ofmap.getExp()));

        int lutNofDim = lut.getMant().getShape().getDimSizes().size();

        List<Integer> lut1Offset = Calc.getConstList(lutNofDim, 0);
        lut1Offset.set(simdIdx,5);  //lut replicates every 5 values in mem
        List<Integer> lut2Offset = Calc.getConstList(lutNofDim, 0);
        lut2Offset.set(simdIdx,10);
        List<Integer> lut3Offset = Calc.getConstList(lutNofDim, 0);
        lut3Offset.set(simdIdx,15);
        // lut0 is the LUT base, offset 0, and lut1 is offset 15 along simdIdx, for example [0,15]
        // when simdIdx is 1 on a 2-dim LUT.
        memParams.put("lut0", addrManager.getAddr(lut.getMant())); //lut0 CAd
        memParams.put("lut1", addrManager.getAddr(lut.getMant(),lut3Offset)); //lut1 CAd

        // Half the input size, since each iteration reads one element from each input address, for
        // example 256 gives 128.
        setParamData("loopSize", ifmap.getMant().getShape().getTotalSize() / 2);

        command.add(RoutineAdapter.getConfig(driver, getPortData(), getParamData(), memParams));

        addNewCommand(command);
        return getFinalEtdConfigList();
    }
}
