/*
 * Builds the hardware configuration for a crop-resize box task on the DSPA engine, taking either a
 * nearest-neighbour path or a crop-resize path depending on the boolean modeNearest parameter.
 * Each path resolves tensor port descriptors to addresses and passes them, with a driver, to
 * EtdEnginesConfig.Sdsp to get a Command. It then appends a CONTROL-engine register list of item
 * counts and mode flags and registers the command with the task. The nearest path uses one input
 * and clamps the input Y count to at least 2, while the crop-resize path uses four inputs and
 * writes the counts unchanged.
 */
package engineTask.sdspV1;

import addrSpace.common.AddrSpaceApi;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.EtdConfigSet;
import cfgModel.SizeConstrainEtdBox;

import configRegs.common.CfgConvRegisters;

import controlResources.common.EngCapabilities.EngineType;

import drivers.sdspV1.sdspa.CropResizeSingleBoxDriver;
import drivers.sdspV1.sdspa.ResizeNNDriver;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.boxes.CropResizeTdb;

import engineTask.sdspCommon.EtdEnginesConfig;

import hwDescManager.common.HwDescApi;

import java.util.LinkedHashMap;
import java.util.Map;

public class CropResizeEtd extends SizeConstrainEtdBox
{
  
  public CropResizeEtd( CropResizeTdb tdb )
  {
    super( tdb );
  }

  /**
   * Exactly one builder runs, and it adds its command through addNewCommand, so
   * getFinalEtdConfigList must be read only after the branch has finished.
   */
  @Override
  public EtdConfigSet getConfiguration()
  {
    if ( getParamData( CropResizeTdb.modeNearest ).getBoolean() )
      getConfiguration_NearestN();
    else
      getConfiguration_CropResize();
    
    return getFinalEtdConfigList();
  }
  
  private void getConfiguration_NearestN()
  {
    setEtdName( "CropResize" );
    
    AddrSpaceApi addrManager = new AddrSpaceApi( EngineType.DSPA );
    final EtensorDescriptor input0 = (EtensorDescriptor) getPortData( CropResizeTdb.input0Port );
    final EtensorDescriptor ofmap  = (EtensorDescriptor) getPortData( CropResizeTdb.outputPort );
    // These two flags go into the BILINU0 mode registers; this path writes nearest=1 and
    // 4buffers=0, the reverse of the crop-resize path.
    final int modeNearest = 1;
    final int _4buffers = 0;
    final int nItemsOutX = getParamData( CropResizeTdb.nItemsOutX ).getInt();
    final int nItemsOutY = getParamData( CropResizeTdb.nItemsOutY ).getInt();
    final int nItemsInX = getParamData( CropResizeTdb.nItemsInX ).getInt();
    final int nItemsInY = getParamData( CropResizeTdb.nItemsInY ).getInt();

    
    // get sdsp cfg object
    ResizeNNDriver driver = new ResizeNNDriver();
    // LinkedHashMap keeps insertion order, so Sdsp sees input0 before outPort.
    Map <String, Integer> memParams =  new LinkedHashMap <String, Integer>();
    
    memParams.put( "input0", addrManager.getAddr( input0.getMant() ) );
    memParams.put( "outPort", addrManager.getAddr( ofmap.getMant() ) );
    // Sdsp creates the command from the addresses and the driver; the register list below is
    // attached to the same command.
    Command command = EtdEnginesConfig.Sdsp( this, memParams, driver );   
    
    ConfigList cfgList = new ConfigList( EngineType.CONTROL );
    // output/input item counts and resize mode registers
    cfgList.add( 
        HwDescApi.getInstance().getCrSysApi().getRegisterAddress( CfgConvRegisters.DNN_RGN_SDSP_A0_SDSP_A_NCO2DU0_NITEMS_OUT_X ), 
        "DNN_RGN_SDSP_A0_SDSP_A_NCO2DU0_NITEMS_OUT_X",
        nItemsOutX );

    cfgList.add( 
        HwDescApi.getInstance().getCrSysApi().getRegisterAddress( CfgConvRegisters.DNN_RGN_SDSP_A0_SDSP_A_NCO2DU0_NITEMS_OUT_Y ), 
        "DNN_RGN_SDSP_A0_SDSP_A_NCO2DU0_NITEMS_OUT_Y",
        nItemsOutY );
    
    cfgList.add( 
        HwDescApi.getInstance().getCrSysApi().getRegisterAddress( CfgConvRegisters.DNN_RGN_SDSP_A0_SDSP_A_BILINU0_NITEMS_IN_X ), 
        "DNN_RGN_SDSP_A0_SDSP_A_BILINU0_NITEMS_IN_X",
        nItemsInX );

    // The Y input count written here is clamped to a minimum of 2: a parameter of 1 becomes 2,
    // while 5 stays 5.
    cfgList.add( 
        HwDescApi.getInstance().getCrSysApi().getRegisterAddress( CfgConvRegisters.DNN_RGN_SDSP_A0_SDSP_A_BILINU0_NITEMS_IN_Y ), 
        "DNN_RGN_SDSP_A0_SDSP_A_BILINU0_NITEMS_IN_Y",
        Math.max( nItemsInY, 2 ) );

    cfgList.add( 
        HwDescApi.getInstance().getCrSysApi().getRegisterAddress( CfgConvRegisters.DNN_RGN_SDSP_A0_SDSP_A_BILINU0_MODE_4BUFFERS ), 
        "DNN_RGN_SDSP_A0_SDSP_A_BILINU0_MODE_4BUFFERS",
        _4buffers );

    cfgList.add( 
        HwDescApi.getInstance().getCrSysApi().getRegisterAddress( CfgConvRegisters.DNN_RGN_SDSP_A0_SDSP_A_BILINU0_MODE_NEAREST ), 
        "DNN_RGN_SDSP_A0_SDSP_A_BILINU0_MODE_NEAREST",
        modeNearest );
    
    // The register list is attached to the command before the command is handed to the task, so
    // both reach the final config list together.
    command.add( cfgList );
    addNewCommand( command );
  }
  
  private void getConfiguration_CropResize()
  {
    setEtdName( "CropResize" );
    
    AddrSpaceApi addrManager = new AddrSpaceApi( EngineType.DSPA );
    final EtensorDescriptor input0 = (EtensorDescriptor) getPortData( CropResizeTdb.input0Port );
    final EtensorDescriptor input1 = (EtensorDescriptor) getPortData( CropResizeTdb.input1Port );
    final EtensorDescriptor input2 = (EtensorDescriptor) getPortData( CropResizeTdb.input2Port );
    final EtensorDescriptor input3 = (EtensorDescriptor) getPortData( CropResizeTdb.input3Port );
    final EtensorDescriptor ofmap  = (EtensorDescriptor) getPortData( CropResizeTdb.outputPort );
    // This path selects non-nearest mode with 4buffers=1, which matches the four input tensors
    // mapped below.
    final int modeNearest = 0;
    final int _4buffers = 1;
    final int nItemsOutX = getParamData( CropResizeTdb.nItemsOutX ).getInt();
    final int nItemsOutY = getParamData( CropResizeTdb.nItemsOutY ).getInt();
    final int nItemsInX = getParamData( CropResizeTdb.nItemsInX ).getInt();
    final int nItemsInY = getParamData( CropResizeTdb.nItemsInY ).getInt();

    
    // get sdsp cfg object
    CropResizeSingleBoxDriver driver = new CropResizeSingleBoxDriver();
    // The map holds five addresses in insertion order: inVec_A to inVec_D from input ports 0 to 3,
    // then outVec from the output port.
    Map <String, Integer> memParams =  new LinkedHashMap <String, Integer>();
    
    memParams.put( "inVec_A", addrManager.getAddr( input0.getMant() ) );
    memParams.put( "inVec_B", addrManager.getAddr( input1.getMant() ) );
    memParams.put( "inVec_C", addrManager.getAddr( input2.getMant() ) );
    memParams.put( "inVec_D", addrManager.getAddr( input3.getMant() ) );
    memParams.put( "outVec", addrManager.getAddr( ofmap.getMant() ) );
    Command command = EtdEnginesConfig.Sdsp( this, memParams, driver );   
    
    ConfigList cfgList = new ConfigList( EngineType.CONTROL );
    // output/input item counts and resize mode registers
    cfgList.add( 
        HwDescApi.getInstance().getCrSysApi().getRegisterAddress( CfgConvRegisters.DNN_RGN_SDSP_A0_SDSP_A_NCO2DU0_NITEMS_OUT_X ), 
        "DNN_RGN_SDSP_A0_SDSP_A_NCO2DU0_NITEMS_OUT_X",
        nItemsOutX );

    cfgList.add( 
        HwDescApi.getInstance().getCrSysApi().getRegisterAddress( CfgConvRegisters.DNN_RGN_SDSP_A0_SDSP_A_NCO2DU0_NITEMS_OUT_Y ), 
        "DNN_RGN_SDSP_A0_SDSP_A_NCO2DU0_NITEMS_OUT_Y",
        nItemsOutY );
    
    
    cfgList.add( 
        HwDescApi.getInstance().getCrSysApi().getRegisterAddress( CfgConvRegisters.DNN_RGN_SDSP_A0_SDSP_A_BILINU0_NITEMS_IN_X ), 
        "DNN_RGN_SDSP_A0_SDSP_A_BILINU0_NITEMS_IN_X",
        nItemsInX );

    // Unlike the nearest path, nItemsInY is written without clamping, so a value of 1 stays 1.
    cfgList.add( 
        HwDescApi.getInstance().getCrSysApi().getRegisterAddress( CfgConvRegisters.DNN_RGN_SDSP_A0_SDSP_A_BILINU0_NITEMS_IN_Y ), 
        "DNN_RGN_SDSP_A0_SDSP_A_BILINU0_NITEMS_IN_Y",
        nItemsInY );
    
    cfgList.add( 
        HwDescApi.getInstance().getCrSysApi().getRegisterAddress( CfgConvRegisters.DNN_RGN_SDSP_A0_SDSP_A_BILINU0_MODE_4BUFFERS ), 
        "DNN_RGN_SDSP_A0_SDSP_A_BILINU0_MODE_4BUFFERS",
        _4buffers );

    cfgList.add( 
        HwDescApi.getInstance().getCrSysApi().getRegisterAddress( CfgConvRegisters.DNN_RGN_SDSP_A0_SDSP_A_BILINU0_MODE_NEAREST ), 
        "DNN_RGN_SDSP_A0_SDSP_A_BILINU0_MODE_NEAREST",
        modeNearest );
    
    // As in the nearest path, the register list is attached to the command before addNewCommand.
    command.add( cfgList );
    addNewCommand( command );
  }

}
