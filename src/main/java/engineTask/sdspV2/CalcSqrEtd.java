/*
 * Configures the sdspa CalcSQR routine so that it reads four coordinate channels and writes one
 * output tensor. When the coordinate tensor is in L2, engine slots 0 to 3 each stream one channel
 * of dimension 2 in and slot 4 streams the result out. The DFM addresses of those engines become
 * the routine's input and output pointers. The copy commands and the routine config are combined
 * into one command.
 */
package engineTask.sdspV2;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.CalcSqrTdb;

import engineTask.sdspV2.services.EtdEnginesConfig;

import java.util.ArrayList;
import java.util.List;

import routine.acml.RoutineAdapter;
import routine.sdspV2.api.sdspa.CalcSQR;

public class CalcSqrEtd extends EtdBox {
    public CalcSqrEtd(CalcSqrTdb calcSqrTdb) {
        super(calcSqrTdb);
    }

    @Override
    public EtdConfigSet getConfiguration() {

        calcCalcSqrConfiguration();

        return getFinalEtdConfigList();
    }

    private void calcCalcSqrConfiguration() {
        EtensorDescriptor cordinate = (EtensorDescriptor) getPortData(CalcSqrTdb.cordinatePort);
        EtensorDescriptor outSqr    = (EtensorDescriptor) getPortData(CalcSqrTdb.outSqrPort   );

        setEtdName("CalcSqrTdb");
        CalcSQR calcSqr = new CalcSQR();

        List<IEngines> copyEng = new ArrayList<>();
        IEngines dfmSnk = this.getEng(4);

        // Source engines are collected only for an L2 coordinate tensor. The pointer setup below
        // reads copyEng entries 0 to 3 in every case, so for any other bank get throws
        // IndexOutOfBoundsException.
        if(cordinate.getMant().getMemBankName() == MemBankNames.L2) {
            copyEng.add(this.getEng(Integer.valueOf(0)));
            copyEng.add(this.getEng(Integer.valueOf(1)));
            copyEng.add(this.getEng(Integer.valueOf(2)));
            copyEng.add(this.getEng(Integer.valueOf(3)));
        }

        new AddrSpaceApi(EngCapabilities.EngineType.COPY);

        Command command = new Command();

        // Dimension 0 of the coordinate tensor sets the routine's loop count.
        final int numOfBoxesVectors = cordinate.getMant().getShape().getDimSizes(0);
        calcSqr.set("LOOP_SIZE", numOfBoxesVectors);
        calcSqr.set("IN_TOP_RIGHT_X_PTR", this.getDfmAddr(copyEng.get(0), EngCapabilities.CopyType.DFM_SRC));
        calcSqr.set("IN_TOP_RIGHT_Y_PTR", this.getDfmAddr(copyEng.get(1), EngCapabilities.CopyType.DFM_SRC));
        calcSqr.set("IN_BOTTOM_LEFT_X_PTR", this.getDfmAddr(copyEng.get(2), EngCapabilities.CopyType.DFM_SRC));
        calcSqr.set("IN_BOTTOM_LEFT_Y_PTR", this.getDfmAddr(copyEng.get(3), EngCapabilities.CopyType.DFM_SRC));
        calcSqr.set("SQR_VEC0_PTR", this.getDfmAddr(dfmSnk,    EngCapabilities.CopyType.DFM_SNK));

        // Both multiply modes and zero pointer increments are passed as fixed values on every
        // call.
        calcSqr.set("MODE_TYPE_16Lx16L", 11);
        calcSqr.set("MODE_TYPE_16Rx16R", 12);
        calcSqr.set("INC_IN", 0);
        calcSqr.set("INC_OUT", 0);

        // Channel k of dimension 2 travels through copyEng k, whose source address went to the kth
        // input pointer. So channel 0 feeds IN_TOP_RIGHT_X_PTR and channel 3 feeds
        // IN_BOTTOM_LEFT_Y_PTR, and more than four channels would run past copyEng.
        final int numberOfActualIch = cordinate.getMant().getDimSize(2);

        if(cordinate.getMant().getMemBankName() == MemBankNames.L2) {
            for (int ich = 0; ich < numberOfActualIch; ich++) {
                IEngines dfmSrcEngIn = copyEng.get(ich);
                TensorDescriptor cordinateSlice = cordinate.getMant().getSlice(2, ich % numberOfActualIch, 1, 1);
                command.add(EtdEnginesConfig.GetDfmInCommand(this, dfmSrcEngIn, cordinateSlice));
            }

        }

        // The full output mantissa is written through engine slot 4, whose sink address is the one
        // given to SQR_VEC0_PTR.
        command.add(EtdEnginesConfig.GetDfmOutCommand(this, dfmSnk, outSqr.getMant()));

        command.add(RoutineAdapter.getConfigList(calcSqr));

        addNewCommand(command);
    }
}
