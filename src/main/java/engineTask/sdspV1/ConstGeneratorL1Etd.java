/*
 * Fills a ConstGenerator2D routine for the DSPC engine with the box's constant value and the
 * output tensor's DSPC address, and appends it as a single command. The two-level loop sizes and
 * increments come from a squeezed view of the output descriptor, so no DMA copy is configured.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.ConstGeneratorL1Tdb;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspc.ConstGenerator2D;

public class ConstGeneratorL1Etd extends EtdBox {


    @Override
    public EtdConfigSet getConfiguration() {
        calcConstGeneratorL1Configuration();
        return getFinalEtdConfigList();
    }

    //===========================================================
    private void calcConstGeneratorL1Configuration() {
         calcConstGeneratorConfigurationDspc();
    }

    private void calcConstGeneratorConfigurationDspc(){
        EtensorDescriptor ofmap = getPortData(ConstGeneratorL1Tdb.outPort);
        AddrSpaceApi addrManagerSdspc = new AddrSpaceApi(EngCapabilities.EngineType.DSPC);

        // The routine fields read only dimensions 0 and 1 of this squeezed view, for sizes and
        // memory increments alike.
        TensorDescriptor squeezedMant = ofmap.getMant().squeeze(2);
        // The loop size is the total element count of the squeezed view, e.g. 3 by 4 gives 12.
        int numOfVectorsForLoopSize = squeezedMant.getShape().getTotalSize();
        int parameter = getParamData(ConstGeneratorL1Tdb.constValue).getInt();
        // The mode type comes from the unsqueezed descriptor, while the sizes and increments come
        // from the squeezed one.
        int modeType = ofmap.getMant().getModeType();

        setEtdName("ConstGeneratorL1Tdb");
        ConstGenerator2D routine1 = new ConstGenerator2D();
        Command command = new Command();

        routine1.set("LOOP_SIZE", numOfVectorsForLoopSize);
        routine1.set("INC_1D", squeezedMant.getMeminc().get(0));
        routine1.set("INC_2D", squeezedMant.getMeminc().get(1));
        routine1.set("RPT_1D", squeezedMant.getShape().getDimSizes(0));
        routine1.set("RPT_2D", squeezedMant.getShape().getDimSizes(1));
        routine1.set("PARAMETER", parameter);
        routine1.set("MODE_TYPE", modeType);
        routine1.set("OFMAP_PTR", addrManagerSdspc.getAddr(ofmap.getMant()));

        command.add(RoutineAdapter.getConfigList(routine1));
        addNewCommand(command);
    }






    public ConstGeneratorL1Etd(ConstGeneratorL1Tdb ConstGeneratorL1Tdb) {
        super(ConstGeneratorL1Tdb);
    }


}
