/*
 * Configures one DSPA routine that compares a score vector against a threshold and writes filtered
 * scores plus a counter. getConfiguration delegates to a private builder that takes the loop
 * length from dimension 0 of the input. The builder resolves DSPA addresses for the three ports,
 * reads the threshold parameter, and adds one command before the final list is returned.
 */
package engineTask.sdspV1;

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
import routine.sdspV1.api.sdspa.NumOfScoresAboveThr;

public class NumOfScoresAboveThrEtd extends EtdBox {
        public NumOfScoresAboveThrEtd(NumOfScoresAboveThrTdb tdb) {
                super(tdb);
        }

        private final int argId0 = 0;
        private final int argId1 = 1;

        @Override
        public EtdConfigSet getConfiguration(){
                calcNumOfScoresAboveThrConfiguration();
                return getFinalEtdConfigList();
        }

        private void calcNumOfScoresAboveThrConfiguration() {
                //Port IO
                EtensorDescriptor inScore = (EtensorDescriptor) getPortData(NumOfScoresAboveThrTdb.inScoresPort);
                EtensorDescriptor outScore = (EtensorDescriptor) getPortData(NumOfScoresAboveThrTdb.outScoresPort);
                EtensorDescriptor outNofScoresAboveThr = (EtensorDescriptor) getPortData(NumOfScoresAboveThrTdb.outNofScoresAboveThrPort);
        
                // Port in Tile Memory
                AddrSpaceApi addrManager = new AddrSpaceApi(EngCapabilities.EngineType.DSPA);
                
                Map<String,Param> param = getParams();
                // Map.get returns null when inScoreThr is absent, in which case the getInt call
                // below throws.
                Param scoreThr = param.get("inScoreThr");

                // LOOP_SIZE is taken from the size of dimension 0 alone.
                int numOfScores = inScore.getMant().shape.getDimSizes(0);

                NumOfScoresAboveThr routine = new NumOfScoresAboveThr();
                Command command = new Command();

                routine.set("LOOP_SIZE",numOfScores);
                // Both score buffers are addressed from element {0,0}, while the counter uses its
                // tensor's base address.
                routine.set("IN_MAX_SCORES_PTR", addrManager.getAddr(inScore.getMant(), new int[] {0,0}));
                routine.set("OUT_MAX_FILTERED_SCORES_PTR", addrManager.getAddr(outScore.getMant(), new int[] {0,0}));
                routine.set("SCORE_THR_VALUE", scoreThr.getInt());
                routine.set("OUT_SCORE_COUNTER_PTR", addrManager.getAddr(outNofScoresAboveThr.getMant()));
                
                command.add(RoutineAdapter.getConfigList(routine));
                
                setEtdName("NumOfScoresAboveThrTdb");
                addNewCommand(command);
        }

}
