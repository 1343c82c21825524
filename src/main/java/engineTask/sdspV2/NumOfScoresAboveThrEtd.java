/*
 * Configures the NumOfScoresAboveThr DSPA routine. It sets the loop length to dimension 0 of the
 * input scores, gives the routine the start addresses of the input and filtered output scores and
 * of the counter output, and passes the threshold from the inScoreThr parameter. One Command
 * holding the routine config is added.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.etdmodel.boxes.NumOfScoresAboveThrTdb;

import java.util.Map;

import routine.acml.RoutineAdapter;
import routine.sdspV2.api.sdspa.NumOfScoresAboveThr;

public class NumOfScoresAboveThrEtd extends EtdBox {
    public NumOfScoresAboveThrEtd(NumOfScoresAboveThrTdb tdb) {
        super(tdb);
    }

    private final int argId0 = 0;
    private final int argId1 = 1;

    public EtdConfigSet getConfiguration() {
        calcNumOfScoresAboveThrConfiguration();
        return getFinalEtdConfigList();
    }

    private void calcNumOfScoresAboveThrConfiguration() {
        EtensorDescriptor inScore   = (EtensorDescriptor) getPortData(NumOfScoresAboveThrTdb.inScoresPort);
        EtensorDescriptor outScore   = (EtensorDescriptor) getPortData(NumOfScoresAboveThrTdb.outScoresPort);
        EtensorDescriptor outNofScoresAboveThr  = (EtensorDescriptor) getPortData(NumOfScoresAboveThrTdb.outNofScoresAboveThrPort);
        AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
        Map<String, Param> param = getParams();

        // Map.get returns null when inScoreThr is absent, in which case scoreThr.getInt() below
        // throws NullPointerException.
        Param scoreThr   = param.get("inScoreThr");

        // Only dimension 0 sets the loop count, for example a [100,1] score tensor gives 100
        // iterations.
        int numOfScores = inScore.getMant().shape.getDimSizes(0);

        NumOfScoresAboveThr routine = new NumOfScoresAboveThr();
        Command command = new Command();

        routine.set("LOOP_SIZE", numOfScores);
        // Both score addresses are taken at the explicit origin index {0,0}, while the counter
        // uses the tensor's default address.
        routine.set("IN_MAX_SCORES_PTR", addrManager.getAddr(inScore.getMant(), new int[]{0,0}));
        routine.set("OUT_MAX_FILTERED_SCORES_PTR", addrManager.getAddr(outScore.getMant(), new int[]{0,0}));
        routine.set("VACCU_SHIFT", -7);
        routine.set("SCORE_THR_VALUE", scoreThr.getInt());
        routine.set("OUT_SCORE_COUNTER_PTR", addrManager.getAddr(outNofScoresAboveThr.getMant()));

        command.add(RoutineAdapter.getConfigList(routine));

        // The name is set after the routine is configured but before addNewCommand stores the
        // command.
        setEtdName("NumOfScoresAboveThrTdb");

        addNewCommand(command);
    }
}
