package drivers.sdspV2.scpu;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.CopyEngTdb;

import java.util.LinkedHashMap;
import java.util.Map;

import utils.RoutineDriver;
import utils.acml.sdspType;

/** Shared argument table of the SCPU exploration routines: INPUT, OUTPUT, SIZE. */
abstract class ExplorationDriver extends RoutineDriver {
    ExplorationDriver(String routineName) {
        super(routineName, sdspType.SCPU);
    }

    /** INPUT and OUTPUT are the SCPU addresses in mem; SIZE is the input element count. */
    @Override
    public Map<String, Tuple2<Integer, Integer>> getConfig(Map<String, EtensorDescriptor> operands,
                                                          Map<String, Integer> opParams, Map<String, Integer> mem) {
        // ExplorationEtd names the port "input", CopyScpuEtd uses the copy box's input port.
        EtensorDescriptor input = operands.containsKey("input") ? operands.get("input")
                : operands.get(CopyEngTdb.inPort);
        int size = input.getMant().getShape().getTotalSize();
        Map<String, Tuple2<Integer, Integer>> cfg = new LinkedHashMap<>();
        cfg.put("INPUT", new Tuple2<>(0, mem.get("input")));
        cfg.put("OUTPUT", new Tuple2<>(1, mem.get("output")));
        cfg.put("SIZE", new Tuple2<>(2, size));
        setExpectedCycles(defaultOverhead + size);
        return cfg;
    }
}
