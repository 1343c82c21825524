/*
 * Configures one 16-bit batch-norm-with-ReLU task. It reads the input, output, gamma and beta
 * tensors from the node, fills the parameters of the SDSPA BatchNorm routine, and sets up three
 * SDMA engines: two read interleaved halves of the input and one writes the output. The routine's
 * input and output base addresses come from the same engine objects that later get the AGU copies,
 * so the engine indices must agree between the two parts. Every config list goes into one Command,
 * which is registered with addNewCommand before getFinalEtdConfigList is returned.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities.CopyType;
import controlResources.common.EngCapabilities.EngineType;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.BatchNormTdb;

import java.util.ArrayList;
import java.util.List;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.BatchNorm;
import routine.sdspV1.sdma.AguCopy;

public class Bnr16BitEtd extends EtdBox
{
    public Bnr16BitEtd ( BatchNormTdb tdb )
    {
        super ( tdb );
    }

    @Override
    public EtdConfigSet getConfiguration ( )
    {


        // the Etensor Descriptor
        EtensorDescriptor ifmap = (EtensorDescriptor) getPortData ( "input" );
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData ( "output" );
        // The gamma port is held as alpha. Its mantissa and exponent tensors, like beta's, are
        // addressed in the DSPA space below.
        EtensorDescriptor alpha = (EtensorDescriptor) getPortData ( "gamma" );
        EtensorDescriptor beta  = (EtensorDescriptor) getPortData ( "beta"  );


        //=====================
        // Pre calculation
        //=====================


        // initialize Address Manager
        // -------------------------------

        AddrSpaceApi addrManagerSdspa = new AddrSpaceApi ( EngineType.DSPA );

        // Data type Pre Definintion
        // -------------------------------
        boolean ofmapUnsigned = ofmap.getMant().getUnsigned();

        // Calculate ReLu Thershold
        // ----------------------------
        int reluThHigh = getParamData("reluThr").getInt();

        // For an unsigned output, a zero threshold is replaced by (1<<15)-1 = 32767, the largest
        // 16-bit signed value. Signed outputs keep the parameter as given, including zero.
        if ( ofmapUnsigned &&  reluThHigh == 0 )
        {
            reluThHigh = ( 1<<15 ) -1;
        }

        // Variables
        // -------------------------------
        int expOut = getParamData ( "ofmapExp" ).getInt ();
        int expIn  = getParamData ( "ifmapExp" ).getInt ();


        // Unsigned outputs select quantizer mode 3 and a one-bit offset that lowers VQUANT_SHIFT;
        // signed outputs use mode 0 and no offset.
        int quantModeType  = ( ofmapUnsigned ) ? 3 : 0;

        int quantBitOffset = ( ofmapUnsigned ) ? 1 : 0;

        // Fixed multiplier mode codes, passed on as MUL0_MODE_TYPE and MUL1_MODE_TYPE.
        int mul0NodeType = 8;
        int mul1NodeType = 7;

        //calculate how much times to loop internaly
        int loopSize = ifmap.getMant().getShape ().getDimSizes ( 0 );

        //=====================


        setEtdName ( "BatchNormTdb" );

        //=====================
        // SDSPA Routine Configuration
        //=====================

        // SDSPA Routine Configuration
        // -------------------------------

        BatchNorm routine = new BatchNorm ();

        // allocation
        // -------------------------------
        IEngines sdmaEngInput0  = getEng (1);
        // Engines 1 and 2 feed the two input slices and engine 0 takes the output. The same
        // IEngines objects give the routine base addresses and carry the matching AGU copies.
        IEngines sdmaEngInput1  = getEng (2);
        IEngines sdmaEngOutput = getEng (0);

        Command command = new Command ();

        routine.set ( "IFMAP0_BASE" ,             getDfmAddr ( sdmaEngInput0 ,  CopyType.DFM_SRC ) );
        routine.set ( "IFMAP1_BASE" ,             getDfmAddr ( sdmaEngInput1 ,  CopyType.DFM_SRC ) );
        routine.set ( "IN_EXP" ,                  expIn );
        routine.set ( "ALPHA_BASE" ,              addrManagerSdspa.getAddr ( alpha.getMant() ) );
        routine.set ( "ALPHA_EXP_BASE" ,          addrManagerSdspa.getAddr ( alpha.getExp() ) );
        routine.set ( "BETA_BASE" ,               addrManagerSdspa.getAddr ( beta.getMant() ) );
        routine.set ( "BETA_EXP_BASE" ,           addrManagerSdspa.getAddr ( beta.getExp() ) );
        // The loop count is split into 15-bit fields: bits 15 to 30 go to LOOP_SIZE_H and bits 0
        // to 14 to LOOP_SIZE_L, and bit 31 is masked out. For example, 40000 gives H = 1 and L =
        // 7232.
        routine.set ( "LOOP_SIZE_H" ,             ( loopSize & 0x7fff8000 ) >> 15 );
        routine.set ( "LOOP_SIZE_L" ,             loopSize  & 0x7fff );
        routine.set ( "QUANT_MODE_TYPE" ,         quantModeType );
        routine.set ( "MUL0_MODE_TYPE" ,          mul0NodeType );
        routine.set ( "MUL1_MODE_TYPE" ,          mul1NodeType );
        routine.set ( "RELU_THR" ,                reluThHigh );
        routine.set ( "OFMAP_BASE" ,              getDfmAddr ( sdmaEngOutput , CopyType.DFM_SNK ) );
        routine.set ( "OUT_EXP" ,                 expOut );
        // The quantizer shift is the output exponent less the unsigned offset, e.g. expOut 10 with
        // an unsigned output gives 9.
        routine.set ( "VQUANT_SHIFT" ,            expOut - quantBitOffset );


        // The routine config list enters the command ahead of the three copy configurations.
        command.add ( RoutineAdapter.getConfigList ( routine ) );


        //=====================
        // sdma ifmap configuration    first
        //=====================

        TensorDescriptor ifmapMantPort0 = ifmap.getMant().getSlice ( 1 , 0 , 2 , ( ifmap.getMant().getDimSize(1) + 1 ) /2 );
        // With n the size of dimension 1, the port 0 slice starts at index 0 with step 2 and takes
        // (n+1)/2 entries, so n = 5 gives indices 0, 2 and 4.
        TensorDescriptor ifmapMant0 = AguCopy.fixDriverPattern ( ifmapMantPort0 );

        AguCopy dfmCpIfmap0 = new AguCopy ( ifmapMant0 , SdmaModuls.AGU_SRC , CopyType.DFM_SRC ) ;
        dfmCpIfmap0.SetAgu    ( ifmapMant0 , false      );
        command.add ( dfmCpIfmap0.setGetConfigListParamsAndDefaults   ( sdmaEngInput0 )     );


        //=====================
        // sdma ifmap configuration second shaping IFMAP1
        //=====================


        if ( ifmap.getMant().getDimSize(1) == 1 )
        {
            // With a single entry in dimension 1, n/2 would be 0. Port 1 therefore gets the same
            // one-entry slice as port 0 instead of an empty one.
            TensorDescriptor ifmapMantPort1 = ifmap.getMant().getSlice ( 1 , 0 , 2 , ( ifmap.getMant().getDimSize(1) +1) /2) ;


            TensorDescriptor ifmapMant1 = AguCopy.fixDriverPattern ( ifmapMantPort1 );

            AguCopy dfmCpIfmap1 = new AguCopy ( ifmapMant1 , SdmaModuls.AGU_SRC , CopyType.DFM_SRC ) ;
            dfmCpIfmap1.SetAgu    ( ifmapMant1 , false      );
            command.add ( dfmCpIfmap1.setGetConfigListParamsAndDefaults   ( sdmaEngInput1 )     );
        }
        else
        {
            // Otherwise port 1 takes n/2 entries from index 1 with step 2, e.g. n = 5 gives
            // indices 1 and 3, which completes the split with port 0.
            TensorDescriptor ifmapMantPort1 = ifmap.getMant().getSlice ( 1 , 1 , 2 , ( ifmap.getMant().getDimSize(1) ) /2) ;

            TensorDescriptor ifmapMant1 = AguCopy.fixDriverPattern ( ifmapMantPort1 );


            AguCopy dfmCpIfmap1 = new AguCopy ( ifmapMant1 , SdmaModuls.AGU_SRC , CopyType.DFM_SRC ) ;
            dfmCpIfmap1.SetAgu    ( ifmapMant1 , false      );
            command.add ( dfmCpIfmap1.setGetConfigListParamsAndDefaults   ( sdmaEngInput1 )     );
        }

        //=====================
        // sdma ofmap
        //=====================

        List<Integer> dimSizesOfmap = new ArrayList<Integer>();
        TensorDescriptor ofmapMantPort = ofmap.getMant();
        // The whole output mantissa goes through fixDriverPattern and is written by one sink AGU
        // on engine 0, in the DFM_SNK role that OFMAP_BASE was taken from.
        TensorDescriptor ofmapMant = AguCopy.fixDriverPattern ( ofmapMantPort );

        dimSizesOfmap.addAll ( ofmapMant.getShape().getDimSizes() );

        AguCopy dfmCpOfmap = new AguCopy ( ofmapMant ,  SdmaModuls.AGU_SNK , CopyType.DFM_SNK ) ;
        dfmCpOfmap.SetAgu    (  ofmapMant , false );

        command.add ( dfmCpOfmap.setGetConfigListParamsAndDefaults   (sdmaEngOutput)   );


        // The single command holding the routine and all three copies is registered here, before
        // the final config list is requested.
        addNewCommand ( command );




        // ============================
        // Output configuration format
        // ============================


        return getFinalEtdConfigList ( );
    }

}
