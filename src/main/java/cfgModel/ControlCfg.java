package cfgModel;

import controlResources.common.ControlRegsE;
import controlResources.common.EngCapabilities;

import dsp.common.Tuple2;
import dsp.common.enums.ProcTypes;

import hwDescManager.common.HwDescApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lynxWorkInProcess.WorkInProcess;

/** Builder for CONTROL-engine register writes. */
public class ControlCfg {
    private final ProcTypes procType;
    private final List<Tuple2<ControlRegsE, Integer>> writes = new ArrayList<>();

    public ControlCfg(ProcTypes procType) {
        this.procType = procType;
    }

    /** Queues a write of value to reg. */
    public void set(ControlRegsE reg, int value) {
        writes.add(new Tuple2<>(reg, value));
    }

    /** One config per queued write, in order, at the register's word offset shifted by addressAdjust. */
    public ConfigList getConfigList() {
        ConfigList list = new ConfigList(EngCapabilities.EngineType.CONTROL);
        Map<ControlRegsE, Integer> regs = HwDescApi.getInstance().getCrSysApi().getControlRegs();
        for (Tuple2<ControlRegsE, Integer> w : writes) {
            list.add(regs.get(w.first) << WorkInProcess.addressAdjust, w.first.name(), w.second);
        }
        return list;
    }
}
