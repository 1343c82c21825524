/*
 * Produces an output tensor filled with a constant value on the DSPA side. A ConstGenerator
 * routine is given the loop size, a zero increment, the constant taken from the box parameter, the
 * output's mode type and the DFM sink address of engine 0. A sink-side AGU copy for the same
 * output tensor is then appended to the same command, so one command carries both the generation
 * and the write-out.
 */
package engineTask.sdspV2;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.boxes.ConstGeneratorL2Tdb;

import routine.acml.RoutineAdapter;
import routine.sdspV2.api.sdspa.ConstGenerator;
import routine.sdspV2.sdma.AguCopy;

public class ConstGeneratorL2Etd extends EtdBox {

    public ConstGeneratorL2Etd(ConstGeneratorL2Tdb ConstGeneratorL2Tdb) {
        super(ConstGeneratorL2Tdb);
    }

    public EtdConfigSet getConfiguration() {
        calcConstGeneratorL2Configuration();
        return (getFinalEtdConfigList());
    }

    private void calcConstGeneratorL2Configuration() {
        calcConstGeneratorConfigurationDspa();
    }

    private void calcConstGeneratorConfigurationDspa() {
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData(ConstGeneratorL2Tdb.outPort);
        // Loop size is the total size of the output shape, so the routine covers the whole tensor
        // in one pass.
        int numOfVectorsForLoopSize = ofmap.getMant().getShape().getTotalSize();
        // INC is fixed at 0, so PARAMETER and MODE_TYPE are the only values that vary between
        // boxes.
        int inc = 0;
        int parameter = getParamData(ConstGeneratorL2Tdb.constValue).getInt();
        int mode_type = ofmap.getMant().getModeType();
        setEtdName("ConstGeneratorL2Tdb");
        ConstGenerator routine1 = new ConstGenerator();
        IEngines sdmaEng = getEng(0);
        Command command = new Command();
        routine1.set("LOOP_SIZE", numOfVectorsForLoopSize);
        routine1.set("INC", inc);
        routine1.set("PARAMETER", parameter);  // const value
        routine1.set("MODE_TYPE", mode_type);
        // The sink address and the AGU below both belong to engine 0, so the routine writes where
        // that AGU copies from.
        routine1.set("OFMAP_PTR", getDfmAddr(sdmaEng, EngCapabilities.CopyType.DFM_SNK));
        command.add(RoutineAdapter.getConfigList(routine1));

        Integer ofmapGlBase = getFlnMemOptInfoBase(ofmap.getMant());
        // The AGU copy is based at the output's global reference base and follows the output's own
        // pattern, and its config list comes after the routine's within the command.
        AguCopy dfmCpOfmap = new AguCopy(AguCopy.fixDriverPattern(ofmap.getMant()), SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
        dfmCpOfmap.setBaseGlobalRef(ofmapGlBase);
        dfmCpOfmap.SetAgu(ofmap.getMant());
        command.add(dfmCpOfmap.setGetConfigListParamsAndDefaults(sdmaEng));

        addNewCommand(command);
    }

}
