/*
 * Configures a box-decoding task along one axis. It reads the ifmap, anchors, lookup table, output
 * and four intermediate loop tensors from the node, then sets the SDSPA BoxDecoding routine's base
 * addresses, loop counts and shifts. Two SDMA sink engines are set up, each writing one half of
 * the output. getConfiguration runs calcBoxDecodeConfiguration, which fills one Command in this
 * order: routine, low-half copy and data manipulation, then high-half copy and data manipulation.
 * It registers that command before the final config list is returned.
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
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.BoxDecode1AxisTdb;
import dsp.etdmodel.boxes.SliceTdb;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.BoxDecoding;
import routine.sdspV1.sdma.AguCopy;
import routine.sdspV1.sdma.CfgServices;
import routine.sdspV1.sdma.DataManip;

public class BoxDecodingEtd extends EtdBox
{

    public BoxDecodingEtd( BoxDecode1AxisTdb tdb )
    {
        super ( tdb );
    }

    @Override
    public EtdConfigSet getConfiguration ( )
    {

        calcBoxDecodeConfiguration();
        return getFinalEtdConfigList();
    }


    private void calcBoxDecodeConfiguration()
    {
        // ============================
        // Input Tensors from Node
        // ============================

        // Etensor Descriptors
        EtensorDescriptor ifmap       = (EtensorDescriptor) getPortData( BoxDecode1AxisTdb.ifmapPort  );
        EtensorDescriptor anchors     = (EtensorDescriptor) getPortData( BoxDecode1AxisTdb.anchorsPort);
        EtensorDescriptor lut         = (EtensorDescriptor) getPortData( BoxDecode1AxisTdb.lutPort    );
        EtensorDescriptor ofmap       = (EtensorDescriptor) getPortData( BoxDecode1AxisTdb.ofmapPort  );
        EtensorDescriptor loop1c3c    = (EtensorDescriptor) getPortData( BoxDecode1AxisTdb.loops1c3cPort  );
        EtensorDescriptor loop1w3w    = (EtensorDescriptor) getPortData( BoxDecode1AxisTdb.loops1w3wPort  );
        EtensorDescriptor loop2Qtx4low    = (EtensorDescriptor) getPortData( BoxDecode1AxisTdb.loops2Qtx4lowPort  );
        EtensorDescriptor loop2ExpLut4hgh   = (EtensorDescriptor) getPortData( BoxDecode1AxisTdb.loops2ExpLut4hghPort  );

        // ============================
        // Address Managers
        // ============================

        // initialize Address Manager
        // -------------------------------
        AddrSpaceApi addrManager = new AddrSpaceApi( EngineType.DSPA );

        // ==================================
        // Engine name for BoxDecoding Routine
        // ==================================
        setEtdName ( "BoxDecode1AxisTdb" );

        // ====================================
        // SDSPA Routine Configuration
        // ====================================

        // SDSPA Routine Configuration
        // -------------------------------
        BoxDecoding routine = new BoxDecoding();

        // allocation
        // -------------------------------
        IEngines sdmaEngLow  = getEng( 0 );
        // Engine 0 writes the low half of the output and engine 1 the high half. FINAL_LOW_BASE
        // and FINAL_HIGH_BASE come from these same engines' DFM_SNK addresses.
        IEngines sdmaEngHigh = getEng( 1 );

        Command command = new Command();

        routine.set ( "LUT_BASE"      ,  addrManager.getAddr ( lut.getMant(), new int [] {0,0,0} ) );
        // Anchors and ifmap are each addressed at index {0,0} and {0,1}, so B0/B2 and TX/TW point
        // at two neighbouring entries of the same tensor.
        routine.set ( "B0_BASE"       ,  addrManager.getAddr ( anchors.getMant(), new int [] {0,0} ) );
        routine.set ( "B2_BASE"       ,  addrManager.getAddr ( anchors.getMant(), new int [] {0,1} ) );
        routine.set ( "TX_BASE"       ,  addrManager.getAddr ( ifmap.getMant(), new int [] {0,0} ) );
        routine.set ( "TW_BASE"       ,  addrManager.getAddr ( ifmap.getMant(), new int [] {0,1} ) );

        routine.set ( "FINAL_LOW_BASE" ,    getDfmAddr ( sdmaEngLow,  CopyType.DFM_SNK )   );
        routine.set ( "FINAL_HIGH_BASE" ,   getDfmAddr ( sdmaEngHigh, CopyType.DFM_SNK )   );

        routine.set ( "MIDDLEB_C_BASE"    ,  addrManager.getAddr ( loop1c3c.getMant(),   new int [] {0,0} ) );
        routine.set ( "MIDDLEB_W_BASE"    ,  addrManager.getAddr ( loop1w3w.getMant(),   new int [] {0,0} ) );
        routine.set ( "MIDDLET_X_BASE"    ,  addrManager.getAddr ( loop2Qtx4low.getMant(),   new int [] {0,0} ) );
        routine.set ( "MIDDLET_W_BASE"    ,  addrManager.getAddr ( loop2ExpLut4hgh.getMant(),   new int [] {0,0} ) );

        // The MIDDLEP bases use the same tensors as MIDDLEB, and the REVERSE bases use those of
        // MIDDLET, so these stages share buffers.
        routine.set ( "MIDDLEP_C_BASE"   ,  addrManager.getAddr ( loop1c3c.getMant(),   new int [] {0,0} ) );
        routine.set ( "MIDDLEP_W_BASE"   ,  addrManager.getAddr ( loop1w3w.getMant(),   new int [] {0,0} ) );

        routine.set ( "REVERSE_LOW_BASE"    ,  addrManager.getAddr ( loop2Qtx4low.getMant(),      new int [] {0,0} ) );
        routine.set ( "REVERSE_HIGH_BASE"   ,  addrManager.getAddr ( loop2ExpLut4hgh.getMant(),   new int [] {0,0} ) );

        final int MIN_ITER_THR = 16;

        // LOOP_SIZE is never below 16, while LOOP_PREDICATE keeps the true count. For example, 5
        // entries in dimension 0 give LOOP_SIZE 16 and LOOP_PREDICATE 5; from 16 up the two are
        // equal.
        routine.set ( "LOOP_SIZE"          ,  Math.max ( MIN_ITER_THR , ifmap.getMant().getDimSize( 0 ) ) );
        routine.set ( "LOOP_PREDICATE"     ,  ifmap.getMant().getDimSize( 0 ) );
        routine.set ( "ZERO_OR_ONE"        ,  0 );
        routine.set ( "ZERO_OR_ONE2"       ,  0 );

        routine.set ( "FACTOR_TX"          ,  getParamData ( "factorX"  ).getInt() );
        routine.set ( "FACTOR_TW"          ,  getParamData ( "factorWX" ).getInt() );

        routine.set ( "THRESH_LOW"         ,  getParamData ( "thrXlow"  ).getInt() );
        routine.set ( "THRESH_HIGH"        ,  getParamData ( "thrXhigh" ).getInt() );

        routine.set ( "VQUANTU_SHIFT_X"    ,  9 );

        final int expShiftW = getParamData ( "expIn" ).getInt();

        // Shifts derived from expIn: the W shift is 9 + expIn - 2, and at most one of the positive
        // and negative C output shifts is non-zero. expIn = 3 gives 10, 4 and 0; expIn = -4 gives
        // 3, 0 and 3; expIn = -1 gives 6 with both C shifts zero.
        routine.set ( "VQUANTU_SHIFT_W"            , 9 + expShiftW - 2                         );
        routine.set ( "VQUANTU_SHIFT_C_OUT_POS"    , Math.max( 1 + expShiftW , 0 )   );
        routine.set ( "VQUANTU_SHIFT_C_OUT_NEG"    , Math.max( -(1 + expShiftW) , 0 )   );
        routine.set ( "VQUANTU_SHIFT_W_OUT"        , 7 );

        routine.set ( "FINAL_AGU_WR_INC"           , 0 );


        // Add the routine to command
        command.add ( RoutineAdapter.getConfigList( routine ) );


        //=====================
        // sdma out configuration
        //=====================

        // Data manipulation to the SNK
        // ------------------------------------------------------------------------------------------
        int dataMantShift = getParamData( "expDelta" ).getInt();
        // One DataManip, shifted by expDelta and given its mode from the output tensor, is built
        // once and added to both sink engines, so both halves get identical manipulation settings.
        DataManip dataManipOut = new DataManip( ofmap.getMant() );

        dataManipOut.setDataShift( dataMantShift );
        dataManipOut.setDataManipTypeForce( 16 );
        dataManipOut.setDataManipType ( CfgServices.getModeType( ofmap.getMant() ) );

        // ------------------------------------------------------------------------------------------
        // Low Half
        // ------------------------------------------------------------------------------------------
        // slice of output when FIRST HALF
        SliceTdb  slice1 = new SliceTdb ( "sliceOut", loop2Qtx4low.getMant().getShape(), new Shape( new int[] { 0, 0 } ), ofmap );
        // The low half is a slice of ofmap shaped like loop2Qtx4low at offset {0,0}. Its mantissa
        // descriptor drives the low sink AGU pattern.
        TensorDescriptor tensorDescDfmLow = ( (EtensorDescriptor) slice1.getPortData( SliceTdb.outPort ) ).getMant();

        // Configuration when FIRST HALF
        AguCopy dfmCpLow = new AguCopy( tensorDescDfmLow, SdmaModuls.AGU_SNK, CopyType.DFM_SNK );
        // The low copy's global base is the ofmap address at {0,0}, while its AGU pattern comes
        // from the sliced descriptor.
        Integer ofmapGlBaseLow =  addrManager.getAddr ( ofmap.getMant(), new int [] {0,0} ) ;
        dfmCpLow.setBaseGlobalRef( ofmapGlBaseLow );
        dfmCpLow.SetAgu( tensorDescDfmLow );

        // add cfg list to the DMA
        command.add ( dfmCpLow.setGetConfigListParamsAndDefaults( sdmaEngLow ) );
        // add cfg list to data manipulator
        command.add ( dataManipOut.setGetConfigListParams( sdmaEngLow ) );

        // ------------------------------------------------------------------------------------------
        // High Half
        // ------------------------------------------------------------------------------------------
        // slice of output when SECOND HALF
        SliceTdb  slice2 = new SliceTdb ( "sliceOut", loop2Qtx4low.getMant().getShape(), new Shape( new int[] { 0, 1 } ), ofmap );
        // The high half uses the same slice shape at offset {0,1}, with a global base taken from
        // ofmap at {0,1}, mirroring the low half on engine 1.
        TensorDescriptor tensorDescDfmHgh = ( (EtensorDescriptor) slice2.getPortData( SliceTdb.outPort ) ).getMant();

        // Configuration when SECOND HALF
        AguCopy dfmCpHigh = new AguCopy( tensorDescDfmHgh, SdmaModuls.AGU_SNK, CopyType.DFM_SNK );
        Integer ofmapGlBaseHigh =  addrManager.getAddr ( ofmap.getMant(), new int [] {0,1} ) ;
        dfmCpHigh.setBaseGlobalRef( ofmapGlBaseHigh );
        dfmCpHigh.SetAgu( tensorDescDfmHgh );

        // add cfg list to the DMA
        command.add ( dfmCpHigh.setGetConfigListParamsAndDefaults( sdmaEngHigh ) );
        // add cfg list to data manipulator
        command.add ( dataManipOut.setGetConfigListParams( sdmaEngHigh ) );

        // =========================
        // Add all command
        // =========================

        addNewCommand( command );
    }



}
