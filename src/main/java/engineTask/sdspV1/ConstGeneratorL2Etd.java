/*
 * Configures a ConstGenerator routine on the DSPA engine that writes the box's constant value to
 * the DFM sink of engine 0. An AGU sink copy in the same command then carries the data to the
 * output tensor, using the tensor's global base from the memory info. Both configurations go into
 * one command, with the routine's first.
 */
package engineTask.sdspV1;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.boxes.ConstGeneratorL2Tdb;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.ConstGenerator;
import routine.sdspV1.sdma.AguCopy;

public class ConstGeneratorL2Etd extends EtdBox {


    @Override
    public EtdConfigSet getConfiguration() {
        calcConstGeneratorL2Configuration();
        return getFinalEtdConfigList();
    }

    //===========================================================
    private void calcConstGeneratorL2Configuration() {
          calcConstGeneratorConfigurationDspa();
    }

    private void calcConstGeneratorConfigurationDspa(){

        EtensorDescriptor ofmap = getPortData(ConstGeneratorL2Tdb.outPort);
        // The loop covers the full output element count, unlike the L1 box, which squeezes the
        // shape first.
        int numOfVectorsForLoopSize = ofmap.getMant().getShape().getTotalSize();
        int parameter = getParamData(ConstGeneratorL2Tdb.constValue).getInt();
        int modeType = ofmap.getMant().getModeType();
        // The routine's increment is fixed at 0; placement in the output comes from the AGU copy
        // configured below.
        int inc = 0;

        setEtdName("ConstGeneratorL2Tdb");
        ConstGenerator routine1 = new ConstGenerator();

        IEngines sdmaEng = getEng(0);
        Command command = new Command();

        routine1.set("LOOP_SIZE", numOfVectorsForLoopSize);
        routine1.set("INC", inc);
        routine1.set("PARAMETER", parameter);
        routine1.set("MODE_TYPE", modeType);
        routine1.set("OFMAP_PTR", getDfmAddr(sdmaEng, EngCapabilities.CopyType.DFM_SNK));

        command.add(RoutineAdapter.getConfigList(routine1));

        // The global base is taken from the output mantissa and applied to the copy before its AGU
        // pattern is set.
        Integer ofmapGlBase = getFlnMemOptInfoBase(ofmap.getMant());
        // The copy is built from the pattern-adjusted descriptor, while SetAgu below receives the
        // unadjusted one.
        AguCopy dfmCpOfmap = new AguCopy(AguCopy.fixDriverPattern(ofmap.getMant()), SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
        dfmCpOfmap.setBaseGlobalRef(ofmapGlBase);
        dfmCpOfmap.SetAgu(ofmap.getMant());

        command.add(dfmCpOfmap.setGetConfigListParamsAndDefaults(sdmaEng));
        addNewCommand(command);
    }




    public ConstGeneratorL2Etd(ConstGeneratorL2Tdb ConstGeneratorL2Tdb) {
        super(ConstGeneratorL2Tdb);
    }


}
