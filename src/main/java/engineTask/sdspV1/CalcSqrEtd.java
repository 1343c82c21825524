/*
 * Configures the CalcSQR task. It reads a coordinate tensor and an output tensor and sets the
 * SDSPA CalcSQR routine's loop count, four input pointers, one output pointer and two multiply
 * modes. When the coordinates sit in L2, each entry of the coordinate tensor's dimension 2 gets
 * its own source copy on one of engines 0 to 3. Engine 0 also carries the sink copy that writes
 * the squared output. The command lists the source copies first, then the sink copy, and the
 * routine config list last.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities.CopyType;
import controlResources.common.EngCapabilities.EngineType;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.CalcSqrTdb;

import java.util.ArrayList;
import java.util.List;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.CalcSQR;
import routine.sdspV1.sdma.AguCopy;

public class CalcSqrEtd extends EtdBox
{

    public CalcSqrEtd ( CalcSqrTdb tdb )
    {
        super ( tdb );
    }


    @Override
    public EtdConfigSet getConfiguration ( )
    {

        // =========================
        // Configuration Calculation
        // =========================
        calcCalcSqrConfiguration();

        return getFinalEtdConfigList();
    }

    /**
     * Builds and registers the single command for this task; getConfiguration calls it before
     * collecting the final config list.
     */
    private void calcCalcSqrConfiguration()
    {
        // ============================
        // Input Tensors from Node
        // ============================

        // Etensor Descriptors

        EtensorDescriptor cordinate = (EtensorDescriptor) getPortData( CalcSqrTdb.cordinatePort );
        EtensorDescriptor outSqr = (EtensorDescriptor) getPortData( CalcSqrTdb.outSqrPort );

        // ============================
        // Allocation
        // ============================

        setEtdName ( "CalcSqrTdb" );

        // ====================================
        // SDSPA Routine Configuration
        // ====================================

        // SDSPA Routine Configuration
        // -------------------------------
        CalcSQR routine = new CalcSQR();

        // allocation of PC for local modes
        // -------------------------------
        List<IEngines> copyEng = new ArrayList<>();

        // Engine 0 serves both as the first source and as the output sink, which is why its copies
        // use DFM_SRC_SNK.
        IEngines dfmSrcSnk = getEng( 0 );
        // copyEng is filled only for L2 coordinates, and the routine pointers below read its first
        // four entries, so this path expects the coordinate tensor in L2.
        if ( cordinate.getMant().getMemBankName() == MemBankNames.L2 )
        {
            copyEng.add( dfmSrcSnk );
            copyEng.add( getEng( Integer.valueOf( 1 ) ) );
            copyEng.add( getEng( Integer.valueOf( 2 ) ) );
            copyEng.add( getEng( Integer.valueOf( 3 ) ) );
        }

        // Source addresses for the copy engines are taken in the COPY address space.
        AddrSpaceApi addrManagerCopy = new AddrSpaceApi( EngineType.COPY );
        Command command = new Command();

        // Dimension 0 of the coordinates gives both the routine loop count and the AGU length on
        // dimension 0.
        int numOfBoxesVectors = cordinate.getMant().getShape().getDimSizes( 0 );

        routine.set ( "LOOP_SIZE"               ,  numOfBoxesVectors );
        // Each corner coordinate pointer comes from a different engine's DFM_SRC address; the
        // output pointer comes from engine 0's DFM_SNK address.
        routine.set ( "IN_TOP_RIGHT_X_PTR"      ,  getDfmAddr ( copyEng.get( 0 ), CopyType.DFM_SRC ) );
        routine.set ( "IN_TOP_RIGHT_Y_PTR"      ,  getDfmAddr ( copyEng.get( 1 ), CopyType.DFM_SRC ) );
        routine.set ( "IN_BOTTOM_LEFT_X_PTR"    ,  getDfmAddr ( copyEng.get( 2 ), CopyType.DFM_SRC ) );
        routine.set ( "IN_BOTTOM_LEFT_Y_PTR"    ,  getDfmAddr ( copyEng.get( 3 ), CopyType.DFM_SRC ) );

        routine.set ( "SQR_VEC0_PTR"            , getDfmAddr ( copyEng.get( 0 ), CopyType.DFM_SNK ) );

        routine.set ( "MODE_TYPE_16Lx16L"  ,  11 );
        routine.set ( "MODE_TYPE_16Rx16R"  ,  12 );

        routine.set ( "INC_IN" , 0 );
        routine.set ( "INC_OUT",  0 );

        // ====================================
        // allocation of cordinate DMA local
        // ====================================
        int numberOfActualIch = cordinate.getMant().getDimSize( 2 );

        if ( cordinate.getMant().getMemBankName() == MemBankNames.L2 )
        {
            // One source copy is made per entry of dimension 2, each on engine ich, so dimension 2
            // cannot exceed the four engines held in copyEng.
            for ( int ich = 0; ich < cordinate.getMant().getDimSize( 2 ); ich++ )
            {

                AguCopy dfmCpSrc;
                // The first copy uses DFM_SRC_SNK because engine 0 also hosts the output sink copy
                // below.
                if ( ich == 0 )
                {
                    dfmCpSrc = new AguCopy( SdmaModuls.AGU_SRC, CopyType.DFM_SRC_SNK );
                }
                else
                {
                    dfmCpSrc = new AguCopy( SdmaModuls.AGU_SRC, CopyType.DFM_SRC );
                }

                // The increment on dimension 0 comes from the first memory increment of the
                // coordinate tensor.
                dfmCpSrc.setAguIncDimIdx( (Integer)cordinate.getMant().getMeminc().get( 0 ), 0 );
                // Setting the AGU length on the internal dimension
                dfmCpSrc.setAguLengthDimIdx( cordinate.getMant().getDimSize( 0 ), 0 );

                // two dummy zero for w,h
                int addrSrc = addrManagerCopy.getAddr (  cordinate.getMant(), new int [] {0, 0, ( ich % numberOfActualIch ) } ) - dfmCpSrc.getBaseGlobalRef() - dfmCpSrc.getBaseLocalRef();
                dfmCpSrc.setAguAddrDimIdx( addrSrc , 0 );                       //dimension 0
                dfmCpSrc.setAguAddrDimIdx( dfmCpSrc.getBaseLocalRef() , 1 );   //dimension 1
                dfmCpSrc.setAguAddrDimIdx( dfmCpSrc.getBaseGlobalRef() , 2 );     //dimension 2

                command.add ( dfmCpSrc.setGetConfigListParamsAndDefaults( copyEng.get( ich ) ) );
            }
        }

        // ========================
        // allocation of data out
        // ========================

        AguCopy dfmCpSnk = new AguCopy( outSqr.getMant() , SdmaModuls.AGU_SNK , CopyType.DFM_SRC_SNK );

        dfmCpSnk.SetAgu( outSqr.getMant ( ) );

        ConfigList cfgListSnk = dfmCpSnk.setGetConfigListParamsAndDefaults( dfmSrcSnk );

        command.add ( cfgListSnk );
        // Here the routine config list is added after every copy, so it comes last in the command.
        command.add ( RoutineAdapter.getConfigList( routine ) );

        addNewCommand( command );

    }

}
